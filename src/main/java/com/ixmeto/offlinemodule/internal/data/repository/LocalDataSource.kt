/*
 * Keeps offline-module records in the database in step with installed files and with the resources
 * shipped in the app's offline_resource assets. On first access, it runs deleteInvalid on the app
 * manifest table. It then mirrors that table into an in-memory list through AppManifestCollector
 * and calls confirmInstalled on every stored module record. Built-in imports first remove old
 * built-in rows and files, then hash each zip, unzip it into a directory named by its MD5 and
 * insert the parsed manifests. Lookups keep only records whose confirmInstalled check passes.
 */
package com.ixmeto.offlinemodule.internal.data.repository

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.OfflineModuleApp
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.data.AppDatabase
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.BUILD_IN_ROOT_DIR
import com.ixmeto.offlinemodule.internal.utilities.Logger
import com.ixmeto.offlinemodule.internal.utilities.MD5
import com.ixmeto.offlinemodule.internal.utilities.cleanDirectory
import com.ixmeto.offlinemodule.internal.utilities.confirmInstalled
import com.ixmeto.offlinemodule.internal.utilities.installDir
import com.ixmeto.offlinemodule.internal.utilities.ioScope
import com.ixmeto.offlinemodule.internal.utilities.isInMainProcess
import com.ixmeto.offlinemodule.internal.utilities.log
import com.ixmeto.offlinemodule.internal.utilities.unzipFile
import java.io.File
import java.io.FileReader
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

internal object LocalDataSource {

    private const val TAG = "LocalDataSource"

    private val appManifestDao = AppDatabase.getInstance().appManifestDao()

    private val mppManifestDao = AppDatabase.getInstance().mppManifestDao()

    /**
     * Volatile covers only the reference. AppManifestCollector refills the contents in place, and
     * the list stays empty until the first emission arrives.
     */
    @Volatile
    internal var appManifestList: MutableList<AppManifest> = mutableListOf()

    init {
        ioScope().launch {
            fun confirmInstalledTasks() {
                val installedList = mppManifestDao.getAll()
                installedList.forEach {
                    it.confirmInstalled()
                }
            }

            suspend fun observe() {
                //收集数据库变化
                appManifestDao.queryAllFlow().collect(AppManifestCollector)
            }

            // deleteInvalid finishes before observation is launched. After that, observe runs as a
            // child coroutine while confirmInstalledTasks runs here, so the two proceed
            // concurrently.
            appManifestDao.deleteInvalid()
            launch { observe() }
            confirmInstalledTasks()
        }
    }

    internal fun initBuiltInAppManifest(path: String) {
        ioScope().launch(block = BuiltInAppManifestImport(path))
    }

    internal fun initBuiltInOfflineModule(paths: List<String>) {
        // Each zip is parsed in its own async child, and failed parses are dropped. For example,
        // if b.zip fails among paths [a.zip, b.zip], only a's manifest is inserted, and the insert
        // is skipped entirely when nothing parses.
        ioScope().launch {
            val mppManifestList = paths.map { path ->
                async {
                    parseBuiltInOfflineModule(path = "offline_resource${File.separator}$path") // 挨个解析内置离线模块zip包
                }
            }.awaitAll().filterNotNull()
            log(TAG, "initBuiltInOfflineModule -> mppManifestList=$mppManifestList")
            if (mppManifestList.isNotEmpty()) {
                AppDatabase.getInstance().mppManifestDao().insert(mppManifestList)
            }
        }
    }

    internal fun parseBuiltInOfflineModule(path: String): MppManifest? {
        var result: MppManifest? = null
        runCatching {
            // The asset stream is opened once to compute the MD5 with a 4096-byte buffer. It is
            // opened again below for unzipping, because hashing consumes the stream.
            val md5 = applicationContext.assets.open(path).use { source ->
                MD5.getMD5(source, 4096)
            }
            log(TAG, "parseBuiltInOfflineModule -> md5=$md5")
            if (!md5.isNullOrEmpty()) {
                result = applicationContext.assets.open(path).use { zipSource ->
                    val dstDir = "$BUILD_IN_ROOT_DIR${File.separator}$md5"
                    val manifestFile = "$dstDir${File.separator}mpp.manifest"
                    val unzipResult = unzipFile(zipSource, dstDir)
                    if (unzipResult) {
                        val manifestSource = JsonReader(FileReader(manifestFile))
                        val moduleInfoType = MppManifestTypeToken().type
                        val mppManifest = manifestSource.use { Gson().fromJson<MppManifest>(it, moduleInfoType) }
                        mppManifest.builtIn = true
                        mppManifest.md5 = md5
                        // A manifest is returned only when confirmInstalled passes. A null or
                        // empty MD5, a failed unzip, a failed check or any exception caught below
                        // leaves the result null.
                        if (mppManifest.confirmInstalled()) {
                            mppManifest
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
            }
        }.onFailure {
            log(TAG, "parseBuiltInOfflineModule -> failed! ${it.message}")
        }
        log(TAG, "parseBuiltInOfflineModule -> result=$result")
        return result
    }

    //内置资源初始化
    fun initBuiltInResource() { // 清理已安装的内置资源，将新的内置资源更新到数据库中
        // The import runs only after a fresh install or upgrade, and only in the main process.
        if (OfflineModuleApp.isFirstInstallOrUpgrade && applicationContext.isInMainProcess()) {
            ioScope().launch {
                log(TAG, "initBuiltInResource")
                // These local functions shadow the object's functions of the same names, so they
                // call those through LocalDataSource. For example, assets [app.manifest, a.zip,
                // notes.txt] import the app manifest, pass [a.zip] on and ignore notes.txt.
                fun initBuiltInOfflineModule(assetFiles: List<String>) {
                    assetFiles.filter {
                        it.endsWith(".zip")
                    }.takeIf {
                        it.isNotEmpty()
                    }?.let(LocalDataSource::initBuiltInOfflineModule)
                }

                fun initBuiltInAppManifest(assetFiles: List<String>) {
                    if ("app.manifest" in assetFiles) {
                        LocalDataSource.initBuiltInAppManifest(path = "offline_resource${File.separator}app.manifest")
                    }
                }

                // Built-in rows and files are removed before the asset list is read, so the
                // imports launched afterwards start from an empty built-in state. Any exception is
                // caught here and skips the remaining steps.
                runCatching {
                    mppManifestDao.deleteBuiltIn() // 根据 是否为内置资源标志 清理已安装的内置资源
                    appManifestDao.deleteBuiltIn()
                    File(BUILD_IN_ROOT_DIR).cleanDirectory()
                    val assetFiles = applicationContext.assets.list("offline_resource")
                    log(TAG, "initialize -> assetFiles=${assetFiles?.contentToString()}")
                    if (!assetFiles.isNullOrEmpty()) {
                        initBuiltInAppManifest(assetFiles.toList())
                        initBuiltInOfflineModule(assetFiles.toList())
                    }
                }

            }
        }
    }

    fun deleteModule(module: MppManifest) {
        log(TAG, "deleteModule $module")

        // The row is deleted before the directory. If that delete throws, runCatching swallows the
        // exception and the files stay on disk.
        fun delete(module: MppManifest) {
            AppDatabase.getInstance().mppManifestDao().delete(module)
            module.installDir().deleteRecursively()
        }

        runCatching {
            delete(module)
        }
    }

    fun deleteAllModule(moduleId: String) {
        mppManifestDao.getAllSpecifiedModule(moduleId).forEach {
            deleteModule(it)
        }
    }

    fun getModuleInfoFlow(
        moduleId: String,
        envName: String,
        moduleVersion: String?
    ): Flow<List<MppManifest>> {
        // A null or empty version watches all versions for the module and environment; otherwise
        // only the given version is watched.
        return if (moduleVersion.isNullOrEmpty()) {
            mppManifestDao.getSpecifiedModuleFlow(moduleId, envName)
        } else {
            mppManifestDao.getSpecifiedModuleByVersionFlow(moduleId, envName, moduleVersion)
        }
    }

    //根据版本号获取模块信息
    fun getModuleInfo(offlineModule: OfflineModule): MppManifest? {
        fun getModule(offlineModule: OfflineModule): MppManifest? {
                val moduleVersion = offlineModule.moduleVersion
                val mppManifestList = if (moduleVersion.isNullOrEmpty()) { // 未指定模块版本号
                    // envName!! throws when envName is null. runCatching below turns that into a
                    // logged warning and a null result.
                    mppManifestDao.getSpecifiedModule(offlineModule.moduleId, offlineModule.envName!!)
                } else { // 指定模块版本号，根据版本号查详情
                    mppManifestDao.getSpecifiedModuleByVersion(
                        offlineModule.moduleId,
                        offlineModule.envName!!,
                        moduleVersion
                    )
                }
                // Takes the first record, in the DAO's order, whose confirmInstalled check passes,
                // or null if none does.
                return mppManifestList.firstOrNull {
                    it.confirmInstalled()
                }
        }
        //不应该在主线程中执行(可能导致ANR)
        return runCatching {
            getModule(offlineModule)
        }.onFailure {
            Logger.w(TAG, "getModuleInfo -> failed ${it.message}")
        }.getOrNull().also {
            Logger.d(TAG, "getModuleInfo -> mppManifest=$it")
        }
    }

    //根据 moduleId 和 envName 查询该模块的全部版本号信息
    fun getAllModuleInfo(env: String, moduleId: String): List<MppManifest> {
        return mppManifestDao.getSpecifiedModule(moduleId, env)
            .filter { it.confirmInstalled() }
    }

    fun getAllModuleInfoByMd5(moduleId: String, envName: String, md5: String): List<MppManifest> {
        return mppManifestDao.getSpecifiedModuleByMd5(moduleId, envName, md5)
            .filter { it.confirmInstalled() }
    }

    fun getAppManifests(useCache: Boolean): List<AppManifest> {
        //useCache 时返回观察数据库得到的缓存列表
        return if (useCache) appManifestList else appManifestDao.queryAll()
    }

}
