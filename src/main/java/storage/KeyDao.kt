/*
 * Reads and writes rows of the keys table by type. getKey's LiveData re-emits on table changes and
 * holds null while no row has that type.
 */
package storage

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import entities.KeyEntity

@Dao
interface KeyDao {
    @Query("SELECT * FROM keys WHERE Type = :type")
    fun getKey(type: String): LiveData<KeyEntity?>

    /** A key of the same type is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(key: KeyEntity)
}
