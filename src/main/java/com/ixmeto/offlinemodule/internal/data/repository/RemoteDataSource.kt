/*
 * Fetches the app manifest and per-module manifests from the API service, marking results as not
 * built-in. Every request carries the platform, package name and app version, and module requests
 * also send the gray payload stored for that module. Two response codes are turned into shared
 * placeholder manifests, so callers can tell an unregistered or unavailable module apart from a
 * failed request, which yields null.
 */
package com.ixmeto.offlinemodule.internal.data.repository

import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.internal.api.ApiResponse
import com.ixmeto.offlinemodule.internal.api.apiService
import com.ixmeto.offlinemodule.internal.appVersion
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.SpUtil
import com.ixmeto.offlinemodule.internal.utilities.log

const val MODULE_NOT_REGISTERED_CODE = 1002

const val MODULE_UNAVAILABLE_CODE = 1003

/**
 * Placeholder returned for MODULE_NOT_REGISTERED_CODE; its empty maps mean resource lookups
 * against it find nothing.
 */
val notRegisteredModule = MppManifest(
    builtIn = false,
    env = "",
    moduleId = "notRegistered",
    downloadPath = null,
    md5 = "",
    version = "",
    entryUrl = "",
    upgradeStrategy = -1,
    changelog = null,
    resourceMap = emptyMap(),
    ruleMap = emptyMap()
)

val unavailableModule = MppManifest(
    builtIn = false,
    env = "",
    moduleId = "unavailable",
    downloadPath = null,
    md5 = "",
    version = "",
    entryUrl = "",
    upgradeStrategy = -1,
    changelog = null,
    resourceMap = emptyMap(),
    ruleMap = emptyMap()
)

internal object RemoteDataSource {
    private const val TAG = "RemoteDataSource"

    suspend fun getAppManifest(): AppManifest? =
        runCatching {
            apiService.getAppManifest(
                platform = "android",
                packageName = applicationContext.packageName,
                versionName = appVersion
            ).data?.apply { builtIn = false }
        }.onSuccess { appManifest ->
            log(TAG, "getAppManifest -> appManifest=$appManifest")
            // This return leaves the whole function from the inline onSuccess lambda, so the null
            // below is only reached after a failure.
            return appManifest
        }.onFailure { throwable ->
            log(TAG, "getAppManifest -> failed! ${throwable.message}")
        }.run {
            null
        }.apply {
            log(TAG, "getAppManifest -> appManifest=$this")
        }

    suspend fun getModuleInfo(module: OfflineModule, moduleVersion: String? = null) =
        getModuleInfo(module.envName!!, module.moduleId, moduleVersion ?: module.moduleVersion)

    private suspend fun getModuleInfo(
        envName: String,
        moduleId: String,
        moduleVersion: String?
    ): MppManifest? {
        log(
            TAG,
            "getModuleInfo -> request env=$envName, moduleId=$moduleId, moduleVersion=$moduleVersion"
        )
        return runCatching {
            requestModuleInfo(
                env = envName,
                moduleId = moduleId,
                moduleVersion = moduleVersion
            )
        }.onSuccess { response ->
            // Special response codes are mapped to placeholder modules.
            val module = when (response.code) {
                MODULE_NOT_REGISTERED_CODE -> notRegisteredModule
                MODULE_UNAVAILABLE_CODE -> unavailableModule
                else -> response.data
            }
            // This also sets builtIn on the shared placeholder objects when one of them is chosen.
            module?.builtIn = false
            log(TAG, "getModuleInfo -> response module=$module")
            return module
        }.onFailure { throwable ->
            log(TAG, "getModuleInfo -> failed! ${throwable.message}")
        }.run {
            // Reached only on failure, since onSuccess returns early.
            null
        }.apply {
            log(TAG, "getModuleInfo -> response module=$this")
        }
    }

    internal suspend fun requestModuleInfo(
        env: String,
        moduleId: String,
        moduleVersion: String?
    ): ApiResponse<MppManifest> =
        apiService.getModuleInfo(
            platform = "android",
            packageName = applicationContext.packageName,
            appVersion = appVersion,
            env = env,
            moduleId = moduleId,
            moduleVersion = moduleVersion,
            grayPayloadStr = SpUtil.getGrayPayload(moduleId)
        )
}
