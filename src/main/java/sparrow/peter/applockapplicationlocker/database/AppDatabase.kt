/*
 * Room database that holds locked-app rows and key rows, read through two DAOs from one shared
 * instance per process. Versions 3 and 4 both reach 5 through the same SQL step, which copies the
 * LockState, KeyPin and KeyPattern tables into packages and keys and then drops them. Any other
 * start version with no migration path is rebuilt empty by the destructive fallback.
 */
package sparrow.peter.applockapplicationlocker.database

import android.app.Application
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import entities.KeyEntity
import repository.LockedApp
import storage.KeyDao
import storage.PackageDao

@Database(entities = [LockedApp::class, KeyEntity::class], version = 5, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    // define DAOs
    abstract fun getPackageDao(): PackageDao
    abstract fun getKeyDao(): KeyDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        val Migration3To5: Migration = object : Migration(3, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                AppDatabase.migrate(db)
            }
        }

        val Migration4To5: Migration = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                AppDatabase.migrate(db)
            }
        }

        /**
         * Returns the cached instance if there is one; otherwise it builds the Applock.db database
         * under the companion's lock and caches it.
         */
        fun getDatabase(app: Application): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                Room.databaseBuilder(
                    app,
                    AppDatabase::class.java,
                    "Applock.db"
                )
                    .addMigrations(Migration3To5, Migration4To5)
                    .fallbackToDestructiveMigration()
                    .build().also { INSTANCE = it }
            }
        }

        /**
         * The order matters: each copy reads from an old table that is dropped only afterwards.
         * INSERT OR IGNORE, together with UNION, keeps one row per package name or key type. For
         * example, a KeyPin row with Pin 1234 becomes the keys row (pin, 1234).
         */
        private fun migrate(db: SupportSQLiteDatabase) {
            val sqlStatements = listOf(
                "CREATE TABLE packages ( Name TEXT PRIMARY KEY NOT NULL )",
                "INSERT OR IGNORE INTO packages ( Name ) SELECT PackageName FROM LockState WHERE PackageName is NOT NULL",

                "CREATE TABLE keys ( Type TEXT PRIMARY KEY NOT NULL, Value TEXT NOT NULL )",
                "INSERT OR IGNORE INTO keys ( Type, Value ) SELECT 'pin' AS Type, Pin FROM KeyPin UNION SELECT 'pattern' AS Type, Pattern FROM KeyPattern",

                "DROP TABLE LockState",
                "DROP TABLE KeyPin",
                "DROP TABLE KeyPattern"
            )

            sqlStatements.forEach(db::execSQL)
        }
    }
}
