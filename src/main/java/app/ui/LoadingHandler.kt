/*
 * Moves a pointer on the loading view around a circle each time a message arrives. The angle grows
 * by a fixed step, and the point is placed circleRadiusOf away from the view's centre before a
 * redraw. The handler posts no messages itself, so the caller sets the pace.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.ixmeto.library.view.TinyAppLoading
import kotlin.math.cos
import kotlin.math.sin

class LoadingHandler(private val loading: TinyAppLoading, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)

        // advance by two degrees, in radians
        loading.angle += 0.03490658503988659

        loading.pointerX =
            (loading.measuredWidth / 2 + cos(loading.angle) * loading.circleRadiusOf).toFloat()
        loading.pointerY =
            (loading.measuredHeight / 2 + sin(loading.angle) * loading.circleRadiusOf).toFloat()

        loading.invalidate()
    }
}
