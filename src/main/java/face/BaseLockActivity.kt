package face

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.lock.screen.LockScreenView

abstract class BaseLockActivity : AppCompatActivity() {
    lateinit var lockView: LockScreenView
        private set

    protected abstract fun createLockView(): LockScreenView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lockView = createLockView()
        lockView.lockViewListener = object : LockScreenView.LockViewListener {
            override fun onUnlocked() {
                finishWithOk()
            }

            override fun onLockFailed() {
                onLockReset()
            }
        }
        setContentView(lockView)
    }

    protected open fun finishWithOk() {
        setResult(RESULT_OK)
        finish()
    }

    protected open fun onLockReset() {
    }

    override fun onDestroy() {
        super.onDestroy()
        lockView.releaseSounds()
    }
}
