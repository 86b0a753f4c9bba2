/*
 * Shows a title and description in a focusable, full-width popup near the top of the activity, and
 * darkens the content area while it is open. show does nothing when desc is empty. Each popup
 * removes its own dim layer when dismissed. dismiss closes only the latest popup and forgets it.
 */
package app.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import app.webinit.R

class TopTipsPopup(val activity: Activity, val title: String, val desc: String) {

    private var popup: PopupWindow? = null

    fun dismiss() {
        popup?.dismiss()
        popup = null
    }

    fun show() {
        if (desc.isEmpty()) {
            return
        }

        val layout = LayoutInflater.from(activity).inflate(R.layout.top_tips_popup, null)
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        layout.findViewById<TextView>(R.id.top_tips_title).text = title
        layout.findViewById<TextView>(R.id.top_tips_desc).text = desc

        val popup = PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        this.popup = popup

        val rect = Rect();
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        // rect.top is the top of the window's visible area, and the popup sits 20 pixels lower; a
        // top of 60 places it at y 80.
        val top = rect.top

        popup.contentView = layout
        popup.showAtLocation(layout, Gravity.TOP, 0, top + 20)

        val containerView = activity.window.decorView.findViewById<View>(android.R.id.content)

        val parentArr = IntArray(2)
        containerView.getLocationOnScreen(parentArr)
        val bounds = Rect(
            parentArr[0],
            parentArr[1],
            parentArr[0] + containerView.width,
            parentArr[1] + containerView.height
        )
        // dim the content behind the popup until it is dismissed
        val dimDrawable: Drawable = ColorDrawable(Color.BLACK)
        dimDrawable.bounds = bounds
        // Alpha 150 out of 255 leaves the content partly visible under the dim layer.
        dimDrawable.alpha = 150

        containerView.overlay.add(dimDrawable)

        popup.setOnDismissListener {
            containerView.overlay.remove(dimDrawable)
        }
    }

}
