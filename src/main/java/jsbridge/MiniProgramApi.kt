/*
 * Exposes mini-program navigation, app lifecycle, debug and update operations to web-page
 * JavaScript as a web plugin. Each entry point receives a Gson JsonObject of parameters and a
 * Callback, and runs its work in a block handed to MainThreadRunner.runOnMain. That block acts on
 * the hosting activity, the container, or the state in AppInitializer, then reports a BaseResult
 * through the callback. The navigation entry points read the same optional keys, falling back to
 * empty strings or false when a key is absent. They map string modes to OfflineMode and LoadMode,
 * pass everything to MiniProgramActivity.navigate, and start the returned task when one is
 * produced.
 */
package jsbridge

import android.text.TextUtils
import android.webkit.JavascriptInterface
import app.callback.Callback
import app.common.JsonUtils
import app.common.MainThreadRunner
import app.common.ResultFactory
import mode.OfflineMode
import app.web.plugin.AbstractWebPlugin
import app.webinit.AppInitializer
import com.blankj.utilcode.util.AppUtils
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.offlinemodule.LoadMode
import com.ixmeto.offlinemodule.UpdateCallback
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import org.json.JSONObject
import com.google.gson.JsonObject

/**
 * 小程序API插件
 */
class MiniProgramApi : AbstractWebPlugin() {

    /**
     * 导航到小程序
     */
    @JavascriptInterface
    fun navigateToMiniProgram(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // Parameter parsing, navigation and the callback all run inside this block, so the success
        // result is sent only after navigate has been called.
        MainThreadRunner.runOnMain {
            val moduleId = params.get("moduleId")?.asString ?: ""
            val path = params.get("path")?.asString ?: ""
            val env = params.get("env")?.asString ?: ""
            val version = params.get("version")?.asString ?: ""
            val showLoading = params.get("showLoading")?.asBoolean ?: false
            val showToolBar = params.get("showToolBar")?.asBoolean ?: false
            // When "mode" is absent the mode is OFFLINE. The comparison is case-sensitive against
            // the enum names, so "offline" in lower case falls through to AUTO.
            val runMode = params.get("mode")?.asString ?: OfflineMode.OFFLINE.name
            // 未识别的模式按 AUTO 处理
            val offlineMode: OfflineMode = when (runMode) {
                OfflineMode.OFFLINE.name -> OfflineMode.OFFLINE
                OfflineMode.ONLINE.name -> OfflineMode.ONLINE
                else -> OfflineMode.AUTO
            }

            // Only "local" selects LOCAL_FIRST. An absent key, "remote" or any misspelled value
            // all end up as REMOTE_FIRST.
            val offlineLoadType = params.get("offlineLoadType")?.asString ?: "remote"
            val loadMode: LoadMode = when (offlineLoadType) {
                "local" -> LoadMode.LOCAL_FIRST
                "remote" -> LoadMode.REMOTE_FIRST
                else -> LoadMode.REMOTE_FIRST
            }

            val orientation = params.get("orientation")?.asString ?: ""

            // navigate can return null; task?.start() then does nothing.
            val task = MiniProgramActivity.navigate(
                activity,
                moduleId,
                path,
                env,
                version,
                offlineMode,
                loadMode,
                showToolBar = showToolBar,
                showLoading = showLoading,
                orientation = orientation
            )
            task?.start()
            // Success is reported whether or not a task was produced or started.
            callBack.onResult(ResultFactory.success(Unit))
        }
    }

    /**
     * 重定向到小程序
     */
    @JavascriptInterface
    fun redirectToMiniProgram(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        MainThreadRunner.runOnMain {
            // finish() is called before navigating, yet the same activity is still passed below as
            // the launch context.
            activity.finish()
            val moduleId = params.get("moduleId")?.asString ?: ""
            val path = params.get("path")?.asString ?: ""
            val env = params.get("env")?.asString ?: ""
            val version = params.get("version")?.asString ?: ""
            val showLoading = params.get("showLoading")?.asBoolean ?: false
            val showToolBar = params.get("showToolBar")?.asBoolean ?: false
            val runMode = params.get("mode")?.asString ?: OfflineMode.OFFLINE.name
            // 未识别的模式按 AUTO 处理
            val offlineMode: OfflineMode = when (runMode) {
                OfflineMode.OFFLINE.name -> OfflineMode.OFFLINE
                OfflineMode.ONLINE.name -> OfflineMode.ONLINE
                else -> OfflineMode.AUTO
            }

            val offlineLoadType = params.get("offlineLoadType")?.asString ?: "remote"
            val loadMode: LoadMode = when (offlineLoadType) {
                "local" -> LoadMode.LOCAL_FIRST
                "remote" -> LoadMode.REMOTE_FIRST
                else -> LoadMode.REMOTE_FIRST
            }

            val orientation = params.get("orientation")?.asString ?: ""

            // The parameters are parsed exactly as in navigateToMiniProgram; only the finish()
            // call above differs.
            val task = MiniProgramActivity.navigate(
                activity, moduleId, path, env, version, offlineMode, loadMode,
                showToolBar = showToolBar, showLoading = showLoading, orientation = orientation
            )
            task?.start()
            callBack.onResult(ResultFactory.success(Unit))
        }
    }

    /**
     * 返回到小程序
     */
    @JavascriptInterface
    fun navigateBackToMiniProgram(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        MainThreadRunner.runOnMain {
            val moduleId = params.get("moduleId")?.asString ?: ""
            val path = params.get("path")?.asString ?: ""
            // The stack is scanned from the top down for the most recent activity whose page name
            // equals moduleId concatenated with path. For example, moduleId "a" with path "/b"
            // must match "a/b".
            val xsActivities = AppInitializer.activities
            // With an empty list, index and startPos are both -1, so the loop is skipped and the
            // guard below closes nothing.
            var index: Int = xsActivities.size - 1
            // startPos starts at the top index, so if nothing matches, no page is closed.
            var startPos: Int = index
            while (index >= 0) {
                val targetPage = xsActivities.get(index).getPageName()
                if (TextUtils.equals(moduleId + path, targetPage)) {
                    startPos = index
                    break
                }
                index--
            }
            // 关闭目标页面之上的所有页面
            if (startPos >= 0 && startPos + 1 <= xsActivities.size - 1) {
                // Example: with 5 activities and a match at index 2, indices 4 and then 3 are
                // finished, top first.
                for (i in xsActivities.size - 1 downTo startPos + 1) {
                    xsActivities.get(i).finish()
                }
            }
            // Success is returned even when no page matched and nothing was closed.
            callBack.onResult(ResultFactory.success(Unit))
        }
    }

    /**
     * 重启小程序
     */
    @JavascriptInterface
    fun rebootMiniProgram(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        MainThreadRunner.runOnMain {
            // If pageController is null, nothing is released, yet success is still reported.
            pageController?.releaseContainer()
            callBack.onResult(ResultFactory.success(Unit))
        }
    }

    /**
     * 切换小程序环境
     */
    @JavascriptInterface
    fun switchMiniProgramEnv(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        MainThreadRunner.runOnMain {
            // The result code is set before finish() so that it is delivered with this activity's
            // result.
            activity.setResult(-999888)
            activity.finish()
            val moduleId = params.get("moduleId")?.asString ?: ""
            val path = params.get("path")?.asString ?: ""
            val env = params.get("env")?.asString ?: ""
            val version = params.get("version")?.asString ?: ""

            // Unlike the other navigation methods, mode and load type are fixed here to OFFLINE
            // and REMOTE_FIRST. The toolbar, loading and orientation arguments are left to
            // navigate's defaults.
            val task = MiniProgramActivity.navigate(
                activity, moduleId, path, env, version, OfflineMode.OFFLINE, LoadMode.REMOTE_FIRST
            )
            task?.start()
            callBack.onResult(ResultFactory.success(Unit))
        }
    }

    /**
     * 退出小程序
     */
    @JavascriptInterface
    fun exitMiniProgram(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        MainThreadRunner.runOnMain {
            activity.finish()
            callBack.onResult(ResultFactory.success(Unit))
        }
    }

    /**
     * 退出应用
     */
    @JavascriptInterface
    fun exitApp(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        MainThreadRunner.runOnMain {
            // The callback is invoked before exitApp so the page gets its result before the app
            // goes away.
            callBack.onResult(ResultFactory.success(Unit))
            AppUtils.exitApp()
        }
    }

    /**
     * 重启应用
     */
    @JavascriptInterface
    fun rebootApp(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        MainThreadRunner.runOnMain {
            // As in exitApp, the result is sent first, because relaunching the app tears down this
            // page.
            callBack.onResult(ResultFactory.success(Unit))
            AppUtils.relaunchApp(true)
        }
    }

    /**
     * 设置是否允许返回导航
     */
    @JavascriptInterface
    fun navigateBackEnable(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        MainThreadRunner.runOnMain {
            // The default is true, so a call without "enable" turns back navigation on again.
            val enable = params.get("enable")?.asBoolean ?: true
            val controller = container.pageController
            // Nothing changes when the container has no pageController, but success is still
            // reported.
            controller?.isActive = enable
            callBack.onResult(ResultFactory.success(Unit))
        }
    }

    /**
     * 获取当前模块信息
     */
    @JavascriptInterface
    fun getModuleInfo(params: JsonObject, callBack: Callback<BaseResult<Map<String, Any>>>) {
        MainThreadRunner.runOnMain {
            val moduleInfo = container.moduleInfo
            if (moduleInfo != null) {
                // moduleInfo goes through a JSON string into a JSONObject and then into a map, so
                // the script receives its serialized fields as plain keys.
                val json = JSONObject(JsonUtils.toJson(moduleInfo))
                val map = JsonUtils.toStringMap(json)
                callBack.onResult(ResultFactory.success(map))
            } else {
                callBack.onResult(ResultFactory.failure("当前离线包 info 为 null"))
            }
        }
    }

    /**
     * 检查是否调试模式
     */
    @JavascriptInterface
    fun isDebug(params: JsonObject, callBack: Callback<BaseResult<Map<String, Any>>>) {
        MainThreadRunner.runOnMain {
            val result = HashMap<String, Any>()
            // The result map holds a single key, "isDebug", holding the current state from
            // AppInitializer.
            result["isDebug"] = AppInitializer.isEnabled()
            callBack.onResult(ResultFactory.success(result))
        }
    }

    /**
     * 设置调试模式
     */
    @JavascriptInterface
    fun enableDebug(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        MainThreadRunner.runOnMain {
            // The default is false, so a call without "enable" switches debug mode off if it is
            // on.
            val enable = params.get("enable")?.asBoolean ?: false
            val currentState = AppInitializer.isEnabled()
            // The setter is called only when the requested state differs from the current one.
            if (enable != currentState) {
                AppInitializer.setDebugEnabled(enable)
            }
            callBack.onResult(ResultFactory.success(Unit))
        }
    }

    /**
     * 检查小程序更新
     */
    @JavascriptInterface
    fun checkUpdate(params: JsonObject, callBack: Callback<BaseResult<Map<String, Any>>>) {
        MainThreadRunner.runOnMain {
            // Each UpdateCallback branch maps to one result: the manifest fields on an available
            // update, an empty map with a message when already up to date, or a failure carrying
            // the error text.
            container.checkForUpdates(object : UpdateCallback {
                override fun onUpdateAvailable(mppManifest: MppManifest) {
                    val json = JSONObject(JsonUtils.toJson(mppManifest))
                    val map = JsonUtils.toStringMap(json)
                    // resourceMap and ruleMap are dropped from the returned manifest map. Removing
                    // a key that is not present leaves the map unchanged.
                    map.remove("resourceMap")
                    map.remove("ruleMap")
                    callBack.onResult(ResultFactory.success(map))
                }

                override fun onUpdateNotAvailable() {
                    // This branch still counts as success; only the message and the empty map tell
                    // it apart from an available update.
                    callBack.onResult(ResultFactory.success(HashMap(), message = "已是最新版本"))
                }

                override fun onUpdateError(error: String) {
                    callBack.onResult(ResultFactory.failure(error))
                }
            })
        }
    }

    /**
     * 获取插件名称
     */
    override fun getName(): String {
        // The plugin reports this fixed identifier from getName. It does not match the class name,
        // so renaming the class leaves it unchanged.
        return "XSMiniProgramApi"
    }
}
