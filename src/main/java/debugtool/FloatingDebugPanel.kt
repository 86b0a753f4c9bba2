/*
 * Shows a draggable floating button in the activity's window and, when tapped, opens a bottom
 * sheet that lists debug actions for a web module. The constructor builds the button and attaches
 * it right away. Touch handling moves the window, saves the position to AppConfig and turns short
 * touches into clicks. The host passes the module id and info through the module callbacks, and
 * showPanel reads them each time it opens.
 */
package debugtool

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import androidx.appcompat.widget.AppCompatButton
import app.common.DimensionUtils
import app.webinit.R
import appconfig.AppConfig
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tencent.smtt.sdk.WebView
import com.ixmeto.offlinemodule.ModuleInfo
import devmenu.DevMenuAction as BaseFunType
import devmenu.ConsoleAction
import devmenu.DebugOffAction
import devmenu.DetailInfoAction as DetailAction
import common.StatusBarHelper
import java.util.ServiceLoader
import kotlin.math.abs

/**
 * 调试工具悬浮球
 */
class FloatingDebugPanel private constructor(activity: Activity, webView: WebView) {
    /**
     * Extra actions registered by the host. showPanel appends them after the built-in ones, and no
     * two of them share a simple class name.
     */
    private val funTypes = ArrayList<BaseFunType>()
    private var bottomSheet: BottomSheetDialog? = null
    private var button: AppCompatButton? = null
    private var screenHeight = 0
    private var screenWidth = 0
    var moduleId: String = ""
    var moduleInfo: ModuleInfo? = null

    // 悬浮窗参数
    private var windowManager: WindowManager? = null
    private lateinit var layoutParams: LayoutParams
    private var rawX = 0f
    private var rawY = 0f
    /**
     * Touch point inside the button at ACTION_DOWN. It is subtracted from the raw coordinates so
     * the button keeps the same spot under the finger while dragged.
     */
    private var touchOffsetX = 0f
    private var touchOffsetY = 0f
    /**
     * Screen position at ACTION_DOWN, compared with the position at ACTION_UP to tell a tap from a
     * drag.
     */
    private var downRawX = 0f
    private var downRawY = 0f

    init {
        button = AppCompatButton(activity).apply {
            setPadding(2, 2, 2, 2)
            setBackgroundResource(R.drawable.debug_button_bg)
            setTextColor(Color.WHITE)
            setElevation(2f)
            text = "方舟调试工具"
            textSize = 13f
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }

        screenHeight = activity.resources.displayMetrics.heightPixels
        screenWidth = activity.resources.displayMetrics.widthPixels

        windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        layoutParams = LayoutParams().apply {
            type = LayoutParams.TYPE_APPLICATION
            format = PixelFormat.RGBA_8888
            gravity = Gravity.START or Gravity.TOP
            flags = LayoutParams.FLAG_NOT_FOCUSABLE
        }

        val width = DimensionUtils.dpToPx(activity, 90)
        val height = DimensionUtils.dpToPx(activity, 30)

        layoutParams.width = width
        layoutParams.height = height

        // A stored coordinate of -1 on either axis means no saved position, so both axes fall back
        // to the default.
        if (AppConfig.buttonX != -1 && AppConfig.buttonY != -1) {
            layoutParams.x = AppConfig.buttonX
            layoutParams.y = AppConfig.buttonY
        } else {
            // The default is flush with the right edge and 15 button heights above the bottom. For
            // example, a height of 90 px on a 2400 px screen gives y = 2400 − 1350 = 1050.
            layoutParams.x = screenWidth - width
            layoutParams.y = screenHeight - height * 15
        }

        // The button joins the window here, before its listeners are set; removeFromWindow undoes
        // this.
        windowManager?.addView(button, layoutParams)

        button?.setOnTouchListener(DragTouchListener())
        button?.setOnClickListener {
            showPanel(webView, activity)
        }
    }

    /**
     * Returns true for every event, so the view's own click handling never sees them. The click
     * listener set in init runs only through performClick on ACTION_UP.
     */
    private inner class DragTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            rawX = event.rawX
            rawY = event.rawY

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true
                    touchOffsetX = event.x
                    touchOffsetY = event.y
                    downRawX = rawX
                    downRawY = rawY
                }

                MotionEvent.ACTION_MOVE -> {
                    // Moves only after the pointer is more than 5 px from its down offset within
                    // the view on either axis.
                    if (abs(touchOffsetX - event.x) > 5 || abs(touchOffsetY - event.y) > 5) {
                        layoutParams.x = (rawX - touchOffsetX).toInt()
                        // The status bar height is taken off the raw y before it becomes the
                        // window's y.
                        layoutParams.y = (rawY - touchOffsetY - StatusBarHelper.getStatusBarHeight(v.context)).toInt()
                        windowManager?.updateViewLayout(v, layoutParams)
                    }
                }

                MotionEvent.ACTION_UP -> {
                    v.isPressed = false
                    // The position is saved on every release, whether tap or drag, so a panel
                    // built later starts there.
                    AppConfig.buttonX = layoutParams.x
                    AppConfig.buttonY = layoutParams.y
                    // The button follows the finger, so a tap is told from a drag on the screen.
                    if (abs(downRawX - rawX) <= 5 && abs(downRawY - rawY) <= 5) {
                        v.performClick()
                    }
                }
            }
            return true
        }
    }

    /**
     * Deduplicates by simple class name. A second instance of the same class, or another class
     * with the same simple name, is dropped without notice.
     */
    fun addFunType(funType: BaseFunType) {
        if (funTypes.any { it.javaClass.simpleName == funType.javaClass.simpleName }) {
            return
        }
        funTypes.add(funType)
    }

    fun removeFromWindow() {
        if (windowManager == null || button == null) {
            return
        }
        // Only an attached button is removed and set to null. After that, show, hide and this
        // method leave the button alone.
        if (button!!.parent != null) {
            windowManager?.removeViewImmediate(button)
            button = null
        }
    }

    /**
     * Closes any open sheet first, so no panel stays up without its button.
     */
    fun hideButton() {
        dismissPanel()
        button?.apply {
            clearAnimation()
            visibility = View.GONE
        }
    }

    private fun dismissPanel() {
        bottomSheet?.dismiss()
    }

    fun showButton() {
        button?.visibility = View.VISIBLE
    }

    fun showPanel(webView: WebView, activity: Activity) {
        // In developer mode the panel lists every DevMenuAction that ServiceLoader finds;
        // otherwise it shows only the three fixed actions.
        val builtinTypes: ArrayList<BaseFunType> = if (AppConfig.isDebugDeveloper) {
            ServiceLoader.load(BaseFunType::class.java).toMutableList() as ArrayList<BaseFunType>
        } else {
            arrayListOf<BaseFunType>(DebugOffAction(), DetailAction(), ConsoleAction())
        }

        // Registered actions go after the built-ins, with no duplicate check against them.
        builtinTypes.addAll(funTypes)

        // A new view and a new dialog are built on each open. Closing the panel or choosing an
        // action dismisses the current dialog.
        val panelView = FunPanelView(activity, moduleId, moduleInfo, builtinTypes.toList()).apply {
            setPanelOperateListener {
                bottomSheet?.dismiss()
            }
        }
        bottomSheet = BottomSheetDialog(activity, R.style.bottom_sheet_dialog).apply {
            setContentView(panelView)
        }
        bottomSheet?.show()
        // The page script runs after the sheet is shown, and its result is passed to
        // onStorageResult.
        webView.evaluateJavascript("getStorageData();") {
            onStorageResult(it)
        }
    }

    // 缓存数据的回调结果暂不处理
    private fun onStorageResult(s: String) {
    }

    /**
     * Creating a Builder already constructs the panel and attaches its button; build only returns
     * that same instance.
     */
    class Builder(activity: Activity, webView: WebView) {
        val panel: FloatingDebugPanel = FloatingDebugPanel(activity, webView)

        fun build(): FloatingDebugPanel = panel
    }

    fun show() = showButton()

    fun hide() = hideButton()

    fun release() = removeFromWindow()

    fun addMenuAction(action: BaseFunType) = addFunType(action)

    fun onModuleIdle(moduleId: String) {
        this.moduleId = moduleId
    }

    fun onModuleLoaded(module: ModuleInfo) {
        moduleInfo = module
    }
}
