/*
 * Fetches the loader's module manifest from the repository, as a ModuleLoader extension and as a
 * suspend function object that launch or async can take as a block.
 */
package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import kotlinx.coroutines.CoroutineScope

// 从仓库获取模块信息
internal suspend fun ModuleLoader.runRemoteFetchJob(): MppManifest? {
    return OfflineModuleRepository.getModuleInfo(offlineModule, false)
}

internal class RemoteFirstRemoteFetch(private val loader: ModuleLoader) : suspend (CoroutineScope) -> MppManifest? {
    /**
     * The scope is ignored, and a null manifest is returned unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): MppManifest? = loader.runRemoteFetchJob()
}
