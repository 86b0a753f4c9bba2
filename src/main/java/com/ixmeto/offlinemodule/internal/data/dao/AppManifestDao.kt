/*
 * Room access to app_manifest rows keyed by host app version and package name. The queries default
 * to the running app's version and package name, so rows written under another version or package
 * are hidden from reads and removed by deleteInvalid.
 */
package com.ixmeto.offlinemodule.internal.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.appVersion as hostVersion
import com.ixmeto.offlinemodule.internal.applicationContext
import kotlinx.coroutines.flow.Flow

@Dao
interface AppManifestDao {

    /**
     * Rows come back in ascending builtIn order.
     */
    @Query("select * from app_manifest where version=:appVersion and name=:appBuildId order by builtIn")
    fun queryAll(
        appVersion: String = hostVersion,
        appBuildId: String = applicationContext.packageName
    ): List<AppManifest>

    @Query("select * from app_manifest where version=:appVersion and name=:appBuildId order by builtIn")
    fun queryAllFlow(
        appVersion: String = hostVersion,
        appBuildId: String = applicationContext.packageName
    ): Flow<List<AppManifest>>

    /**
     * REPLACE overwrites a row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(appManifest: AppManifest)

    /**
     * Keeps only rows matching both version and name; a row that differs in either one is deleted.
     */
    @Query("delete from app_manifest where version!=:appVersion or name!=:appBuildId")
    fun deleteInvalid(
        appVersion: String = hostVersion,
        appBuildId: String = applicationContext.packageName
    )

    @Query("delete from app_manifest where builtIn=1")
    fun deleteBuiltIn()

}
