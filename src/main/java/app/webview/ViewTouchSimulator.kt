/*
 * Fakes a tap on a view by building a touch-down and a touch-up event at its centre, in view
 * coordinates. It sends both straight to the view, down first, so the view's own touch handling
 * sees a complete press and release.
 */
package app.webview

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

object ViewTouchSimulator {
    fun simulateClick(view: View) {
        val now = SystemClock.uptimeMillis()
        val touchDown = MotionEvent.obtain(
            now,
            now,
            MotionEvent.ACTION_DOWN,
            view.width * 1f / 2,
            view.height * 1f / 2,
            0
        )
        val touchUp = MotionEvent.obtain(
            now,
            now,
            MotionEvent.ACTION_UP,
            view.width * 1f / 2,
            view.height * 1f / 2,
            0
        )
        view.dispatchTouchEvent(touchDown)
        view.dispatchTouchEvent(touchUp)
    }
}
