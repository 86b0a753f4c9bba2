/*
 * Lets a plug-in set up a toolbar that may be null, with a reset callback.
 */
package app.web.plugin

import com.ixmeto.library.view.XsToolBar

interface ToolBarConfigurer {
    /**
     * 用于插件设置 ToolBar。
     */
    fun configureToolBar(toolBar: XsToolBar?)

    fun onReset()
}
