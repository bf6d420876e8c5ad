/*
 * Lets a toast be shown through a context whose window manager logs a BadTokenException from
 * addView instead of throwing it.
 */
package toast

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

// Context wrapper whose WindowManager drops a toast with an invalid window token instead of crashing.
internal class SafeToastContext(ctx: Context) : ContextWrapper(ctx) {

  /**
   * The application context is wrapped too, so code reaching it still gets the safe window
   * manager.
   */
  override fun getApplicationContext(): Context = SafeToastContext(baseContext.applicationContext)

  override fun getSystemService(name: String): Any? = when (name) {
    Context.WINDOW_SERVICE -> windowManager
    Context.LAYOUT_INFLATER_SERVICE -> layoutInflater
    else -> super.getSystemService(name)
  }

  /**
   * Built once on first use without locking, since lazy NONE assumes a single thread; it wraps the
   * base window manager.
   */
  private val windowManager by lazy(LazyThreadSafetyMode.NONE) {
    baseContext.getSystemService(Context.WINDOW_SERVICE).let { it as WindowManager }.let {
      SafeWindowManager(it)
    }
  }

  private val layoutInflater by lazy(LazyThreadSafetyMode.NONE) {
    baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        .let { it as LayoutInflater }
        .cloneInContext(this)
  }

  /**
   * Delegation forwards every other WindowManager call to base unchanged.
   */
  private class SafeWindowManager(private val base: WindowManager) : WindowManager by base {
    @SuppressLint("LogNotTimber")
    override fun addView(view: View, params: ViewGroup.LayoutParams) {
      try {
        base.addView(view, params)
      } catch (e: WindowManager.BadTokenException) {
        Log.e("SafeToast", "Couldn't add Toast to WindowManager", e)
      }
    }
  }
}
