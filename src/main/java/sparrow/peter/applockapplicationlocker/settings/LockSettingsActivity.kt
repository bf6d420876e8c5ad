/*
 * Shows the lock settings screen and, unless the remove-ads preference is set, places a banner ad
 * in the ads container. The ad view is created only when ads are shown and is destroyed with the
 * activity. The container is hidden again on resume, so a preference change made while the screen
 * was away takes effect on return.
 */
package sparrow.peter.applockapplicationlocker.settings

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import app.ads.BannerAdView
import app.util.AppPrefs
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

class LockSettingsActivity : AppCompatActivity() {

    private var bannerAd: BannerAdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_settings)

        if (AppPrefs.isRemoveAds) {
            findViewById<CardView>(R.id.ads_container).visibility = View.GONE
        } else {
            bannerAd = BannerAdView(this).apply {
                adUnitId = getString(R.string.lock_screen_adaptive_banner)
            }
            findViewById<CardView>(R.id.ads_container).addView(bannerAd!!)
        }
    }

    override fun onDestroy() {
        // bannerAd stays null when ads were off at creation, and the safe call then skips it.
        bannerAd?.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (AppPrefs.isRemoveAds) {
            findViewById<CardView>(R.id.ads_container).visibility = View.GONE
        }
    }
}
