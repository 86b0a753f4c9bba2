/*
 * A Gson type token for parsing JSON into MppManifest.
 */
package com.ixmeto.offlinemodule.internal.data.repository

import com.google.gson.reflect.TypeToken
import com.ixmeto.offlinemodule.internal.data.model.MppManifest

class MppManifestTypeToken : TypeToken<MppManifest>()
