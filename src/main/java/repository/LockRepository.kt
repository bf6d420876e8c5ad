/*
 * Offers the rest of the app lock, unlock and observe operations over PackageDao, where each
 * locked app is one row keyed by its package name.
 */
package repository

import kotlinx.coroutines.flow.Flow
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import storage.PackageDao

/**
 * The locked apps, kept in the `packages` table.
 */
class LockRepository(private val packageDao: PackageDao) {
    fun observeApps(): Flow<List<LockedApp>> = packageDao.observeAll()

    /**
     * Locking an app that is already in the table changes nothing, because the DAO ignores
     * conflicts.
     */
    suspend fun lock(pkg: String) = packageDao.insert(LockedApp(pkg))

    suspend fun unlock(pkg: String) = packageDao.delete(LockedApp(pkg))

    suspend fun updateApp(app: LockedApp) = packageDao.update(app)

    companion object {
        fun create(db: AppDatabase) = LockRepository(db.getPackageDao())
    }
}
