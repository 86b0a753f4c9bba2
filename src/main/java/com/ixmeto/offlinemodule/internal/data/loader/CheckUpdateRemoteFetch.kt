/*
 * Suspending function object that asks the repository for the loader's offline module manifest
 * with the second argument false, also passing that module's own moduleVersion.
 */
package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import kotlinx.coroutines.CoroutineScope

internal class CheckUpdateRemoteFetch(private val loader: ModuleLoader) : suspend (CoroutineScope) -> MppManifest? {
    override suspend fun invoke(scope: CoroutineScope): MppManifest? {
        // The manifest comes back as is, so null reaches the caller untouched.
        return OfflineModuleRepository.getModuleInfo(
            loader.offlineModule,
            false,
            loader.offlineModule.moduleVersion
        )
    }
}
