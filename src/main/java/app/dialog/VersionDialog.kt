/*
 * Wraps an AlertDialog around an inflated version layout that holds a content text, cancel and
 * confirm buttons and a progress bar, and is set up through the nested Builder. The Builder
 * creates the dialog as soon as it is constructed and passes the hidden-cancel and listener
 * settings straight through. It keeps the content text and the outside-touch flag until show(),
 * which applies them and then displays the dialog. Progress updates, enabled states, show and
 * dismiss are all wrapped in MainThreadRunner.runOnMain.
 */
package app.dialog

import android.app.Activity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import app.common.MainThreadRunner
import library.R

class VersionDialog(context:Activity) {
    private val dialog: AlertDialog
    private val contentView:AppCompatTextView
    private val cancelView:AppCompatTextView
    private val confirmView:AppCompatTextView
    private val progressBar: ProgressBar

    init {
        // Inflated with a null root, so the layout is attached only when the dialog takes it
        // through setView.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_version, null, false)
        contentView = view.findViewById(R.id.dialog_version_content)
        cancelView= view.findViewById(R.id.dialog_version_cancel)
        confirmView = view.findViewById(R.id.dialog_version_confirm)
        progressBar = view.findViewById(R.id.dialog_version_progress)

        // The dialog starts as non-cancelable; Builder.show later changes only the outside-touch
        // setting, using its stored flag.
        dialog = AlertDialog.Builder(context, R.style.VersionDialog).create()
        dialog.setCancelable(false)
        dialog.setView(view)
        // By default the cancel button only dismisses the dialog. setCancelListener replaces this
        // handler, so a custom cancel listener must call dismissDialog itself if the dialog should
        // close.
        cancelView.setOnClickListener{
            dismissDialog()
        }
    }
    private fun setDismissListener(listener: (d: VersionDialog) -> Unit){
        // The listener receives this VersionDialog, not the DialogInterface passed in as di.
        dialog.setOnDismissListener { di ->
            listener.invoke(this)
        }
    }
    // 进度为 0 或 100 时隐藏进度条
    fun updateProgress(progress:Int) = MainThreadRunner.runOnMain{
        // The value is stored before the visibility check. For example, 50 sets the bar to 50 and
        // shows it, while 100 sets 100 and then hides it.
        progressBar.progress = progress
        if (progress == 100 || progress == 0){
            progressBar.visibility = View.GONE
        }else{
            progressBar.visibility = View.VISIBLE
        }

    }
    private fun show() {
        // Does nothing if the dialog is already visible. The transparent window background is
        // applied after dialog.show(), inside the same main-thread block.
        if (!dialog.isShowing){
            MainThreadRunner.runOnMain{
                dialog.show()
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            }
        }
    }
    private fun setCanceledOnTouchOutside(cancelable:Boolean) = dialog.setCanceledOnTouchOutside(cancelable)
    fun dismissDialog() {
        if (dialog.isShowing){
            MainThreadRunner.runOnMain {
                dialog.dismiss()
            }
        }
    }
    /**
     * Unlike the public setters, this is not wrapped in runOnMain; it is reached only through the
     * Builder.
     */
    private fun setCancelHidden(hidden:Boolean){
        if (hidden){
            cancelView.visibility = View.GONE
        }else{
            cancelView.visibility = View.VISIBLE
        }
    }
    fun setCancelEnabled(enabled:Boolean) = MainThreadRunner.runOnMain{
        cancelView.isEnabled = enabled
    }
    fun setConfirmEnabled(enabled: Boolean) = MainThreadRunner.runOnMain{
        confirmView.isEnabled = enabled
    }
    private fun setContent(content:String){
        // An empty string hides the view without clearing its old text. Because the Builder's
        // content defaults to "", the content view stays hidden unless setContent is called.
        if (TextUtils.isEmpty(content)){
            contentView.visibility = View.GONE
        }else{
            contentView.visibility = View.VISIBLE
            contentView.text = content
        }
    }
    private fun setCancelListener(listener: (d: VersionDialog) -> Unit){
        cancelView.setOnClickListener {
            listener.invoke(this)
        }
    }
    private fun setConfirmListener(listener: (d:VersionDialog) -> Unit){
        confirmView.setOnClickListener {
            listener.invoke(this)
        }
    }
    class Builder(context: Activity) {
        /**
         * The dialog and its views are built as soon as the Builder exists, so the context must
         * already be able to inflate layouts.
         */
        private var dialog:VersionDialog = VersionDialog(context)
        private var content = ""
        /**
         * This flag feeds only setCanceledOnTouchOutside in show().
         */
        private var cancelable = true
        fun setCancelable(cancelable:Boolean):Builder{
            this.cancelable = cancelable
            return this
        }
        fun setCancelHidden(hidden:Boolean):Builder{
            dialog.setCancelHidden(hidden)
            return this
        }
        fun setContent(content:String):Builder{
            this.content = content
            return this
        }
        fun setCancelListener(listener: VersionDialog.() -> Unit):Builder{
            dialog.setCancelListener(listener)
            return this
        }
        fun setConfirmListener(listener: VersionDialog.() -> Unit):Builder{
            dialog.setConfirmListener(listener)
            return this
        }
        fun setDismissListener(listener: (d: VersionDialog) -> Unit):Builder{
            dialog.setDismissListener(listener)
            return this
        }
        fun show(){
            // Content and the outside-touch flag are applied only here, so changing them after
            // show() has no effect until show() is called again.
            dialog.setContent(content)
            dialog.setCanceledOnTouchOutside(cancelable)
            dialog.show()
        }
    }
}
