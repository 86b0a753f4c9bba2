/*
 * Dev-menu entry that shows a confirmation toast, then switches debug mode off through
 * AppInitializer.
 */
package devmenu

import android.app.Activity
import app.common.ToastHelper
import app.webinit.AppInitializer
import app.webinit.MenuIcons
import com.ixmeto.offlinemodule.ModuleInfo

/**
 * 关闭调试动作
 */
class DebugOffAction : DevMenuAction {

    override fun name(): String = "关闭调试"

    override fun execute(moduleId: String?, module: ModuleInfo?, activity: Activity) {
        ToastHelper.showToast(activity, "已关闭调试模式")
        AppInitializer.setDebugEnabled(false)
    }

    /**
     * compareTo sorts by ascending order, and the other entries use 1 to 10, so this one sorts
     * last.
     */
    override val order: Int = 99999 // 排到最后
    override val iconId: Int = MenuIcons.DEBUG_OFF
}
