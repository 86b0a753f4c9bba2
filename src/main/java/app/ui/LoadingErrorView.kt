/*
 * A white overlay with two modes. Loading mode shows an animation, a percentage and a hint; error
 * mode shows an icon, a message and an optional retry button. Every public method posts its change
 * to the view's queue, so calls take effect later on the UI thread in call order. loadingActive is
 * set true only by showProgress and cleared by showError and hide. The view starts hidden.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.common.Logger2
import app.webinit.R
import com.ixmeto.library.view.TinyAppLoading

class LoadingErrorView(context: Context) : RelativeLayout(context) {

    private lateinit var loadingView: TinyAppLoading
    private lateinit var tvProgress: TextView
    private lateinit var tvDesc: TextView
    private lateinit var ivError: ImageView
    private lateinit var tvError: TextView
    private lateinit var btRetry: Button

    var loadingActive = false

    init {
        initView()
    }

    /**
     * The retry button is shown only when a listener is passed. With null it is hidden, so the
     * error offers no retry.
     */
    fun showError(msg: String, listener: View.OnClickListener? = null) {
        this.post {
            loadingActive = false
            visibility = VISIBLE

            loadingView.visibility = GONE
            tvProgress.visibility = GONE
            tvDesc.visibility = GONE

            btRetry.visibility = VISIBLE
            ivError.visibility = VISIBLE
            tvError.visibility = VISIBLE

            tvError.text = msg
            if (listener != null) {
                btRetry.visibility = VISIBLE
                btRetry.setOnClickListener(listener)
            } else {
                btRetry.visibility = GONE
            }
        }
    }

    fun showProgress(progress: Int, hint: String) {
        this.post {

            // Makes the overlay fill its parent once it has layout params. Before it is attached
            // there are none, and the size is left alone.
            var lp = this.layoutParams
            if (lp != null) {
                lp.width = LayoutParams.MATCH_PARENT
                lp.height = LayoutParams.MATCH_PARENT
            }

            loadingActive = true
            tvProgress.text = "$progress%"
            tvDesc.text = hint

            visibility = VISIBLE

            loadingView.visibility = VISIBLE
            // At 0 the percentage keeps its space but is not drawn, so the layout does not shift
            // when progress begins.
            tvProgress.visibility = if (progress == 0) INVISIBLE else VISIBLE
            tvDesc.visibility = VISIBLE

            btRetry.visibility = GONE
            ivError.visibility = GONE
            tvError.visibility = GONE
        }
    }

    /**
     * A new page starts with the overlay cleared.
     */
    fun prepare() = hide()

    fun hide() {
        this.post {
            loadingActive = false
            visibility = GONE
        }
    }

    private fun initView() {
        Logger2.debug("${Logger2.getClassName(this)} initView")
        // Fixed id lets a parent find this view by R.id.loading_error_view.
        id = R.id.loading_error_view
        inflate(context, R.layout.loading_error_view, this)
        setBackgroundColor(Color.WHITE)
        // performClick returns true, so the overlay consumes every touch and views beneath it get
        // none while it is visible.
        setOnTouchListener { _, _ -> performClick() }

        visibility = GONE

        loadingView = findViewById(R.id.loading_error_animation)
        tvProgress = findViewById(R.id.loading_error_progress)
        tvDesc = findViewById(R.id.loading_error_desc)
        ivError = findViewById(R.id.loading_error_icon)
        tvError = findViewById(R.id.loading_error_message)
        btRetry = findViewById(R.id.loading_error_retry)
        Logger2.debug("${Logger2.getClassName(this)} initView End")
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

}
