package app.activity

import com.ixmeto.library.container.WebViewContainer
import app.base.BaseActivity

/**
 * Activity 的代理，将 Activity 中的一部分功能拆分出来写在这里。
 * 其中：
 * - 可以 release 掉 WebView 容器。[releaseContainer]
 * - 处理返回键
 * - finish
 */
abstract class ActivityDelegate(private val activity: BaseActivity) {

    /**
     * 当前代理是否处于激活状态，默认为 true
     */
    var isActive: Boolean = true

    var container: WebViewContainer? = null

    /**
     * 重新加载 WebView 容器
     */
    open fun releaseContainer() {
        // Releasing here reloads the WebView rather than destroying it; a null container does
        // nothing.
        container?.reloadWebView()
    }

    /**
     * 交给 Activity 处理返回键
     */
    open fun handleBackPress() {
        // Hands the back press to the wrapped activity unchanged.
        activity.onBackPressed()
    }

    /**
     * 结束当前页面
     */
    open fun finishActivity() {
        activity.finish()
    }
}
