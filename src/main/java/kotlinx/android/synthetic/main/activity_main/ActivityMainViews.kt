/*
 * Declares Activity extension properties for the main screen's views. Each read calls findViewById
 * again and caches nothing, so the activity must already have set R.layout.activity_main as its
 * content.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import com.google.android.material.navigation.NavigationView

// The views of R.layout.activity_main, looked up by id.

val Activity.drawer: DrawerLayout
    get() = findViewById(R.id.drawer)

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.nav_view: NavigationView
    get() = findViewById(R.id.nav_view)

val Activity.ad_view_container: FrameLayout
    get() = findViewById(R.id.ad_view_container)
