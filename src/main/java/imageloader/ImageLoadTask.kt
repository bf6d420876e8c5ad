/*
 * Loads an app icon for a package name off the main thread and then sets it on an ImageView. The
 * view is held only weakly, and the icon is dropped if the task was cancelled or the view is gone.
 */
package imageloader

import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.widget.ImageView
import app.util.AppInfoUtil
import java.lang.ref.WeakReference

class ImageLoadTask(imageView: ImageView) : AsyncTask<String, Void, Drawable>() {
    private val imageViewRef = WeakReference<ImageView>(imageView)

    override fun doInBackground(vararg packages: String): Drawable {
        return AppInfoUtil.getAppIcon(packages[0])
    }

    override fun onPostExecute(drawable: Drawable) {
        if (isCancelled) return
        val imageView = imageViewRef.get()
        if (imageView != null) {
            imageView.setImageDrawable(drawable)
        }
    }
}
