/*
 * Dev-menu entry that finishes the current activity and ignores both module arguments; order 5
 * places it right after restart.
 */
package devmenu

import android.app.Activity
import app.webinit.MenuIcons
import com.ixmeto.offlinemodule.ModuleInfo

/**
 * 关闭动作
 */
class CloseAction : DevMenuAction {

    override fun name(): String = "关闭"

    override fun execute(moduleId: String?, module: ModuleInfo?, activity: Activity) {
        activity.finish()
    }

    override val order: Int = 5
    override val iconId: Int = MenuIcons.CLOSE
}
