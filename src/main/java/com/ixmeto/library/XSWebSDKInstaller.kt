/*
 * Uses a ContentProvider only for its onCreate hook, which Android calls when the provider is
 * created, to set up the SDK in order: store the Application in AppInitializer, initialize
 * PreferenceStore, launch the offline module, then register activity callbacks. The data methods
 * serve nothing and return null or 0. LifecycleCallbacks keeps AppInitializer.activities in step
 * with BaseActivity instances as they are added and removed, and forwards setup and release calls
 * to them.
 */
package com.ixmeto.library

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import app.base.BaseActivity
import common.AppLifecycleManager
import common.LifecycleHelper
import app.common.Logger2
import app.common.PreferenceStore
import app.webinit.AppInitializer
import com.ixmeto.offlinemodule.OfflineModuleApp

/**
 * ContentProvider used to initialize the XSWeb SDK components.
 */
class XSWebSDKInstaller : ContentProvider() {

    override fun onCreate(): Boolean {
        // Stores the application context, cast to Application, rather than the provider's own
        // context.
        AppInitializer.application = context!!.applicationContext as Application

        Logger2.info("XSWebSDKInstaller init")

        initPreferences(context!!)

        OfflineModuleApp.launch(context!!)

        initLifecycle(context!!)

        // Returning true reports that the provider loaded.
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ) = 0

    fun initLifecycle(context: Context) {
        // Any other Context type is ignored, so no callbacks are registered and nothing is
        // tracked.
        if (context is Application) {
            LifecycleHelper.getInstance().register(context, LifecycleCallbacks())
            AppLifecycleManager.getInstance().track(context)
        }
    }

    fun initPreferences(context: Context) {
        PreferenceStore.init(context)
    }

    /**
     * Activity lifecycle callbacks that keep track of the SDK's base activities.
     */
    class LifecycleCallbacks :
        LifecycleHelper.ActivityCallbacks {

        override fun onActivityReady(activity: Activity) {
            if (activity is BaseActivity) {
                activity.onPostSetup()
            }
        }

        /**
         * Only BaseActivity instances enter the shared list; other activities are ignored.
         */
        override fun addActivity(activity: Activity) {
            if (activity is BaseActivity) {
                AppInitializer.activities.add(activity)
            }
        }

        override fun removeActivity(activity: Activity) {
            if (activity is BaseActivity) {
                // Removes only an activity already in the list; an absent or non-BaseActivity one
                // leaves the list unchanged.
                if (AppInitializer.activities.contains(activity)) {
                    AppInitializer.activities.remove(activity)
                }
            }
        }

        override fun onActivityPaused(activity: Activity) = Unit

        /**
         * Gives each destroyed BaseActivity its release hook.
         */
        override fun onActivityDestroyed(activity: Activity) {
            if (activity is BaseActivity) {
                activity.onReleaseResources()
            }
        }

        override fun onActivityStopped(activity: Activity) = Unit
    }
}
