/*
 * Dev-menu entry that serializes the current module to JSON and opens an info page with it,
 * finishing the caller for one specific result code. With no module it only shows a toast.
 */
package devmenu

import android.app.Activity
import app.common.JsonUtils
import app.common.ToastHelper
import app.webinit.MenuIcons
import com.ixmeto.library.activity.MiniProgramInfoActivity
import com.ixmeto.offlinemodule.ModuleInfo

/**
 * 详细信息动作
 */
class DetailInfoAction : DevMenuAction {

    override fun name(): String = "详情信息"

    override val order: Int = 1

    override fun execute(moduleId: String?, module: ModuleInfo?, activity: Activity) {
        if (module != null) {
            val moduleInfo = JsonUtils.toJson(module)
            MiniProgramInfoActivity.open(activity, moduleInfo)
                ?.observe { outcome ->
                    if (outcome.resultCode == -999888) {
                        // The calling activity closes only when the info page reports -999888; any
                        // other result leaves it open.
                        activity.finish()
                    }
                }
        } else {
            ToastHelper.showToast(activity, "当前模块信息为空")
        }
    }

    override val iconId: Int = MenuIcons.DETAIL_INFO
}
