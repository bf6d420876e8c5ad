package app.ui.dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity

import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

import mehdi.sakout.aboutpage.Element as AboutItem
import mehdi.sakout.aboutpage.AboutPage as AboutPageBuilder

class AboutDialog constructor(activity: Activity, themeResId: Int) : Dialog(activity, themeResId) {

    /**
     * 显示关于窗口
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val aboutPage = AboutPageBuilder(context)
            .setImage(R.mipmap.ic_launcher)
            .setDescription(context.resources.getString(R.string.app_name))
            .addItem(AboutItem().also { it.setTitle("Version 5.11") })
            .addEmail(context.resources.getString(R.string.email))
            .addPlayStore("com.example.placeholder")
            .addItem(buildCopyrightItem())
            .create()
        setContentView(aboutPage)
        setTitle(R.string.app_name)
    }
    private fun buildCopyrightItem(): AboutItem {
        return AboutItem(context.resources.getString(R.string.copy_right), null).also {
            it.setIconTint(R.color.about_item_icon_color)
            it.setIconNightTint(android.R.color.white)
            it.setGravity(Gravity.CENTER)
        }
    }

    companion object {
        fun show(activity: Activity?, themeResId: Int) {
            // Returns silently so callers need no null or finishing check of their own.
            if (activity == null || activity.isFinishing)
                return
            val aboutDialog = AboutDialog(activity, themeResId)
            aboutDialog.show()
        }
    }
}
