/*
 * A dialog showing a loading percentage that is not dismissed by touches outside it.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import app.webinit.R

class LoadingDialog(context: Context) : Dialog(context) {

    private lateinit var mText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loading_dialog)
        mText = findViewById(R.id.loading_dialog_text)
        setCanceledOnTouchOutside(false)
    }

    /**
     * show, dismiss and setProgress all post to the main looper, so they can be called from any
     * thread. The work runs later, not before they return.
     */
    override fun show() {
        Handler(Looper.getMainLooper()).post {
            super.show()
        }
    }

    override fun dismiss() {
        Handler(Looper.getMainLooper()).post {
            super.dismiss()
        }
    }

    fun setProgress(progress: Int) {
        Handler(Looper.getMainLooper()).post {
            // Progress 40, for example, ends the label with 40%.
            mText.text = "加载中: $progress%"
        }
    }

}
