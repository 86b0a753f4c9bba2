/*
 * A common base for activities that fixes the order in which a screen starts and logs how long
 * each stage takes. onCreate applies the orientation, the open animation and any configured
 * brightness before the platform onCreate, then sets up the status bar with ImmersionBar, sets the
 * view and calls the subclass hooks. finish plays the matching close animation. startTime is taken
 * when the object is built, so the first and last log lines include the time before onCreate runs.
 */
package app.base

import android.os.Bundle
import android.view.View
import app.common.Logger2 as Logger
import app.webinit.TransitionAnim
import appconfig.AppConfig
import com.gyf.immersionbar.ImmersionBar
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    /**
     * getPageName returns this value unless a subclass overrides getPageName.
     */
    private val pageName:String=""

    // 对象创建时间，用于统计 onCreate 的总耗时
    private var startTime: Long = System.currentTimeMillis()

    /**
     * onCreate calls these four hooks once each, in the order getLayoutView, initData, initView,
     * initListener, so initData runs before any view set-up in initView.
     */
    abstract fun getLayoutView(): View
    abstract fun initView()
    abstract fun initData()
    abstract fun initListener()

    open fun getPageName():String{
        return pageName
    }

    open fun useFixedStatusBarColor():Boolean{
        return true
    }

    /**
     * Returning null leaves requestedOrientation untouched; any other value is applied before
     * super.onCreate.
     */
    open fun getOrientation(): Int? {
        return null
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so the close animation replaces the default exit transition.
        overridePendingTransition(TransitionAnim.closeEnterAnim, TransitionAnim.closeExitAnim)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        getOrientation()?.let { requestedOrientation = it }
        overridePendingTransition(TransitionAnim.openEnterAnim, TransitionAnim.openExitAnim)
        // -1F skips the write, so the window keeps its default brightness; any other value is
        // copied into the window attributes.
        if(AppConfig.screenBrightness != -1F){
            val layoutParams = window.attributes
            layoutParams.screenBrightness = AppConfig.screenBrightness
            window.attributes = layoutParams
        }
        // Measures from object construction to here, not from the start of onCreate.
        Logger.debug("${Logger.getClassName(this)} onCreate Start Cast:${System.currentTimeMillis()-startTime}")
        var cast=System.currentTimeMillis()
        super.onCreate(savedInstanceState)
        Logger.debug("${Logger.getClassName(this)} onCreate Super Cast:${System.currentTimeMillis()-cast}")

        cast=System.currentTimeMillis()
        // Both branches turn on fitsSystemWindows and dark status-bar icons; only the false branch
        // uses AppConfig.toolbarColor and also enables autoDarkModeEnable.
        if(useFixedStatusBarColor()){
            ImmersionBar.with(this,false).apply {
                statusBarColor(getStatusBarColor())
                fitsSystemWindows(true)
                statusBarDarkFont(true)
                init()
            }
        }else{
            ImmersionBar.with(this,false).apply {
                statusBarColor(AppConfig.toolbarColor)
                fitsSystemWindows(true)
                statusBarDarkFont(true)
                autoDarkModeEnable(true)
                init()
            }
        }
        Logger.debug("${Logger.getClassName(this)} onCreate ConfigStatusBar Cast:${System.currentTimeMillis()-cast}")

        cast=System.currentTimeMillis()
        // The content view is set before the init hooks so that they can find its views.
        setContentView(getLayoutView())
        Logger.debug("${Logger.getClassName(this)} onCreate setContentView Cast:${System.currentTimeMillis()-cast}")

        cast=System.currentTimeMillis()
        initData()
        Logger.debug("${Logger.getClassName(this)} onCreate InitData Cast:${System.currentTimeMillis()-cast}")

        cast=System.currentTimeMillis()
        initView()
        Logger.debug("${Logger.getClassName(this)} onCreate InitView Cast:${System.currentTimeMillis()-cast}")

        cast=System.currentTimeMillis()
        initListener()
        Logger.debug("${Logger.getClassName(this)} onCreate InitListener Cast:${System.currentTimeMillis()-cast}")


        Logger.debug("${Logger.getClassName(this)} onCreate End Cast:${System.currentTimeMillis()-startTime}")
    }

    open fun onPostSetup() {}

    /**
     * Returns a color resource id, not a color value; statusBarColor receives it as a resource.
     */
    fun getStatusBarColor(): Int {
        return android.R.color.white
    }

    open fun onReleaseResources() {}
}
