/*
 * Hosts settings fragments in a single container and opens with SettingsFragment. showFragment
 * reuses a fragment already registered under the given fragment's class name. It commits a
 * back-stacked replace only when that fragment is neither added nor being removed. Back closes the
 * activity when one entry remains, because popping the first entry would leave the container
 * empty.
 */
package sparrow.peter.applockapplicationlocker.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.settings.SettingsFragment
import helpers.fm
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

class SettingsActivity : AppCompatActivity() {

    fun showFragment(
        fragmentToShow: Fragment,
        title: String?
    ) {
        if (title != null) {
            setTitle(title)
        }

        var fragment = fm
            .findFragmentByTag(fragmentToShow.javaClass.name)

        if (fragment == null) {
            fragment = fragmentToShow
        }

        if (!fragment.isAdded && !fragment.isRemoving) {
            fm
                .beginTransaction()
                .addToBackStack(null)
                .replace(
                    R.id.frame_container,
                    fragment,
                    fragment.javaClass.name
                )
                .commit()
        }
    }

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager

        if (fragmentManager.backStackEntryCount == 1) {
            finish()
            return
        }

        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)

        // On recreation the restored fragment is found by its tag and is already added, so no
        // second transaction is made.
        showFragment(SettingsFragment(), null)
    }
}
