/*
 * Keeps the locker screen's list as a state flow. The list is rebuilt from the installed
 * launchable apps each time the repository's set of locked apps changes. Each rebuild marks apps
 * as locked by package name and sorts them by title. Unless ads are removed, it also inserts
 * banners cached by list index, so later rebuilds reuse the same ad views. The cached banners are
 * destroyed when the view model is cleared, and the suspend methods pass lock changes straight to
 * the repository.
 */
package app.locker

import repository.LockRepository
import repository.LockedApp
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ads.BannerAdView
import app.util.AppInfoUtil
import app.util.AppPrefs
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sparrow.peter.applockapplicationlocker.database.AppDatabase

class LockerViewModel(val app: Application) : AndroidViewModel(app) {
    private val repository = LockRepository.create(AppDatabase.getDatabase(app))

    private val itemsState = MutableStateFlow<List<Any>>(emptyList())
    val items = itemsState.asStateFlow()

    private val bannersCache = hashMapOf<Int, BannerAdView>()

    init {
        viewModelScope.launch {
            repository.observeApps().collectLatest { apps ->
                val packages = apps.map { it.packageName }
                itemsState.update { buildItems(packages) }
            }
        }
    }

    private fun toPackageItem(info: ApplicationInfo, packages: List<String>): PackageItem {
        val title = app.packageManager.getApplicationLabel(info).toString()
        val description = app.getString(if (AppInfoUtil.isSystemApp(info)) R.string.description_system
            else R.string.description_third_party)
        // isLocked is true only when the package name is among those the repository reported.
        val isLocked = packages.contains(info.packageName)
        return PackageItem(title, description, info.packageName, isLocked)
    }

    private fun loadInstalledApps(packages: List<String>): List<PackageItem> {
        // Keeps apps whose launch intent has the launcher category and leaves out this app itself.
        // The rest are sorted by label, ignoring case.
        return app.packageManager.getInstalledApplications(0)
            .filter { app.packageManager.hasLauncherIntent(it.packageName) }
            .filter { it.packageName != app.packageName }
            .map { toPackageItem(it, packages) }
            .sortedWith ( Comparator { left, right -> left.title.compareTo(right.title, true) } )
    }

    private fun PackageManager.hasLauncherIntent(packageName: String): Boolean {
        // Apps with no launch intent return false and are left out.
        val intent = getLaunchIntentForPackage(packageName) ?: return false
        return intent.hasCategory(Intent.CATEGORY_LAUNCHER)
    }

    private fun buildItems(packages: List<String>): List<Any> {
        val items = mutableListOf<Any>()
        if (AppPrefs.isRemoveAds) return loadInstalledApps(packages)

        items.addAll(loadInstalledApps(packages))
        // a banner at the top, then one before every following group of seven apps
        var i = 0
        // Because this is a do-while, one banner is added even when there are no apps. With 10
        // apps, a banner goes in at 0 (size 11), then another at 8 (size 12), and i = 16 ends the
        // loop. The result is banner, seven apps, banner, three apps.
        do {
            // The cache is keyed by insertion index, so a rebuild reuses the same BannerAdView at
            // each slot instead of creating and loading a new one.
            val banner = bannersCache.getOrPut(i) {
                BannerAdView(app).also { it.adUnitId = app.getString(R.string.ad_unit_id_locker_adaptive) }
            }
            items.add(i, banner)
            i += 8
        } while (i < items.size)

        return items
    }

    override fun onCleared() {
        super.onCleared()
        // Destroys every cached banner, then empties the map so that none is reused.
        bannersCache.forEach { (_, ad) -> ad.destroy() }
        bannersCache.clear()
    }

    suspend fun lockApp(pkg: String) {
        repository.lock(pkg)
    }

    suspend fun unlockApp(pkg: String) {
        repository.unlock(pkg)
    }

    suspend fun updateApp(app: LockedApp) {
        repository.updateApp(app)
    }
}
