package com.ixmeto.offlinemodule.internal.utilities

fun info(tag: String, msg: String?) {
    Logger.d(tag, msg)
}

/**
 * Routes to Logger.w, so debug output is written at warning level.
 */
fun debug(tag: String, msg: String?) {
    Logger.w(tag, msg)
}

fun error(tag: String, msg: String?) {
    Logger.e(tag, msg)
}

fun log(tag: String, msg: String?) {
    Logger.w(tag, msg)
}
