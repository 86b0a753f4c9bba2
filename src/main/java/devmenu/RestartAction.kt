/*
 * Dev-menu entry that reloads the web view. It does so only when the current activity is a
 * MiniProgramActivity; any other activity gets no action and no message.
 */
package devmenu

import android.app.Activity
import app.webinit.MenuIcons
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.ModuleInfo

/**
 * 重新进入动作
 */
class RestartAction : DevMenuAction {

    override fun name(): String = "重新进入"

    override fun execute(moduleId: String?, module: ModuleInfo?, activity: Activity) {
        if (activity is MiniProgramActivity) {
            activity.restartWebView()
        }
    }

    override val order: Int = 4
    override val iconId: Int = MenuIcons.RESTART
}
