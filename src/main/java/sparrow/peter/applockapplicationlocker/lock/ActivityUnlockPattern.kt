/*
 * Pattern unlock screen that has the same lifecycle and back handling as the other unlock screens.
 * It also watches the keys table for the stored pattern and reads the hide-pattern preference into
 * stealthMode.
 */
package sparrow.peter.applockapplicationlocker.lock

import android.os.Bundle
import android.view.View
import app.lock.ui.UnlockScreen
import app.util.AppPrefs
import face.PatternLockActivity
import sparrow.peter.applockapplicationlocker.database.AppDatabase

class ActivityUnlockPattern() : PatternLockActivity(), UnlockScreen {

    private lateinit var database: AppDatabase

    override fun onBackPressed() {
        if (!shouldInterceptBack()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupLock(savedInstanceState)

        database = AppDatabase.getDatabase(application)
        // The pattern comes in asynchronously through LiveData tied to this activity's lifecycle.
        // When no pattern row exists, patternSha1 is set to null.
        database.getKeyDao().getKey("pattern")
            .observe(this) { keyPattern ->
                patternSha1 = keyPattern?.value
            }

        stealthMode = AppPrefs.isHidePattern()
    }

    override fun onPause() {
        super.onPause()
        onLockPause()
    }

    override fun onResume() {
        super.onResume()
        onLockResume()
    }

    override fun setContentView(view: View) {
        setLockActivityContentView(view)
    }
}
