package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository

// 从仓库获取模块信息
internal suspend fun ModuleLoader.runRemoteFetchJob(): MppManifest {
    return OfflineModuleRepository.getModuleInfo(offlineModule, false)
}
