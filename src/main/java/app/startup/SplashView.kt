/*
 * Runs the splash view placed over an Activity's content. checkAndStart applies a background color
 * from meta-data, then either shows AgreementDialog and returns, or initializes Bugly and
 * AppInitializer, starts the exit countdown and calls onSplashDone. The agreement listener re-runs
 * checkAndStart, so the startup steps run on that second pass. When the countdown finishes,
 * playExitAnimation animates the view and removes it from its parent, unless the developer
 * password dialog has set dialogShowing. Taps on the rlEnv area shorten the countdown, and the
 * third tap opens that dialog, which pauses the countdown until cancel, a wrong password, or a
 * matching password followed by a relaunch.
 */
package app.startup

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.os.Build
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.EncryptUtils
import com.tencent.bugly.crashreport.CrashReport
import com.xsyxsc.hotStore.android.R

import app.common.ToastHelper

import app.ui.InputDialog

import appconfig.AppConfig

import crash.CrashHandler
import crash.PrivacyAgreement

import app.webinit.AppInitializer

import org.json.JSONException
import org.json.JSONObject

/**
 * 启动/Splash 界面。
 *
 * <p>闪屏界面负责启动前的开发者调试入口、隐私协议确认、崩溃 SDK、X5 WebView 初始化，并在倒计时结束后播放退出动画并移除自身。</p>
 */
@SuppressLint("ViewConstructor")
class SplashView constructor(context: Activity, initListener: () -> Unit) :
    RelativeLayout(context) {
    /**
     * 承载当前闪屏界面的 Activity。
     */
    private val activity: Activity
    /**
     * Splash 初始化完成时触发的回调，通常用于进入后续启动流程。
     */
    private val onSplashDone: () -> Unit
    /**
     * 为 true 时表示启动开发者密码弹窗，需要暂停自动退出倒计时。
     */
    private var dialogShowing: Boolean = false
    /**
     * 自动退场剩余秒数。
     */
    private var secondsLeft: Int = 3
    /**
     * Splash 自动退场倒计时。
     */
    private var countDownTimer: CountDownTimer? = null

    init {
        // 初始化 Splash UI、启动 SDK，并绑定环境点击入口。
        this.activity = context
        this.onSplashDone = initListener
        // Passing this as root attaches the layout's children directly to this RelativeLayout.
        RelativeLayout.inflate(context, R.layout.layout_splash, this)
        checkAndStart()
        bindEnvClickListener()
    }


    /**
     * 播放 Splash 退出动画。
     */
    private fun playExitAnimation() {
        // 开发者弹窗显示时停止自动退出，避免弹窗遮挡过程中关闭闪屏。
        if (dialogShowing) {
            // The timer is not restarted here; the password dialog's cancel and wrong-password
            // paths restart it with one second.
            return
        }
        cancelCountdown()
        val animation: Animation = AnimationUtils.loadAnimation(activity, R.anim.anim_splash)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            // Removing itself from its parent ends the splash; the null and type checks cover a
            // view that is already detached.
            override fun onAnimationEnd(animation: Animation) {
                // 动画结束后把 Splash 从父布局中移除。
                if (parent != null && parent is ViewGroup) {
                    (parent as ViewGroup).removeView(this@SplashView)
                }
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        startAnimation(animation)
    }

    /**
     * 初始化 Bugly 崩溃 SDK。
     */
    private fun initCrashSdk(context: Application) {
        // 隐私确认通过后才初始化 Bugly，并设置设备 ID 与机型。
        // 优先读取 meta-data 中的 buglyId，未配置时使用默认 App ID。
        var appId: String = PrivacyAgreement.getMetaData(context, "buglyId")
        // An empty or missing buglyId meta-data value falls back to the fixed app ID string.
        if (TextUtils.isEmpty(appId)) {
            appId = "YOUR_BUGLY_APP_ID"
        }
        val strategy = CrashReport.UserStrategy(context)
        val deviceId = AppConfig.getDeviceId()
        // Brand and model are joined without a separator, for example "Acme" and "X1" become
        // "AcmeX1"; the empty checks keep blank values out of the strategy.
        val deviceModel = Build.BRAND + Build.MODEL
        if (!TextUtils.isEmpty(deviceId)) {
            strategy.setDeviceID(deviceId)
        }
        if (!TextUtils.isEmpty(deviceModel)) {
            strategy.setDeviceModel(deviceModel)
        }
        CrashReport.initCrashReport(context, appId, true, strategy)
        // Exceptions that CrashHandler catches are forwarded to Bugly as caught exceptions
        // through BuglyCrashListener.
        CrashHandler.getInstance().setCrashListener(BuglyCrashListener())
        val jsonObject = JSONObject()
        try {
            jsonObject.put("message", "成功")
            jsonObject.put("appId", "YOUR_BUGLY_APP_ID")
            jsonObject.put("isSuccess", true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * 检查隐私同意状态并在满足条件后启动 X5 与流程回调。
     */
    private fun checkAndStart() {
        // 隐私弹窗需要用户明确同意后才初始化 X5/崩溃 SDK；同意后重新执行本流程。
        val backGroundColor: String = PrivacyAgreement.getMetaData(activity, "backgroundColor")
        var intbackGroundColor:Int
        // An empty value means white; any non-empty value goes to Color.parseColor, which throws
        // IllegalArgumentException for a string it cannot parse.
        if (backGroundColor.isEmpty()){
            intbackGroundColor = Color.parseColor("#FFFFFF")
        }else{
            intbackGroundColor = Color.parseColor(backGroundColor)
        }
        setBackgroundColor(intbackGroundColor)
        val privacyAgreement: String = PrivacyAgreement.getMetaData(activity, "privacyAgreement")
        val serviceAgreement: String = PrivacyAgreement.getMetaData(activity, "serviceAgreement")
        // The agreement dialog appears only when agreement is not yet recorded and both agreement
        // URLs are configured. If either URL is empty, startup goes straight to SDK
        // initialization.
        if (!PrivacyAgreement.isAgreed && !TextUtils.isEmpty(privacyAgreement) && !TextUtils.isEmpty(
                serviceAgreement
            )
        ) {
            // Both agreement dialogs call PrivacyAgreement.setAgreed(true) before invoking this
            // listener, so the re-run passes the check above and continues to initialization.
            val onAgreed: () -> Unit = {
                checkAndStart()
            }
            AgreementDialog.Builder(activity)
                .setListener(onAgreed)
                .show()
            return
        }
        // 用户同意后才初始化崩溃与 X5 SDK，保持启动期合规边界。
        val application: Application = activity.getApplication()
        initCrashSdk(application)
        initX5Sdk(application)
        // When isAgreedCache is already true, the countdown is one second instead of the default
        // three. It is set to true right after, so later runs of this check take the short path.
        if (PrivacyAgreement.isAgreedCache) {
            secondsLeft = 1
        }
        PrivacyAgreement.isAgreedCache = true
        // The countdown starts before onSplashDone runs, so the exit timer is running while the
        // follow-up startup work proceeds.
        startCountdown()
        onSplashDone.invoke()
    }

    /**
     * 绑定环境点击入口，连续点击 3 次打开开发者密码弹窗。
     */
    private fun bindEnvClickListener() {
        // The counter lives in the click lambda's closure and counts every tap with no time
        // window. Each tap also resets the countdown to one second, so the third tap must arrive
        // before that second expires, or the view animates away first.
        var envClickCount = 0
        findViewById<RelativeLayout>(R.id.rlEnv).setOnClickListener {
            // 连续点击 3 次 Splash 环境区域进入调试开关弹窗。
            secondsLeft = 1
            startCountdown()
            envClickCount++
            if (envClickCount >= 3) {
                envClickCount = 0
                showDevPasswordDialog()
            }
        }
    }

    /**
     * 初始化腾讯 X5 WebView。
     */
    private fun initX5Sdk(application: Application) {
        // disableX5 配置目前只被读取，不影响初始化参数。
        val disableX5: String? = PrivacyAgreement.getMetaData(application, "disableX5")
        TextUtils.isEmpty(disableX5)
        AppInitializer.init(useSystemWebView = false)
    }

    /**
     * 显示内部或开发环境密码弹窗。
     */
    private fun showDevPasswordDialog() {
        // 开发者密码弹窗需要停止自动退出倒计时，并支持内部或开发侧开启调试模式。
        dialogShowing = true
        cancelCountdown()

        // Cancelling clears dialogShowing and restarts a one-second countdown, so the splash exits
        // shortly after.
        val onCancel: (InputDialog) -> Unit = { dialog ->
            dialogShowing = false
            secondsLeft = 1
            startCountdown()
            dialog.dismiss()
        }
        // The SHA-256 hex of the typed text is compared with two fixed digests. The first match
        // calls setDebugEnabled(true, false) and the second calls setDebugEnabled(true, true), and
        // both then relaunch the app.
        val onConfirm: (InputDialog) -> Unit = { dialogInput ->
            if (TextUtils.equals(EncryptUtils.encryptSHA256ToString(dialogInput.getInputText()), "624E7A646370EDD440FF58FAE40AFCB285661D540C93152E5EECB5B003718835")) {
                dialogShowing = false
                AppInitializer.setDebugEnabled(true, false)
                ToastHelper.showToast(activity, "调试模式已打开")
                AppUtils.relaunchApp(true)
            } else if (TextUtils.equals(EncryptUtils.encryptSHA256ToString(dialogInput.getInputText()), "4C737020AF26A136097150D16F59A17D2FF38C561B78137D1C4CC296FDE5B1B4")) {
                dialogShowing = false
                AppInitializer.setDebugEnabled(true, true)
                ToastHelper.showToast(activity, "调试模式已打开")
                AppUtils.relaunchApp(true)
            } else {
                // A wrong password resumes a one-second countdown, just as cancel does.
                ToastHelper.showToast(activity, "密码输入错误")
                dialogShowing = false
                secondsLeft = 1
                startCountdown()
            }
            dialogInput.dismiss()
        }
        val dialog: InputDialog = InputDialog.Builder(activity)
            .setTitle("请输入开发人员密码")
            .setDefaultText("")
            .setCancelable(false)
            .setOnCancel(onCancel)
            .setOnConfirm(onConfirm)
            .create()
        dialog.show()
    }

    /**
     * 启动或重启自动退场倒计时。
     */
    private fun startCountdown() {
        cancelCountdown()
        // The total time is secondsLeft seconds with one-second ticks, and onTick stores the
        // remaining whole seconds back. Integer division truncates, so 2999 ms becomes 2, and a
        // later restart begins from that stored value.
        countDownTimer = object : CountDownTimer(secondsLeft * 1000L,1000L){
            override fun onTick(millisUntilFinished: Long) {
                secondsLeft = (millisUntilFinished/1000).toInt()
            }

            override fun onFinish() {
                playExitAnimation()
            }
        }.start()
    }

    /**
     * 取消 Splash 自动退场倒计时。
     */
    private fun cancelCountdown() {
        // Clearing the reference makes repeated cancels harmless, and startCountdown calls this
        // first so two timers never run together.
        countDownTimer?.cancel()
        countDownTimer = null
    }

    /**
     * 崩溃监听器，将捕获到的异常上报到 Bugly。
     */
    private class BuglyCrashListener : CrashHandler.CrashListener {
        override fun onCrash(thread: Thread?, e: Throwable?) {
            e?.printStackTrace()
            // Forwards the exception and thread reported by CrashHandler to Bugly as a caught
            // exception, after printing its stack trace.
            CrashReport.postCatchedException(e, thread)
        }
    }
}
