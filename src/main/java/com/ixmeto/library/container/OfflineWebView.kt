/*
 * Routes the WebView's loads either straight to the base WebView or through an offline module,
 * based on offlineConfig.mode and the URL's scheme. loadUrl and postUrl ask shouldLoadDirectly;
 * otherwise loadOfflineUrl runs ensureOfflineInitialized and then asks the ModuleContext to load
 * with offlineConfig.loadMode. ensureOfflineInitialized builds a ModuleContext in the host
 * activity's lifecycle scope and collects its state and candidate-module flows. A Succeed state
 * loads the module's entry URL through super.loadUrl and sets moduleInfo and offlineReady.
 * offlineConfig is read on every offline load, so it must be set before the first one.
 */
package com.ixmeto.library.container

import android.content.Context
import android.content.MutableContextWrapper
import android.text.TextUtils
import android.util.AttributeSet
import androidx.lifecycle.coroutineScope
import app.common.JsonUtils
import app.common.Logger2
import app.common.ResultFactory
import app.webinit.toStringOrEmpty
import com.ixmeto.offlinemodule.LoadMode
import com.ixmeto.offlinemodule.ModuleContext
import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.UpdateCallback
import com.ixmeto.offlinemodule.internal.data.loader.FailedReason
import com.ixmeto.offlinemodule.internal.data.loader.LoadState
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.of
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import mode.OfflineMode
import org.json.JSONObject

open class OfflineWebView(
    context: Context, attrs: AttributeSet?
) : LoadingWebView(context, attrs) {

    /**
     * Manifest of the module from the latest Succeed state; null until one arrives.
     */
    var moduleInfo: MppManifest? = null
        private set


    /**
     * Defaults to ONLINE with empty env, version and path, so until it is replaced only javascript
     * and http URLs load directly and no module is built.
     */
    var offlineConfig: OfflineConfig = OfflineConfig(
        OfflineMode.ONLINE, "", "", "", LoadMode.REMOTE_FIRST
    )

    var moduleContext: ModuleContext? = null
    /**
     * Only the Succeed branch sets this, and nothing here sets it back to false.
     */
    var offlineReady = false
        private set

    data class OfflineConfig(
        val mode: OfflineMode,
        val env: String,
        val version: String,
        val path: String,
        val loadMode: LoadMode,
    )

    /** A page's own loads take the offline path too; `super.loadUrl(url)` below loads directly. */
    override fun loadUrl(url: String?) = loadUrl(url, null)

    override fun loadUrl(url: String?, additionalHttpHeaders: Map<String, String>?) {
        if (TextUtils.isEmpty(url)) {
            super.loadUrl(url, additionalHttpHeaders)
            return
        }
        if (shouldLoadDirectly(url)) {
            super.loadUrl(url, additionalHttpHeaders)
        } else {
            // TextUtils.isEmpty returned false above, so url is non-null here.
            loadOfflineUrl(url!!)
        }
    }

    fun checkForUpdates(updateCallback: UpdateCallback) {
        moduleContext?.checkForUpdates(updateCallback)
    }

    override fun postUrl(url: String, bytes: ByteArray) {
        if (shouldLoadDirectly(url)) {
            super.postUrl(url, bytes)
        } else {
            loadOfflineUrl(url)
        }
    }

    private fun evaluateScript(method: String, params: Array<Any>?) {
        callHandler(method, params)
    }

    fun ensureOfflineInitialized(url: String) {
        if (offlineConfig.mode == OfflineMode.ONLINE) {
            Logger2.warn("强制在线模式，不初始化离线包")
            return
        }

        // The view may sit on a MutableContextWrapper, so the activity is taken from its base
        // context; any context that is not an AppCompatActivity ends initialization.
        val wrapper = context
        val activity =
            if (wrapper is MutableContextWrapper) wrapper.baseContext as? AppCompatActivity
            else wrapper as? AppCompatActivity
        if (activity == null) {
            Logger2.warn("离线包初始化失败，activity is null")
            return
        }

        Logger2.info("${Logger2.getClassName(this)} moduleContext init: url=$url,loadMode=${offlineConfig.loadMode}")
        val module = OfflineModule(url, offlineConfig.env, offlineConfig.version)
        // Each call builds a new ModuleContext, and it and both collectors below run in the
        // activity's lifecycle coroutine scope, which is cancelled when that lifecycle is
        // destroyed.
        moduleContext = module.of(activity.lifecycle.coroutineScope)
        moduleContext!!.state().onEach {
            Logger2.info("${Logger2.getClassName(this)} moduleContext state=$it, progress=${it.progress}")
            when (it) {
                is LoadState.IDLE -> {
                    console?.onModuleIdle(moduleContext!!.moduleId())
                }

                is LoadState.Succeed -> {
                    console?.onModuleLoaded(moduleContext!!.currentModule())
                    moduleInfo = moduleContext!!.currentModule().mppManifest
                    // Entry URL and path are joined as plain strings, so a path should carry its
                    // own separator; super.loadUrl avoids routing this load through the offline
                    // path again.
                    super.loadUrl("${moduleInfo?.entryUrl}${offlineConfig.path}")

                    offlineReady = true
                    Logger2.info("${Logger2.getClassName(this)} moduleContext success currentModule: ${moduleInfo?.let { it.toStringOrEmpty() }}")
                }

                is LoadState.LOADING -> {
                    // Module progress fills 70% of the bar: 50 shows as 35, and toInt truncates,
                    // so 99 shows as 69.
                    showProgress(
                        (it.progress * 0.7).toInt(), it.progressDesc
                    )
                }

                is LoadState.Failed -> {
                    // Only an unregistered module in AUTO mode falls back to the original URL, and
                    // only when it starts with http; every other failure shows the failure
                    // reason's message.
                    if (it.failedReason is FailedReason.NotRegistered && offlineConfig.mode == OfflineMode.AUTO) {
                        if (url.startsWith("http")) {
                            super.loadUrl(url)
                            Logger2.info("${Logger2.getClassName(this)} moduleContext fail mode auto loadUrl")
                        } else {
                            showError("跳转地址不正确")
                            Logger2.info("${Logger2.getClassName(this)} moduleContext fail mode auto error url")
                        }
                    } else {
                        showError(it.failedReason.message)
                        Logger2.info("${Logger2.getClassName(this)} moduleContext fail:${it.failedReason.message}")
                    }
                }

                else -> {}
            }
        }.launchIn(activity.lifecycle.coroutineScope)
        moduleContext!!.candidateModule().onEach {
            if (it != null) {
                Logger2.debug("${Logger2.getClassName(this)} candidateModule is invoke mppManifest is $it")
                // The manifest goes through JSON into a map so resourceMap and ruleMap can be
                // removed before it is sent to the page as one success-result JSON string.
                val json = JsonUtils.toStringMap(JSONObject(JsonUtils.toJson(it)))
                json.remove("resourceMap")
                json.remove("ruleMap")
                evaluateScript(
                    "XSMiniProgramApi.onUpdateReady", arrayOf(
                        JsonUtils.toJson(ResultFactory.success(json))
                    )
                )
            } else {
                Logger2.debug("${Logger2.getClassName(this)} candidateModule is invoke mppManifest is null")
            }
        }.launchIn(activity.lifecycle.coroutineScope)
        Logger2.info("${Logger2.getClassName(this)} initOffline End")
    }

    fun loadOfflineUrl(url: String) {
        ensureOfflineInitialized(url)
        // In ONLINE mode initialization returned early, so a non-http URL that reaches here shows
        // an error instead of loading.
        if (offlineConfig.mode == OfflineMode.ONLINE && (TextUtils.isEmpty(url) || !url.startsWith("http"))) {
            showError("跳转地址非法")
            return
        }
        // Nothing loads when moduleContext is null, as after a missing activity or in ONLINE mode.
        moduleContext?.load(offlineConfig.loadMode)
    }

    /**
     * javascript URLs always load directly; http URLs do so only in ONLINE mode, so AUTO sends
     * them through the module first.
     */
    fun shouldLoadDirectly(url: String?): Boolean {
        if (TextUtils.isEmpty(url)) {
            return false
        }
        if (url!!.startsWith("javascript")) {
            return true
        }
        return offlineConfig.mode == OfflineMode.ONLINE && url.startsWith("http")
    }
}
