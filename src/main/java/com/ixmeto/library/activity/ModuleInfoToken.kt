/*
 * Gson TypeToken subclass that captures ModuleInfo as the target type for deserialization.
 */
package com.ixmeto.library.activity

import com.ixmeto.offlinemodule.ModuleInfo
import com.google.gson.reflect.TypeToken

class ModuleInfoToken : TypeToken<ModuleInfo>() {
}
