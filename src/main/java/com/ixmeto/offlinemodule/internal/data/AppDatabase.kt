/*
 * Room database holding the app-manifest and module-manifest tables, reached through one
 * process-wide instance that is built lazily with double-checked locking. It is built from the
 * installer's applicationContext, so it must not be used before that provider has run. Its version
 * comes from BuildConfig.DB_VERSION, and fallbackToDestructiveMigration means that a version
 * change with no migration drops and recreates the tables, discarding every stored manifest.
 */
package com.ixmeto.offlinemodule.internal.data

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ixmeto.offlinemodule.BuildConfig
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.data.dao.AppManifestDao
import com.ixmeto.offlinemodule.internal.data.dao.MppManifestDao
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest

@Database(
    entities = [
        AppManifest::class,
        MppManifest::class
    ],
    version =  BuildConfig.DB_VERSION,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun appManifestDao(): AppManifestDao

    abstract fun mppManifestDao(): MppManifestDao

    companion object {

        @Volatile
        private var instance: AppDatabase? = null

        private fun buildDatabase(): AppDatabase {
            return Room.databaseBuilder(
                applicationContext,
                AppDatabase::class.java, DATABASE_NAME
            )
                    .addCallback(object : RoomDatabase.Callback() {
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)
                        }
                    })
                    .fallbackToDestructiveMigration()
                    .build()
        }

        fun getInstance(): AppDatabase {
            // The second null check inside synchronized stops two threads that both saw null from
            // building two databases.
            return instance ?: synchronized(this) {
                instance ?: buildDatabase().also { instance = it }
            }
        }

    }

}

/**
 * File name of the SQLite database in the app's databases directory.
 */
const val DATABASE_NAME: String = "offline_module.db"
