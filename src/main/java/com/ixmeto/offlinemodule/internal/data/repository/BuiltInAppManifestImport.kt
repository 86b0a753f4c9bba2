/*
 * Runs as a coroutine block and ignores the scope it is given. It opens the named asset, reads it
 * as UTF-8 JSON through the type token, and hands the parsed manifest to insert with true.
 */
package com.ixmeto.offlinemodule.internal.data.repository

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.utilities.insert
import kotlinx.coroutines.CoroutineScope

// Reads the built-in app manifest from the assets and stores it as built-in.
class BuiltInAppManifestImport(
    private val filename: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Both use blocks close the reader and the stream even when opening, parsing or inserting
        // throws. The exception still reaches the caller.
        applicationContext.assets.open(filename).use { inputStream ->
            JsonReader(inputStream.reader()).use { reader ->
                val type = AppManifestTypeToken().type
                val appManifestsInitData: AppManifest = Gson().fromJson(reader, type)
                appManifestsInitData.insert(true)
            }
        }
    }
}
