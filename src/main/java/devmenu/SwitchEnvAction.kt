/*
 * Builds an environment-switching URL from a stored base plus the app's package name, version and
 * module ID. It opens that URL online with title bar and menu, logs each result, and finishes the
 * caller on one specific result code.
 */
package devmenu

import android.app.Activity
import app.common.Logger2
import app.common.PreferenceStore
import app.webinit.MenuIcons
import com.blankj.utilcode.util.AppUtils
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.ModuleInfo
import mode.OfflineMode

/**
 * 切换环境动作
 */
class SwitchEnvAction : DevMenuAction {

    override fun name(): String = "切换环境"

    override fun execute(moduleId: String?, module: ModuleInfo?, activity: Activity) {
        // "globalEnv" is appended without a separator, and the default base already ends in "#/".
        val baseUrl = PreferenceStore.getValue("grape_setting", "qt_web_url")
            ?: "https://instance.example/grape-setting#/"
        val appId = AppUtils.getAppPackageName()
        val appVersion = AppUtils.getAppVersionName()
        // For example, base ".../#/" with appId "com.a", version "1.0" and moduleId "m1" gives
        // ".../#/globalEnv?appId=com.a&appVersion=1.0&moduleId=m1"; a null moduleId becomes the
        // text "null".
        val url = "${baseUrl}globalEnv?appId=$appId&appVersion=$appVersion&moduleId=$moduleId"

        MiniProgramActivity.navigate(
            activity,
            url,
            offlineMode = OfflineMode.ONLINE,
            showTitleBar = true,
            showMenu = true
        )?.observe { outcome ->
                Logger2.debug("hhh---,switch version")
                if (outcome.resultCode == -999888) {
                    activity.finish()
                }
            }
    }

    override val order: Int = 3
    override val iconId: Int = MenuIcons.SWITCH_ENV
}
