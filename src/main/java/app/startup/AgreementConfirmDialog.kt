/*
 * Shows a second, non-cancelable agreement dialog whose cancel button closes the dialog and exits
 * the app. Its confirm button closes the dialog, records agreement through
 * PrivacyAgreement.setAgreed(true) and then runs the stored onAgreed callback. The body text names
 * the service and privacy agreements, and setupContentText turns each name into a clickable span
 * that reads a URL from meta-data when tapped and opens it through WebViewActivity. Builder
 * creates the dialog, stores the callback through setListener and calls showDialog, which posts
 * the actual display to MainThreadRunner. If setListener is never called, confirming still records
 * agreement but nothing continues afterwards.
 */
package app.startup

import android.app.Activity
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.Window

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView

import com.blankj.utilcode.util.AppUtils
import com.xsyxsc.hotStore.android.R
import com.ixmeto.library.activity.WebViewActivity

import app.common.MainThreadRunner
import app.common.ToastHelper

import crash.PrivacyAgreement

import launcher.WebData

import task.LoadTask

/**
 * Startup 阶段的隐私/用户协议确认弹窗。
 *
 * <p>弹窗只负责启动前的合规确认入口；用户同意后设置隐私协议状态并回调后续 SDK 初始化流程。</p>
 */
class AgreementConfirmDialog
/**
 * 创建协议确认弹窗结构。
 *
 * @param context 用于启动网页和读取 meta-data 的 Activity。
 */
constructor(context: Activity) {
    /**
     * 承载当前弹窗的 Activity。
     */
    private val activity: Activity
    /**
     * 协议确认弹窗。
     */
    private val dialog: AlertDialog
    /**
     * 展示隐私摘要和协议入口的正文。
     */
    private val tvContent: AppCompatTextView
    /**
     * 用户拒绝协议时显示的取消按钮。
     */
    private val tvCancel: AppCompatTextView
    /**
     * 用户同意隐私协议后回调的监听器。
     */
    private var onAgreed: (() -> Unit)? = null
    /**
     * 同意按钮。
     */
    private var tvConfirm: AppCompatTextView


    init {
        // 弹窗用于启动阶段隐私确认，用户不同意时退出应用，不能让其继续访问 X5/SDK。
        activity = context
        // Inflated with no parent and attachToRoot false, because dialog.setView below supplies
        // the container.
        val rootView: View = LayoutInflater.from(context)
            .inflate(R.layout.layout_xs_agreement_confirm_dialog, null, false)
        tvContent = rootView.findViewById(R.id.dialog_agreement_confirm_content)
        tvCancel = rootView.findViewById(R.id.dialog_agreement_confirm_cancel)
        tvConfirm = rootView.findViewById(R.id.dialog_agreement_confirm_confirm)
        dialog = AlertDialog.Builder(context, com.ixmeto.offlinemodule.R.style.Theme_AppCompat_Dialog)
            .create()
        // Together with setCanceledOnTouchOutside(false), this blocks both the back key and
        // outside taps, so the dialog can only be left through cancel or confirm.
        dialog.setCancelable(false)
        dialog.setView(rootView)
        dialog.setCanceledOnTouchOutside(false)
        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
                AppUtils.exitApp()
            }
        })
        tvConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Agreement is recorded before the callback runs, so a callback that re-checks
                // PrivacyAgreement (as SplashView.checkAndStart does) sees the new state.
                dialog.dismiss()
                PrivacyAgreement.setAgreed(true)
                if (onAgreed != null) {
                    onAgreed!!.invoke()
                }
            }
        })
        setupContentText()
    }

    /**
     * 设置协议正文并为服务协议、隐私协议添加点击跳转。
     */
    private fun setupContentText() {
        // 正文需要同时展示隐私保护摘要，并把服务协议和隐私协议两个关键词变成可点击链接。
        val appName: String = AppUtils.getAppName()
        // Both names are built from the app name so that indexOf can find them in contentStr; for
        // an app named "AB" this gives "《AB用户服务协议》" (10 chars) and "《AB隐私政策》" (8 chars).
        val serviceRemind: String = "《" + appName + "用户服务协议》"
        val privacyRemind: String = "《" + appName + "隐私政策》"
        val contentStr: String =
            appName + "需要您同意本隐私协议，如果不同意" + serviceRemind + "和" + privacyRemind +
                "，您将无法正常使用\n请您放心，我们将妥善保管您的个人隐私。"
        // With app name "AB" the text starts with "AB" plus 16 characters, so the service link
        // spans 18 to 28, "和" sits at 28, and the privacy link spans 29 to 37. Each end index is
        // the start plus the name's length.
        val serviceStartIndex: Int = contentStr.indexOf(serviceRemind)
        val serviceEndIndex: Int = contentStr.indexOf(serviceRemind) + serviceRemind.length
        val privacyStartIndex: Int = contentStr.indexOf(privacyRemind)
        val privacyEndIndex: Int = contentStr.indexOf(privacyRemind) + privacyRemind.length
        // The URL is read from meta-data at click time, not when the dialog is built; an empty
        // value shows a toast instead of opening anything.
        val openServiceAgreement: () -> Unit = {
            val serviceAgreement: String =
                PrivacyAgreement.getMetaData(activity, "serviceAgreement")
            if (TextUtils.isEmpty(serviceAgreement)) {
                ToastHelper.showToast(activity, "获取serviceAgreement失败，请确认是否填写serviceAgreement")
            } else {
                // openWeb can return null, in which case no load task is executed.
                val loadTask: LoadTask<WebData>? =
                    WebViewActivity.openWeb(activity, serviceAgreement)
                if (loadTask != null) {
                    loadTask.execute()
                }
            }
        }
        val openPrivacyAgreement: () -> Unit = {
            val privacyAgreement: String =
                PrivacyAgreement.getMetaData(activity, "privacyAgreement")
            if (TextUtils.isEmpty(privacyAgreement)) {
                ToastHelper.showToast(activity, "获取serviceAgreement失败，请确认是否填写privacyAgreement")
            } else {
                val loadTask: LoadTask<WebData>? =
                    WebViewActivity.openWeb(activity, privacyAgreement)
                if (loadTask != null) {
                    loadTask.execute()
                }
            }
        }
        val ssb: SpannableStringBuilder = SpannableStringBuilder()
        ssb.append(contentStr)
        // Exclusive-exclusive bounds mean the span covers exactly the bracketed name and does not
        // grow if text is inserted at its edges.
        ssb.setSpan(
            AgreementSpan(openServiceAgreement),
            serviceStartIndex,
            serviceEndIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ssb.setSpan(
            AgreementSpan(openPrivacyAgreement),
            privacyStartIndex,
            privacyEndIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod; the
        // transparent highlight removes the pressed-link background.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance())
        tvContent.setHighlightColor(Color.TRANSPARENT)
        tvContent.setText(ssb)
    }

    /**
     * 在主线程显示协议确认弹窗。
     */
    private fun showDialog() {
        // 协议弹窗属于 UI 操作，统一切到主线程显示，避免子线程创建 Dialog。
        if (!dialog.isShowing) {
            val showDialog: () -> Unit = {
                dialog.show()
                val window: Window? = dialog.getWindow()
                if (window != null) {
                    // The window background is replaced after show(), so only the inflated
                    // layout's own background is visible around the content.
                    window.setBackgroundDrawableResource(android.R.color.transparent)
                }
            }
            MainThreadRunner.runOnMain(showDialog)
        }
    }

    /**
     * AgreementConfirmDialog 的构建器，负责保存用户同意后的继续执行回调。
     */
    class Builder
    /**
     * 创建 AgreementConfirmDialog Builder。
     *
     * @param activity 弹窗使用的 Activity。
     */
        (activity: Activity) {
        /**
         * 协议确认弹窗的内部状态和交互实现。
         */
        private val agreementDialog: AgreementConfirmDialog

        init {
            // The dialog, and with it the inflated views and click listeners, is created as soon
            // as the Builder is constructed, not when show() is called.
            this.agreementDialog = AgreementConfirmDialog(activity)
        }

        /**
         * 设置用户同意协议后的继续执行回调。
         *
         * @param onAgreed 用户点击同意后触发的回调。
         * @return 当前 Builder，便于链式调用。
         */
        fun setListener(onAgreed: () -> Unit): Builder {
            // Builder is nested in the outer class, so it can write the private onAgreed field
            // directly; a later call replaces an earlier callback.
            agreementDialog.onAgreed = onAgreed
            return this
        }

        /**
         * 在主线程显示协议确认弹窗。
         */
        fun show() {
            agreementDialog.showDialog()
        }
    }

    /**
     * 协议正文中的点击片段，点击后执行对应协议页打开回调。
     */
    internal inner class AgreementSpan
    /**
     * 创建协议链接点击片段。
     *
     * @param listener 点击服务协议或隐私协议后的处理回调。
     */(private val listener: () -> Unit) : ClickableSpan() {
        override fun onClick(widget: View) {
            listener.invoke()
        }

        override fun updateDrawState(ds: TextPaint) {
            // Fixed opaque link color with no underline, applied to both agreement names.
            ds.setColor(Color.parseColor("#FF1952FF"))
            ds.setUnderlineText(false)
        }
    }
}
