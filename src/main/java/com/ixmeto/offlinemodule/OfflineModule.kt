/*
 * Keeps the constructor arguments raw and resolves every public property again on each read. An
 * http moduleId is replaced by the ID the repository derives from the URL. An empty envName falls
 * back to the stored environment. An empty version falls back to a setting keyed by the resolved
 * moduleId and envName. The two fallback sources customEnv and urlModuleId are lazy, so each is
 * computed at most once per instance.
 */
package com.ixmeto.offlinemodule

import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.utilities.isHttpUrl
import com.ixmeto.offlinemodule.internal.utilities.SpUtil

/**
 * @Description 可载入模块相关信息配置, moduleId需要保持服务端一致
 */
class OfflineModule(moduleId: String, envName: String?, moduleVersion: String?) {

    private val rawModuleId: String = moduleId

    private val rawEnvName: String? = envName

    private val rawModuleVersion: String? = moduleVersion

    private val customEnv by lazy { SpUtil.grapeEnv }

    private val urlModuleId by lazy { OfflineModuleRepository.getUrlModuleId(rawModuleId) }

    /** 获取模块唯一标识，rawModuleId为http地址时使用urlModuleId，否则使用rawModuleId */
    val moduleId: String get() = if (rawModuleId.isHttpUrl()) urlModuleId else rawModuleId

    /** 若rawEnvName为空，则使用customEnv */
    val envName: String? get() = if (rawEnvName.isNullOrEmpty()) customEnv else rawEnvName

    /** 若rawModuleVersion为空，则使用SP缓存的可载入版本号 */
    val moduleVersion: String? get() = if (rawModuleVersion.isNullOrEmpty()) SpUtil.getGrapeStringSetting(moduleId + "_$envName") else rawModuleVersion

    override fun toString(): String {
        return "OfflineModule(moduleId='$moduleId', envName=$envName, moduleVersion=$moduleVersion)"
    }
}
