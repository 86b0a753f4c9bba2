/*
 * Receives each emitted list of app manifests and replaces the contents of LocalDataSource's
 * shared in-memory list with it.
 */
package com.ixmeto.offlinemodule.internal.data.repository

import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.flow.FlowCollector

object AppManifestCollector : FlowCollector<List<AppManifest>> {

    override suspend fun emit(value: List<AppManifest>) {
        updateAppManifestList(value)
    }

    suspend fun updateAppManifestList(value: List<AppManifest>) {
        // The list is cleared first so it holds exactly the latest emission, with nothing left
        // over.
        LocalDataSource.appManifestList.clear()
        LocalDataSource.appManifestList.addAll(value)
        log("LocalDataSource", "observe appManifestList=${LocalDataSource.appManifestList}")
    }
}
