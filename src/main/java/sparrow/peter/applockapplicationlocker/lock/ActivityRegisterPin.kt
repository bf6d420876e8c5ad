/*
 * PIN setup screen that, after the base setup, shows this app's own icon as its background image.
 */
package sparrow.peter.applockapplicationlocker.lock

import android.os.Bundle
import app.util.AppInfoUtil
import com.android.library.lockscreens.BaseSetPinActivity

class ActivityRegisterPin() : BaseSetPinActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setBackgroundImage(AppInfoUtil.getAppIcon(packageName))
    }
}
