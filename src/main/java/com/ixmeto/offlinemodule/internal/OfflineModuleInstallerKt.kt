package com.ixmeto.offlinemodule.internal

import android.content.Context

/**
 * This is assigned only in OfflineModuleInstaller.onCreate. Reading it earlier throws
 * UninitializedPropertyAccessException.
 */
lateinit var applicationContext: Context

/**
 * This is the host app's versionName, also set in OfflineModuleInstaller.onCreate.
 */
lateinit var appVersion: String
