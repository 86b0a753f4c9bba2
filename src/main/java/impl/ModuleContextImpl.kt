package impl

import com.ixmeto.offlinemodule.ModuleContext
import com.ixmeto.offlinemodule.OfflineModule
import kotlinx.coroutines.CoroutineScope

/**
 * The ModuleContext that OfflineModule.of hands out; all its work is in ModuleContext.
 */
class ModuleContextImpl(offlineModule: OfflineModule, coroutineScope: CoroutineScope) :
    ModuleContext(offlineModule, coroutineScope)
