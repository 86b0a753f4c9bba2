/*
 * Builds an AlertDialog around an inflated input layout with a title, optional content text, an
 * edit field, a progress bar and cancel and confirm buttons. The nested Builder creates one
 * InputDialog as soon as it is constructed. It keeps the title, content and touch-outside
 * cancelability until create or show applies them, and it passes listeners and default text
 * straight to the dialog. Show, dismiss and showProgress post their view changes through
 * MainThreadRunner, but the isShowing checks run on the caller's thread.
 */
package app.ui

import android.app.Activity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import app.common.MainThreadRunner
import app.webinit.R

class InputDialog(val activity:Activity) {
    private var titleView: AppCompatTextView
    private var contentView: AppCompatTextView
    private var cancelButton: AppCompatTextView
    private var confirmButton: AppCompatTextView
    private var editText: AppCompatEditText
    private var progressBar: ProgressBar
    private var dialog: AlertDialog

    init {
        // Inflated with a null parent, so the dialog set up below is what gives the view its
        // window.
        val dialogView: View = LayoutInflater.from(activity).inflate(R.layout.input_dialog, null, false)
        titleView = dialogView.findViewById(R.id.dialog_title)
        contentView = dialogView.findViewById(R.id.dialog_content)
        cancelButton = dialogView.findViewById(R.id.dialog_cancel)
        cancelButton.text = "取消"
        confirmButton = dialogView.findViewById(R.id.dialog_confirm)
        confirmButton.text = "确定"
        editText = dialogView.findViewById(R.id.dialog_edit)
        editText.hint = "请输入"
        progressBar = dialogView.findViewById(R.id.dialog_progress)
        dialog =
            AlertDialog.Builder(activity, R.style.dialog_style).create()
        // Back press cannot cancel the dialog. The Builder only changes whether a touch outside it
        // cancels it.
        dialog.setCancelable(false)
        dialog.setView(dialogView)
        // This default handler closes the dialog. setCancelListener replaces it, so a custom
        // cancel handler must call dismiss itself.
        cancelButton.setOnClickListener {
            dismiss()
        }
    }

    private fun setTouchOutsideCancelable(cancelable: Boolean) {
        dialog.setCanceledOnTouchOutside(cancelable)
    }


    fun dismiss() {
        // If the dialog is not showing, nothing is posted to the main thread.
        if (dialog.isShowing) {
            MainThreadRunner.runOnMain { dialog.dismiss() }
        }
    }

    fun showProgress() {
        MainThreadRunner.runOnMain { progressBar.setVisibility(View.VISIBLE) }
    }

    /**
     * Surrounding whitespace is trimmed, so an input of only spaces comes back empty.
     */
    fun getInputText(): String {
        return editText.text.toString().trim()
    }

    private fun setContent(content: String) {
        // Empty content hides the view. Because the Builder's content defaults to an empty string,
        // the view stays hidden unless setContent is called.
        if (TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE)
        } else {
            contentView.setVisibility(View.VISIBLE)
            contentView.text = content
        }
    }

    private fun setCancelListener(listener: (InputDialog) -> Unit) {
        cancelButton.setOnClickListener { listener(this@InputDialog) }
    }

    private fun setConfirmListener(listener: (InputDialog) -> Unit) {
        confirmButton.setOnClickListener { listener(this@InputDialog) }
    }

    private fun setTitle(title: String) {
        titleView.text = title
    }

    fun show() {
        if (!dialog.isShowing) {
            MainThreadRunner.runOnMain {
                dialog.show()
                val window = dialog.window
                if (window != null) {
                    // Clears the window's default background so only the inflated layout's own
                    // drawing shows.
                    window.setBackgroundDrawableResource(android.R.color.transparent)
                }
            }
        }
    }

    class Builder(context: Activity) {
        /**
         * Because the dialog already exists, setDefaultText, showProgress and the listener setters
         * change it at once rather than waiting for create.
         */
        private var dialog: InputDialog = InputDialog(context)
        private var title: String = ""
        private var content: String = ""
        /**
         * Defaults to true, so a touch outside dismisses the dialog unless setCancelable(false) is
         * called.
         */
        private var cancelable: Boolean = true

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun showProgress(): Builder {
            dialog.showProgress()
            return this
        }

        fun setContent(content: String): Builder {
            this.content = content
            return this
        }

        fun setDefaultText(text: String): Builder {
            dialog.editText.setText(text)
            return this
        }

        /**
         * Does the same as setCancelListener and also returns the Builder for chaining.
         */
        fun setOnCancel(listener: (InputDialog) -> Unit) = setCancelListener(listener)

        fun setOnConfirm(listener: (InputDialog) -> Unit) = setConfirmListener(listener)

        /**
         * Applies the title, content and cancelability, and hands back the dialog to show.
         */
        fun create(): InputDialog {
            dialog.setTitle(title)
            dialog.setContent(content)
            dialog.setTouchOutsideCancelable(cancelable)
            return dialog
        }

        fun setCancelListener(listener: (InputDialog) -> Unit): Builder {
            dialog.setCancelListener(listener)
            return this
        }

        fun setConfirmListener(listener: (InputDialog) -> Unit): Builder {
            dialog.setConfirmListener(listener)
            return this
        }

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        /**
         * Applies the same settings as create and then shows the dialog, so calling create first
         * is not needed.
         */
        fun show() {
            dialog.setTitle(title)
            dialog.setContent(content)
            dialog.setTouchOutsideCancelable(cancelable)
            dialog.show()
        }
    }
}
