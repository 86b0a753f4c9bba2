/*
 * Flow collector that, for each emitted manifest list, hands the loader the first manifest that
 * confirmInstalled accepts as its candidate module, or null when none qualifies.
 */
package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.confirmInstalled
import kotlinx.coroutines.flow.FlowCollector

internal class InstalledModuleCollector(private val loader: Loader) :
    FlowCollector<List<MppManifest>> {

    override suspend fun emit(value: List<MppManifest>) {
        updateFromInstalledList(value)
    }

    private suspend fun updateFromInstalledList(value: List<MppManifest>) {
        var installedModule: MppManifest? = null
        // List order decides the pick, so a list sorted by version descending yields the newest
        // installed manifest.
        for (mppManifest in value) {
            if (mppManifest.confirmInstalled()) {
                installedModule = mppManifest
                break
            }
        }
        loader.updateCandidateModule(installedModule)
    }

}
