/*
 * Shows the first agreement prompt, with a title, a list of permission descriptions read from the
 * asset permission.json, and a line containing two clickable agreement links. Confirm closes the
 * dialog, records agreement through PrivacyAgreement.setAgreed(true) and calls agreedListener.
 * Cancel closes the dialog and opens AgreementConfirmDialog, whose listener forwards to the same
 * agreedListener, so either path leads to the same continuation after agreement is recorded. All
 * the text is bound once in init, and Builder wraps construction, setListener and the main-thread
 * show.
 */
package app.startup

import android.app.Activity
import android.graphics.Color
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.blankj.utilcode.util.AppUtils
import com.ixmeto.library.entity.PermissionData
import com.xsyxsc.hotStore.android.R
import com.ixmeto.library.activity.WebViewActivity
import app.common.MainThreadRunner
import app.common.ToastHelper
import app.webinit.AppInitializer
import crash.PrivacyAgreement
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import java.io.InputStream

/**
 * Agreement prompt shown before the privacy agreement is recorded; confirming records it,
 * cancelling hands over to AgreementConfirmDialog with the same listener.
 */
class AgreementDialog(val activity: Activity) {

    /**
     * Property initializers run in declaration order before init, so the view exists before the
     * findViewById fields below and the dialog exists before init configures it.
     */
    private val view: View =
        LayoutInflater.from(activity).inflate(R.layout.layout_xs_agreement_dialog, null, false)
    protected val dialog: AlertDialog =
        AlertDialog.Builder(activity, com.ixmeto.offlinemodule.R.style.Theme_AppCompat_Dialog)
            .create()
    private var agreedListener: (() -> Unit)? = null
    private val titleView: AppCompatTextView = view.findViewById(R.id.dialog_agreement_title)
    private val contentView: AppCompatTextView = view.findViewById(R.id.dialog_agreement_content)
    private val cancelBtn: AppCompatTextView = view.findViewById(R.id.dialog_agreement_cancel)
    private val confirmBtn: AppCompatTextView = view.findViewById(R.id.dialog_agreement_confirm)
    private val detailView: AppCompatTextView = view.findViewById(R.id.dialog_agreement_detail)

    init {
        dialog.setCancelable(false)
        dialog.setView(view)
        dialog.setCanceledOnTouchOutside(false)
        cancelBtn.setOnClickListener {
            dialog.dismiss()
            // The second dialog is created only when cancel is tapped. Its lambda reads
            // agreedListener when it fires, so it uses whatever listener is set at that time.
            AgreementConfirmDialog.Builder(activity)
                .setListener {
                    agreedListener?.invoke()
                }.show()
        }
        confirmBtn.setOnClickListener {
            dialog.dismiss()
            PrivacyAgreement.setAgreed(true)
            agreedListener?.invoke()
        }
        bindTitle()
        bindContent()
        bindLinkContentAction()
    }

    fun bindLinkContentAction() {
        var serviceName = "《${AppUtils.getAppName()}用户服务协议》"
        var privacyName = "《${AppUtils.getAppName()}隐私政策》"
        // For an app named "AB", the prefix "点击同意即表示已阅读并接受" is 13 characters, so the service link
        // spans 13 to 23, "和" sits at 23, and the privacy link spans 24 to 32.
        val text = "点击同意即表示已阅读并接受${serviceName}和${privacyName}"
        val serviceStart: Int = text.indexOf(serviceName)
        val serviceEnd: Int = text.indexOf(serviceName) + serviceName.length
        val privacyStart: Int = text.indexOf(privacyName)
        val privacyEnd: Int = text.indexOf(privacyName) + privacyName.length
        val spannableStringBuilder = SpannableStringBuilder()
        spannableStringBuilder.append(text)
        spannableStringBuilder.setSpan(
            LinkSpan {
                val url =
                    PrivacyAgreement.getMetaData(activity, "serviceAgreement")
                if (TextUtils.isEmpty(url)) {
                    ToastHelper.showToast(
                        activity, "获取serviceAgreement失败，请确认是否填写serviceAgreement"
                    )
                    // Leaves only this click lambda, so a missing URL produces just the toast.
                    return@LinkSpan
                }
                // newLauncher may return null; the safe call then skips launching.
                WebViewActivity.newLauncher(activity, url)?.launch()
            },
            serviceStart,
            serviceEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableStringBuilder.setSpan(
            LinkSpan {
                val url =
                    PrivacyAgreement.getMetaData(activity, "privacyAgreement")
                if (TextUtils.isEmpty(url)) {
                    ToastHelper.showToast(
                        activity, "获取privacyAgreement失败，请确认是否填写privacyAgreement"
                    )
                    return@LinkSpan
                }
                WebViewActivity.newLauncher(activity, url)?.launch()
            },
            privacyStart,
            privacyEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // LinkMovementMethod is required for the LinkSpan clicks to be delivered; the transparent
        // highlight hides the pressed-link background.
        detailView.movementMethod = LinkMovementMethod.getInstance()
        detailView.highlightColor = Color.TRANSPARENT
        detailView.text = spannableStringBuilder
    }

    private fun bindContent() {
        val appName: String = AppUtils.getAppName()
        val permissionList = loadPermissions()
        // Builds an HTML fragment with one bold, underlined, black line per permission, wrapped in
        // extra line breaks. For items "A" and "B" it yields "<br><br>…- <u>A</u>…<br>…-
        // <u>B</u>…<br>". This fragment is the second format argument of agreement_content, after
        // the app name.
        var content = "<br>"
        for (item in permissionList) {
            content += "<br><font color=\"#000000\"><big><b>- <u>${item.desc}</u></b></big></font>"
        }
        content += "<br>"
        contentView.text = Html.fromHtml(
            activity.resources.getString(
                R.string.agreement_content,
                appName, content
            )
        )
    }

    /**
     * Reads the whole asset into a buffer sized by available() with a single read, then decodes it
     * as UTF-8. The text must be a top-level JSON array, and Gson converts each element separately
     * into PermissionData.
     */
    private fun loadPermissions(): List<PermissionData> {
        var json = ""
        var stream: InputStream? = null
        try {
            stream = AppInitializer.getApplication().assets.open("permission.json")
            val size: Int = stream.available()
            val buffer = ByteArray(size)
            stream.read(buffer)
            json = String(buffer, Charsets.UTF_8)
        } catch (e: IOException) {
            // On IOException the stack trace is printed and json keeps its empty initial value.
            e.printStackTrace()
        } finally {
            // The stream is closed in finally whether or not reading succeeded; it stays null if
            // open() itself failed.
            stream?.close()
        }
        val jsonArray = JsonParser.parseString(json).asJsonArray
        val gson = Gson()
        val permissionList = ArrayList<PermissionData>()
        for (jsonElement in jsonArray) {
            val permission = gson.fromJson(
                jsonElement,
                PermissionData::class.java
            )
            permissionList.add(permission)
        }
        return permissionList
    }

    private inner class LinkSpan(
        private val listener: () -> Unit
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            listener.invoke()
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = Color.parseColor("#FF1952FF")
            ds.isUnderlineText = false
        }

    }

    private fun bindTitle() {
        val appName: String = AppUtils.getAppName()
        // The title resource is formatted with the app name and then parsed as HTML, so the
        // resource can contain markup.
        titleView.text = Html.fromHtml(
            activity.getResources().getString(
                R.string.agreement_title,
                appName
            )
        )
    }

    /**
     * Replaces any previously set listener; both buttons read it at click time.
     */
    fun setListener(listener: () -> Unit) {
        agreedListener = listener
    }

    protected fun show() {
        // isShowing is checked on the caller's thread, while show() and the transparent window
        // background are applied on the main thread.
        if (dialog.isShowing) return
        MainThreadRunner.runOnMain {
            dialog.show()
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    class Builder(context: Activity) {

        /**
         * The dialog and all its bound text are created when the Builder is constructed.
         */
        internal var agreement: AgreementDialog = AgreementDialog(context)

        fun setListener(listener: () -> Unit): Builder {
            agreement.setListener(listener)
            return this
        }

        fun show() {
            agreement.show()
        }

    }
}
