/*
 * Resolves resource URLs against one offline module and otherwise delegates to a lazily created
 * ModuleLoader that shares this context's module and coroutine scope. getModuleRes asks the
 * repository for a local path against whatever module the loader currently holds. It caches each
 * found path in activeResourceMap and records misses that look like file URLs in
 * inactiveResourceUrl. currentModule and refresh pass both collections into ModuleInfo as the same
 * live objects. refresh empties them first, so later lookups resolve against the reloaded module.
 */
package com.ixmeto.offlinemodule

import com.ixmeto.offlinemodule.internal.data.loader.LoadState
import com.ixmeto.offlinemodule.internal.data.loader.ModuleLoader
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.utilities.debug
import com.ixmeto.offlinemodule.internal.utilities.getCharsetName
import com.ixmeto.offlinemodule.internal.utilities.getMimeType
import com.ixmeto.offlinemodule.internal.utilities.info
import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * @Description: 模块上下文 - 负责资源拦截处理
 */
abstract class ModuleContext(
    private val offlineModule: OfflineModule,
    private val coroutineScope: CoroutineScope
) {

    companion object {
        private const val TAG = "ModuleContext"
    }

    /**
     * Built on first use, so constructing the context starts no loading until a loader-backed
     * method is called.
     */
    private val moduleLoader by lazy { ModuleLoader(offlineModule, coroutineScope) }

    /** 不加载的资源 */
    private val inactiveResourceUrl: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /** 已加载的资源 */
    private val activeResourceMap: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    init {
        log(TAG, offlineModule.toString())
    }

    /**
     * 候选模块数据
     */
    fun candidateModule(): Flow<MppManifest?> = moduleLoader.getCandidateModule()

    /**
     * 检查更新，结果通过回调返回
     */
    fun checkForUpdates(callback: UpdateCallback) {
        moduleLoader.checkForUpdates(callback)
    }

    /**
     * 获取当前模块信息
     * @return [ModuleInfo]
     */
    fun currentModule(): ModuleInfo = ModuleInfo(moduleLoader.getCurrentModule(), activeResourceMap, inactiveResourceUrl)

    /**
     * 获取模块中的资源
     */
    fun getModuleRes(url: String): ResourceResult {
        info(TAG, "getModuleRes -> url = $url")
        val result = ResourceResult(url)
        // A cache hit skips the repository search entirely.
        val resPath = if (activeResourceMap[url] != null) {
            activeResourceMap[url]
        } else {
            val foundPath = OfflineModuleRepository.findModuleResource(url, moduleLoader.getCurrentModule())
            if (!foundPath.isNullOrEmpty()) {
                // Only non-empty paths are cached, so a URL that was not found is searched again
                // on every call.
                activeResourceMap[url] = foundPath
            } else if (url.substringAfterLast("/").contains('.')) {  // 记录不加载的可识别资源地址
                inactiveResourceUrl.add(url)
            }
            foundPath
        }
        result.resource = resPath
        // Charset and MIME type are derived from the local path only when one exists; otherwise
        // the result carries just the URL.
        if (!resPath.isNullOrEmpty()) {
            result.encoding = getCharsetName(resPath)
            result.mimeType = getMimeType(resPath)
        }
        debug(TAG, "getModuleRes -> result = $result")
        return result
    }

    /**
     * 开始执行加载流程
     */
    fun load(loadMode: LoadMode = LoadMode.REMOTE_FIRST): ModuleContext {
        moduleLoader.load(loadMode)
        return this
    }

    /**
     * 获取当前模块ID，若为http地址，则获取解析之后的moduleId
     */
    fun moduleId() = offlineModule.moduleId

    /**
     * 刷新模块信息
     */
    fun refresh(): ModuleInfo {
        // Cleared before reloading so cached paths from the previous module are not served for the
        // new one.
        activeResourceMap.clear()
        inactiveResourceUrl.clear()
        return ModuleInfo(moduleLoader.refresh(), activeResourceMap, inactiveResourceUrl)
    }

    /**
     * 获取当前状态,以及相应状态数据
     * @return [LoadState] 获取当前加载状态
     */
    fun state(): Flow<LoadState> = moduleLoader.state()
}
