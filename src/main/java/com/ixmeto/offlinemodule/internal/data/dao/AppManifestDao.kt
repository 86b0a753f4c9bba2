package com.ixmeto.offlinemodule.internal.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.getAppVersion
import com.ixmeto.offlinemodule.internal.getApplicationContext
import hf.Flow

@Dao
internal interface AppManifestDao {

    /**
     * Only rows matching the running app version and package name are returned; rows from other
     * builds stay invisible until deleteInvalid removes them.
     */
    @Query("select * from appManifest where build_version=:appVersion and build_id=:appBuildId")
    fun queryAll(
        appVersion: String = getAppVersion(),
        appBuildId: String = getApplicationContext().packageName
    ): List<AppManifest>

    @Query("select * from appManifest where build_version=:appVersion and build_id=:appBuildId")
    fun queryAllFlow(
        appVersion: String = getAppVersion(),
        appBuildId: String = getApplicationContext().packageName
    ): Flow<List<AppManifest>>

    /**
     * A row with the same primary key is overwritten rather than failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(mppManifest: AppManifest)

    /**
     * Keeps only rows for the current app version and package; a row differing in either field is
     * removed.
     */
    @Query("delete from appManifest where build_version!=:appVersion or build_id!=:appBuildId")
    fun deleteInvalid(
        appVersion: String = getAppVersion(),
        appBuildId: String = getApplicationContext().packageName
    )

    @Query("delete from appManifest where built_in=1")
    fun deleteBuiltIn()

}
