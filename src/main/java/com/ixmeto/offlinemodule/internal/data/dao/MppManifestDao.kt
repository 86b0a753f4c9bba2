package com.ixmeto.offlinemodule.internal.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import hf.Flow

@Dao
internal interface MppManifestDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(mppManifest: MppManifest)

    /**
     * With no conflict strategy set, a duplicate key aborts the whole list insert.
     */
    @Insert
    fun insert(mppManifests: List<MppManifest>)

    @Query("select * from mppManifest")
    fun getAll(): List<MppManifest>

    /**
     * Returns at most one row, the newest by create_time; callers get an empty list when nothing
     * matches.
     */
    @Query("select * from mppManifest where module_id=:moduleId and env_name=:envName and module_version=:moduleVersion order by create_time desc limit 1")
    fun getSpecifiedModuleByVersion(
        moduleId: String,
        envName: String,
        moduleVersion: String
    ): List<MppManifest>?

    @Query("select * from mppManifest where module_id=:moduleId and env_name=:envName and built_in=:isBuiltIn and module_version=:moduleVersion order by create_time desc limit 1")
    fun getSpecifiedModuleByVersionAndBuiltIn(
        moduleId: String,
        envName: String,
        moduleVersion: String,
        isBuiltIn: Boolean
    ): List<MppManifest>?

    @Query("select * from mppManifest where module_id=:moduleId and env_name=:envName and module_version=:moduleVersion order by create_time desc limit 1")
    fun getSpecifiedModuleByVersionFlow(
        moduleId: String,
        envName: String,
        moduleVersion: String
    ): Flow<List<MppManifest>>

    /**
     * Same newest-first single row as the version lookup, but matched on module_md5 instead of
     * module_version.
     */
    @Query("select * from mppManifest where module_id=:moduleId and env_name=:envName and module_md5=:moduleMD5 order by create_time desc limit 1")
    fun getSpecifiedModuleByMd5(
        moduleId: String,
        envName: String,
        moduleMD5: String
    ): List<MppManifest>?

    @Query("select * from mppManifest where module_id=:moduleId and env_name=:envName order by create_time desc limit 1")
    fun getSpecifiedModule(
        moduleId: String,
        envName: String
    ): List<MppManifest>?

    @Query("select * from mppManifest where module_id=:moduleId and env_name=:envName order by create_time desc limit 1")
    fun getSpecifiedModuleFlow(
        moduleId: String,
        envName: String
    ): Flow<List<MppManifest>>

    /**
     * Unlike the other lookups this ignores env_name and has no limit, so every stored version
     * across environments comes back, newest first.
     */
    @Query("select * from mppManifest where module_id=:moduleId order by create_time desc")
    fun getAllSpecifiedModule(moduleId: String): List<MppManifest>?

    @Delete
    fun delete(mppManifest: MppManifest)

    /**
     * Removes every built-in row regardless of version or environment.
     */
    @Query("delete from mppManifest where built_in=1")
    fun deleteBuiltIn()

}
