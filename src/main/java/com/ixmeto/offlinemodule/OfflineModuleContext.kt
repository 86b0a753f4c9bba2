/*
 * Each call builds a new ModuleContextImpl with its own caches; before launch succeeds it returns
 * null instead.
 */
package com.ixmeto.offlinemodule

import kotlinx.coroutines.CoroutineScope
import impl.ModuleContextImpl

/**
 * @Description: OfflineModule与OfflineModuleApp扩展类
 */

/**
 * 创建ModuleContext，一般可在ViewModel生命周期中initialize，有关状态与资源请调用相应方法
 * SDK未就绪时返回null
 * @param coroutineScope 任务范围，如使用ViewModel的viewModelScope
 */
fun OfflineModule.of(coroutineScope: CoroutineScope): ModuleContext? {
    return if (OfflineModuleApp.isReady()) ModuleContextImpl(this, coroutineScope) else null
}
