package devmenu

import android.app.Activity
import com.ixmeto.offlinemodule.ModuleInfo

/**
 * 调试菜单动作接口
 */
interface DevMenuAction : Comparable<DevMenuAction> {
    /**
     * 动作名称
     */
    fun name(): String

    /**
     * 动作顺序，数字越小排序越靠前
     */
    val order: Int

    /**
     * 动作图标资源 ID
     */
    val iconId: Int

    /**
     * 执行动作
     * @param moduleId 模块 ID
     * @param module 模块信息
     * @param activity 当前 Activity
     */
    fun execute(moduleId: String?, module: ModuleInfo?, activity: Activity)

    /**
     * 按 order 排序
     */
    override fun compareTo(other: DevMenuAction): Int {
        // Subtraction can overflow when orders lie far apart, for example Int.MIN_VALUE against 1.
        // The values here (1 to 99999) stay well within range.
        return order - other.order
    }
}
