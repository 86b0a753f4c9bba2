/*
 * Resolves offline modules and their local files for web URLs, combining a local data source with
 * a remote one. Manifests come either from local storage or the network, and syncAppManifest
 * passes a fetched app manifest to insert so later local reads can see it. getUrlModuleId maps a
 * URL to a module id through the app manifest's online entries. findModuleResource maps a URL to a
 * file under a module's install directory, first by exact resourceMap lookup and then by ruleMap
 * patterns. Lookup failures are logged and returned as null rather than thrown.
 */
package com.ixmeto.offlinemodule.internal.data.repository

import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.debug
import com.ixmeto.offlinemodule.internal.utilities.insert
import com.ixmeto.offlinemodule.internal.utilities.installDir
import com.ixmeto.offlinemodule.internal.utilities.ioScope
import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.launch
import java.io.File

internal object OfflineModuleRepository {

    internal val local = LocalDataSource
    private val network = RemoteDataSource

    private const val TAG = "OfflineModuleRepository"

    fun initialize() {
        local.initBuiltInResource()
    }

    /**
     * Takes the first local manifest, or null if there is none; fromLocal is passed through to the
     * local source unchanged.
     */
    fun getAppManifest(fromLocal: Boolean = true) =
        local.getAppManifests(fromLocal).firstOrNull()

    fun getAllModuleInfo(env: String, moduleId: String) =
        local.getAllModuleInfo(env, moduleId)

    /**
     * moduleVersion is only used for the network request; local lookups ignore it.
     */
    suspend fun getModuleInfo(module: OfflineModule, fromLocal: Boolean, moduleVersion: String? = null): MppManifest? =
        if (fromLocal) {
            local.getModuleInfo(module)
        } else {
            network.getModuleInfo(module, moduleVersion)
        }

    /**
     * The fetched manifest goes to insert only when non-null; either way it is returned, so null
     * means the fetch failed or had no data.
     */
    suspend fun syncAppManifest() =
        network.getAppManifest().let { appManifest ->
            appManifest?.insert()
            appManifest
        }

    fun deleteModule(moduleId: String) {
        log(TAG, "deleteModule -> delete moduleId:$moduleId data")
        // Deletion runs on the IO scope, so this returns before the data is actually removed.
        ioScope().launch {
            local.deleteAllModule(moduleId)
        }
    }

    fun findModuleResource(url: String, offlineModule: MppManifest?): String? {
        debug(TAG, "findModuleResource -> url=$url, offlineModule=${offlineModule}")
        var resourcePath: String? = null
        runCatching {
            // An empty url or a missing manifest yields null, which falls into the not-exist
            // branch below; exceptions from resolution are caught and logged instead of
            // propagating.
            if (url.isEmpty() || offlineModule == null) null else getUrlResource(
                url,
                offlineModule
            )
        }.onSuccess { path ->
            if (path != null && File(path).exists()) {
                resourcePath = path
            } else {
                log(TAG, "findModuleResource -> failed! resource $path not exist!")
            }
        }.onFailure { throwable ->
            log(TAG, "findModuleResource -> failed! ${throwable.message}")
        }
        debug(TAG, "findModuleResource -> url=$url, offlineModule=${offlineModule}, resourcePath=$resourcePath")
        return resourcePath
    }

    fun getUrlModuleId(url: String): String {
        val appManifest = local.getAppManifests(true).firstOrNull()
        // Exact match first, then wildcard entries ending in "/*" matched by prefix.
        val urlModuleId =
            appManifest?.onlineEntries?.get(url) ?: let {
                run {
                    appManifest?.onlineEntries?.keys?.forEach {
                        if (it.endsWith("/*") && url.startsWith(it.substringBeforeLast("/*"))) {
                            return@run appManifest.onlineEntries?.get(it)
                        }
                    }
                    null
                }
            }
        log(TAG, "getUrlModuleId -> $url => $urlModuleId")
        // With no match, the url itself is returned as the module id.
        return urlModuleId ?: url
    }

    private fun getUrlResource(url: String, offlineModule: MppManifest): String? {
        // The query string is dropped, so a/b.js?v=2 is looked up as a/b.js.
        val urlSegment = url.split("?")[0]
        // An empty mapped file name counts as no mapping, so the rules are tried instead.
        var resourcePath: String? =
            offlineModule.resourceMap?.get(urlSegment)
                ?.takeIf { it.isNotEmpty() }
                ?.let { file ->
                    "${offlineModule.installDir().absolutePath}${File.separator}$file"
                }
        if (resourcePath == null) {
            val urlParentPath = urlSegment.substringBeforeLast("/")
            val urlFileName = urlSegment.substringAfterLast("/")
            // Rules either map a wildcard directory to another directory or a wildcard suffix to a file.
            val ruleRelativePath = offlineModule.ruleMap?.run {
                for (entry in this.entries) {
                    if (entry.key.contains('*') && entry.value.contains('*')) {
                        if (urlParentPath == entry.key.substringBeforeLast("/")) {
                            return@run entry.value.substringBeforeLast("/") + File.separator + urlFileName
                        }
                    } else if (entry.key.endsWith("*") && urlSegment.endsWith(entry.key.replace("*", ""))) {
                        return@run entry.value
                    }
                }
                null
            }
            // Rule results are resolved against the module's install directory, the same way as
            // resourceMap hits.
            if (!ruleRelativePath.isNullOrEmpty()) {
                resourcePath = "${offlineModule.installDir().absolutePath}${File.separator}$ruleRelativePath"
            }
        }
        debug(TAG, "getUrlResource -> resourceUrl=$urlSegment => resourcePath=$resourcePath")
        return resourcePath
    }
}
