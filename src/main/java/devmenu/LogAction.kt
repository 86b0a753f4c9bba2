package devmenu

import android.app.Activity
import app.webinit.MenuIcons
import com.ixmeto.library.activity.LogActivity
import com.ixmeto.offlinemodule.ModuleInfo

/**
 * 原生LOG 动作
 */
class LogAction : DevMenuAction {

    override fun name(): String = "原生LOG"

    override fun execute(moduleId: String?, module: ModuleInfo?, activity: Activity) {
        // execute() is only invoked when open() returns non-null.
        LogActivity.open(activity)?.execute()
    }

    /**
     * 9 places the log entry after X5 (8) and before the Qingti switch (10).
     */
    override val order: Int = 9
    override val iconId: Int = MenuIcons.LOG
}
