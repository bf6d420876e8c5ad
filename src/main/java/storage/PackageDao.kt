/*
 * Accesses the packages table. observeAll is a Flow that Room re-emits on every change, insert
 * ignores duplicates, and update and delete match rows by primary key.
 */
package storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import repository.LockedApp

@Dao
interface PackageDao {
    @Query("SELECT * FROM packages")
    fun observeAll(): Flow<List<LockedApp>>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(app: LockedApp)

    @Update
    suspend fun update(app: LockedApp)

    @Delete
    suspend fun delete(app: LockedApp)
}
