package devmenu

import android.app.Activity
import app.webinit.MenuIcons
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.ModuleInfo
import mode.OfflineMode

/**
 * API文档动作
 */
class ApiDocAction : DevMenuAction {

    override fun name(): String = "API文档"

    override fun execute(moduleId: String?, module: ModuleInfo?, activity: Activity) {
        // The result may be null, so execute() is only called when navigation returned a value. The page
        // always opens online, with a title bar and menu.
        MiniProgramActivity.navigate(
            activity,
            "https://instance-in.example/uat/vue_api_demo",
            offlineMode = OfflineMode.ONLINE,
            showTitleBar = true,
            showMenu = true
        )?.execute()
    }

    /**
     * 7 places this entry after close (5) and before X5 (8).
     */
    override val order: Int = 7
    override val iconId: Int = MenuIcons.API_DOC
}
