/*
 * A Gson type token for parsing JSON into AppManifest.
 */
package com.ixmeto.offlinemodule.internal.data.repository

import com.google.gson.reflect.TypeToken
import com.ixmeto.offlinemodule.internal.data.model.AppManifest

class AppManifestTypeToken : TypeToken<AppManifest>()
