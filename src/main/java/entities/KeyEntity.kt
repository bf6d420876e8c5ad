package entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored key, e.g. type "pattern" with the pattern hash as value. Matches the `keys` table
 * that AppDatabase's migration creates.
 */
@Entity(tableName = "keys")
data class KeyEntity(
    @PrimaryKey @ColumnInfo(name = "Type") val type: String,
    @ColumnInfo(name = "Value") val value: String
)
