package sparrow.peter.applockapplicationlocker

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import di.AppComponent
import di.AppModule
import di.DaggerAppComponent
import lifecycle.ActivityLifecycleAdapter
import logging.AppLogTree
import sparrow.peter.applockapplicationlocker.utils.ads.AdLoader
import z0.b_2

open class App : b_2() {
    protected open val bootstrap: da.a_2.b_2 = AppLogTree()

    override fun onCreate() {
        super.onCreate()

        // Register ActivityLifecycleCallbacks
        registerActivityLifecycleCallbacks(ActivityLifecycleAdapter())
        AdLoader.initialize(this)
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        // appComponent is lateinit, so any read before this line runs throws
        // UninitializedPropertyAccessException.
        initAppComponent()
        da.a_2.a.o(bootstrap)
    }

    private fun initAppComponent() {
        appComponent = DaggerAppComponent.builder()
            .appModule(AppModule())
            .build()
    }

    companion object {
        /**
         * Assigned only in App.onCreate.
         */
        lateinit var appComponent: AppComponent
    }
}
