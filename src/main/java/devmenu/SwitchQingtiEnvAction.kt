/*
 * Dev-menu entry that opens the stored base URL with "env" appended, as an online page with title
 * bar and menu. It reads the same preference and default as SwitchEnvAction.
 */
package devmenu

import android.app.Activity
import app.common.PreferenceStore
import app.webinit.MenuIcons
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.ModuleInfo
import mode.OfflineMode

/**
 * 切换青提环境动作
 */
class SwitchQingtiEnvAction : DevMenuAction {

    override fun name(): String = "切换青提环境"

    override fun execute(moduleId: String?, module: ModuleInfo?, activity: Activity) {
        // If the preference is missing, the default base gives ".../grape-setting#/env".
        val baseUrl = PreferenceStore.getValue("grape_setting", "qt_web_url")
            ?: "https://instance.example/grape-setting#/"
        MiniProgramActivity.navigate(
            activity,
            "${baseUrl}env",
            offlineMode = OfflineMode.ONLINE,
            showTitleBar = true,
            showMenu = true
        )?.execute()
    }

    override val order: Int = 10
    override val iconId: Int = MenuIcons.SWITCH_QINGTI_ENV
}
