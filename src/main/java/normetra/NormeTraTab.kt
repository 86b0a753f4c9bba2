package normetra

import android.app.Activity
import app.debug.DebugPanel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.ModuleInfo
import debugdata.DebugEntity
import devmenu.DevMenuAction

class NormeTraTab(val entity: DebugEntity) : DevMenuAction {

    override fun getIconId(): Int {
        return DebugDrawables.debugIcon
    }

    override fun name(): String {
        return "H5调试"
    }

    override fun getOrder(): Int {
        return 2
    }

    override fun execute(key: String?, info: ModuleInfo?, activity: Activity) {
        val javaScript = "getStorageData();"
        val webView = (activity as MiniProgramActivity).webView
        webView.evaluateJavascript(javaScript) { s -> onStorageData(s) }
        val dialog = BottomSheetDialog(activity, DebugStyles.bottomSheetTheme)
        val debugPanel = DebugPanel(activity, entity) {
            dialog.dismiss()
        }
        dialog.setContentView(debugPanel)
        dialog.g().o0(3)
        dialog.g().j0(false)
        dialog.g().e0(false)
        dialog.show()
    }

    fun onStorageData(s: String) {
    }
}
