/*
 * Acts as a content provider only so that its onCreate can capture the application context and the
 * app's version name into the two top-level properties below, which the rest of the module reads
 * without being passed a Context (AppDatabase builds Room with applicationContext, for example).
 * Every query, insert, update, delete and type call is a no-op that returns null or 0. Any code
 * that reads either property before onCreate has run throws UninitializedPropertyAccessException.
 */
package com.ixmeto.offlinemodule.internal

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log

class OfflineModuleInstaller : ContentProvider() {

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun onCreate(): Boolean {
        // The !! makes onCreate throw if the provider has no context yet, so neither property gets
        // set.
        applicationContext = context!!.applicationContext
        // versionName can be null on some builds; it is stored as an empty string then.
        appVersion = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName.orEmpty()
        Log.d("offline_module", "library install success")
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

}

/**
 * Assigned only in onCreate above; set once and read by other code in the module.
 */
lateinit var applicationContext: Context

lateinit var appVersion: String
