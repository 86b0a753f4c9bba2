package com.ixmeto.offlinemodule.internal.data.repository

import com.google.gson.reflect.TypeToken
import com.ixmeto.offlinemodule.internal.data.model.MppManifest

class LocalDataSourceParseBuiltInOfflineModuleModuleInfoTypeClosure1x2x1 : TypeToken<MppManifest>()
