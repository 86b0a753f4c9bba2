/*
 * Room access to mpp_manifest rows, looked up by module id and environment and narrowed by
 * version, md5 or the builtIn flag. Plain queries read once and return a list, while the Flow
 * variants emit again whenever the table changes, so collectors can follow newly installed
 * modules.
 */
package com.ixmeto.offlinemodule.internal.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import kotlinx.coroutines.flow.Flow

@Dao
interface MppManifestDao {

    /**
     * This single-row insert replaces any row with a clashing primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(mppManifest: MppManifest)

    /**
     * This list insert uses Room's default ABORT strategy, so one clashing key fails the call
     * instead of replacing the row.
     */
    @Insert
    fun insert(mppManifests: List<MppManifest>)

    @Query("select * from mpp_manifest order by version desc")
    fun getAll(): List<MppManifest>

    /**
     * Returns every matching row, highest version first; callers get an empty list when nothing
     * matches.
     */
    @Query("select * from mpp_manifest where moduleId=:moduleId and env=:envName and version=:moduleVersion order by version desc")
    fun getSpecifiedModuleByVersion(
        moduleId: String,
        envName: String,
        moduleVersion: String
    ): List<MppManifest>

    /**
     * Same as the version lookup, with an extra match on the builtIn flag.
     */
    @Query("select * from mpp_manifest where moduleId=:moduleId and env=:envName and version=:moduleVersion and builtIn=:isBuiltIn order by version desc")
    fun getSpecifiedModuleByVersionAndBuiltIn(
        moduleId: String,
        envName: String,
        moduleVersion: String,
        isBuiltIn: Boolean
    ): List<MppManifest>

    @Query("select * from mpp_manifest where moduleId=:moduleId and env=:envName and version=:moduleVersion order by version desc")
    fun getSpecifiedModuleByVersionFlow(
        moduleId: String,
        envName: String,
        moduleVersion: String
    ): Flow<List<MppManifest>>

    /**
     * Like the version lookup, but matched on md5 instead of version.
     */
    @Query("select * from mpp_manifest where moduleId=:moduleId and env=:envName and md5=:moduleMD5")
    fun getSpecifiedModuleByMd5(
        moduleId: String,
        envName: String,
        moduleMD5: String
    ): List<MppManifest>

    /**
     * Returns every version of the module in one environment, highest version first, so the first
     * element is the newest.
     */
    @Query("select * from mpp_manifest where moduleId=:moduleId and env=:envName order by version desc")
    fun getSpecifiedModule(
        moduleId: String,
        envName: String
    ): List<MppManifest>

    @Query("select * from mpp_manifest where moduleId=:moduleId and env=:envName order by version desc")
    fun getSpecifiedModuleFlow(
        moduleId: String,
        envName: String
    ): Flow<List<MppManifest>>

    /**
     * Unlike the other lookups this ignores env, so every stored version across environments comes
     * back, highest first.
     */
    @Query("select * from mpp_manifest where moduleId=:moduleId order by version desc")
    fun getAllSpecifiedModule(moduleId: String): List<MppManifest>

    @Delete
    fun delete(mppManifest: MppManifest)

    /**
     * Removes built-in rows only and leaves rows with any other builtIn value.
     */
    @Query("delete from mpp_manifest where builtIn=1")
    fun deleteBuiltIn()

}
