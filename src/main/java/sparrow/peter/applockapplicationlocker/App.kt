/*
 * Application class that sets up the process when it starts. It registers activity lifecycle
 * callbacks, ad loading, Firebase analytics and crash reporting, then builds the Dagger component
 * and plants the log tree. The app instance and the component are kept in the companion object, so
 * code reading them must run after onCreate.
 */
package sparrow.peter.applockapplicationlocker

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import di.AppComponent
import di.AppModule
import di.DaggerAppComponent
import lifecycle.ActivityLifecycleAdapter
import logging.AppLogTree
import sparrow.peter.applockapplicationlocker.utils.ads.AdLoader
import androidx.multidex.MultiDexApplication
import timber.log.Timber

open class App : MultiDexApplication() {
    /**
     * Open so subclasses can plant a different tree; it is planted last, so log calls made earlier
     * in onCreate do not reach it.
     */
    protected open val bootstrap: Timber.Tree = AppLogTree()

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Register ActivityLifecycleCallbacks
        registerActivityLifecycleCallbacks(ActivityLifecycleAdapter())
        AdLoader.initialize(this)
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        // Reading appComponent before this assignment throws UninitializedPropertyAccessException,
        // because it is lateinit.
        initAppComponent()
        Timber.plant(bootstrap)
    }

    private fun initAppComponent() {
        appComponent = DaggerAppComponent.builder()
            .appModule(AppModule())
            .build()
    }

    companion object {
        lateinit var appComponent: AppComponent

        private lateinit var instance: App

        /** The running application, set first thing in onCreate. */
        fun getInstance(): App = instance
    }
}
