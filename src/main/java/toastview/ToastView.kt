/*
 * Draws a toast as a full-window overlay added to the activity's decor view, with a translucent
 * rounded black box holding a spinner, a coloured sign and the message. setup or setStyle choose
 * which mark shows, setText fills the message, show places the box and attaches the overlay, and
 * dismiss detaches it. Call show only once between dismisses, because adding a view that already
 * has a parent throws.
 */
package toastview

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import jsapi.loading.ToastStyle

/**
 * A toast drawn over the activity's window: a dark rounded box with a mark (a spinner for
 * loading, a sign for a style) above its text.
 */
class ToastView(private val activity: Activity) : FrameLayout(activity) {

    /**
     * Converts dp to pixels. For example, 16 dp of padding at density 2 becomes 32 px.
     */
    private val density = resources.displayMetrics.density
    private val box = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val padding = (16 * density).toInt()
        setPadding(padding, padding, padding, padding)
        background = GradientDrawable().apply {
            // An alpha of 0xCC is 204 out of 255, about 80% opaque black.
            setColor(Color.argb(0xCC, 0, 0, 0))
            cornerRadius = 8 * density
        }
    }
    private val spinner = ProgressBar(activity).apply { visibility = View.GONE }
    private val mark = TextView(activity).apply {
        setTextColor(Color.WHITE)
        textSize = 24f
        gravity = Gravity.CENTER
        visibility = View.GONE
    }
    private val text = TextView(activity).apply {
        setTextColor(Color.WHITE)
        textSize = 14f
        gravity = Gravity.CENTER
    }

    init {
        box.addView(spinner)
        box.addView(mark)
        box.addView(text)
        // The box stays centred until show replaces its gravity and margins.
        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** Makes this a loading toast. */
    fun setup() {
        spinner.visibility = View.VISIBLE
        mark.visibility = View.GONE
    }

    fun setStyle(style: Int) {
        spinner.visibility = View.GONE
        mark.visibility = View.VISIBLE
        // Any style number not listed, INFO included, falls back to the blue "i".
        when (style) {
            ToastStyle.WARNING -> mark.apply { text = "!"; setTextColor(Color.rgb(0xFF, 0xC1, 0x07)) }
            ToastStyle.ERROR -> mark.apply { text = "×"; setTextColor(Color.rgb(0xF4, 0x43, 0x36)) }
            ToastStyle.SUCCESS -> mark.apply { text = "✓"; setTextColor(Color.rgb(0x4C, 0xAF, 0x50)) }
            else -> mark.apply { text = "i"; setTextColor(Color.rgb(0x21, 0x96, 0xF3)) }
        }
    }

    fun setText(content: String) {
        text.text = content
    }

    /** A focusable toast also takes the touches meant for the page behind it. */
    override fun setFocusable(focusable: Boolean) {
        super.setFocusable(focusable)
        isClickable = focusable
    }

    fun setHidden(hidden: Boolean) {
        visibility = if (hidden) View.GONE else View.VISIBLE
    }

    fun show(position: ToastPosition = ToastPosition.CENTER) {
        // 64 dp above and below keeps a top or bottom toast away from the window edges. With
        // CENTER the equal margins balance out.
        val margin = (64 * density).toInt()
        (box.layoutParams as LayoutParams).apply {
            gravity = when (position) {
                ToastPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                ToastPosition.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                ToastPosition.CENTER -> Gravity.CENTER
            }
            setMargins(0, margin, 0, margin)
        }
        (activity.window.decorView as ViewGroup).addView(
            this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    /**
     * Detaches the overlay from whatever parent holds it, and does nothing when it is not
     * attached.
     */
    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }
}
