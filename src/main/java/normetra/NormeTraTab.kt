/*
 * Dev-menu entry, ordered at 2, that opens the H5 debug panel for a DebugEntity. Executing it
 * casts the activity to MiniProgramActivity, so any other activity throws. It runs
 * getStorageData() in the web view and ignores the result. It then shows the entity in a fully
 * expanded bottom sheet that cannot be dragged or hidden, and the panel's close callback dismisses
 * the sheet.
 */
package normetra

import android.app.Activity
import app.debug.DebugPanel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.ModuleInfo
import debugmodel.DebugEntity
import devmenu.DevMenuAction

class NormeTraTab(val entity: DebugEntity) : DevMenuAction {

    override val iconId: Int get() {
        return DebugDrawables.debugIcon
    }

    override fun name(): String {
        return "H5调试"
    }

    override val order: Int get() {
        return 2
    }

    override fun execute(key: String?, info: ModuleInfo?, activity: Activity) {
        val javaScript = "getStorageData();"
        val webView = (activity as MiniProgramActivity).getWebView()
        webView.evaluateJavascript(javaScript) { s -> onStorageData(s) }
        val dialog = BottomSheetDialog(activity, DebugStyles.bottomSheetTheme)
        val debugPanel = DebugPanel(activity, entity) {
            dialog.dismiss()
        }
        dialog.setContentView(debugPanel)
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.isHideable = false
        dialog.behavior.isDraggable = false
        dialog.show()
    }

    fun onStorageData(s: String) {
    }
}
