/*
 * Base layout for debug panel tabs; each subclass implements scrolling to either end and clearing.
 */
package app.debug

import android.content.Context
import android.widget.LinearLayout

internal abstract class DebugTabView : LinearLayout {

    constructor(context: Context) : super(context)

    abstract fun scrollToBottom()
    abstract fun clear()
    abstract fun scrollToTop()
}
