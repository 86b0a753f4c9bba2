/*
 * Drawable resource ids for the menu's entries, one constant per icon, each read from R.drawable
 * when the object is first used.
 */
package app.webinit

/**
 * 调试菜单图标
 */
object MenuIcons {
    val API_DOC = R.drawable.ic_menu_api_doc
    val CLOSE = R.drawable.ic_menu_close
    val DEBUG_OFF = R.drawable.ic_menu_debug_off
    val DETAIL_INFO = R.drawable.ic_menu_detail_info
    val LOG = R.drawable.ic_menu_log
    val RESTART = R.drawable.ic_menu_restart
    val SWITCH_ENV = R.drawable.ic_menu_switch_env
    val SWITCH_QINGTI_ENV = R.drawable.ic_menu_switch_qingti_env
    val X5_DEBUG = R.drawable.ic_menu_x5_debug
}
