package devmenu

import android.app.Activity
import app.webinit.MenuIcons
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.ModuleInfo
import mode.OfflineMode

/**
 * X5调试页动作
 */
class X5DebugAction : DevMenuAction {

    override fun name(): String = "X5调试页"

    override fun execute(moduleId: String?, module: ModuleInfo?, activity: Activity) {
        // The page is opened as an online page inside the mini-program container rather than a
        // browser. The result is ignored apart from calling execute() when it is non-null.
        MiniProgramActivity.navigate(
            activity,
            "http://debugx5.qq.com",
            offlineMode = OfflineMode.ONLINE,
            showTitleBar = true,
            showMenu = true
        )?.execute()
    }

    /**
     * 8 places this entry between the API docs (7) and the log (9).
     */
    override val order: Int = 8
    override val iconId: Int = MenuIcons.X5_DEBUG
}
