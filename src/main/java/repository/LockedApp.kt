package repository

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A locked app, by package name. Matches the `packages` table that AppDatabase's migration creates.
 */
@Entity(tableName = "packages")
data class LockedApp(
    @PrimaryKey @ColumnInfo(name = "Name") val packageName: String
)
