/*
 * Turns any value into JSON text, giving an empty string for null.
 */
package app.webinit

import app.common.JsonUtils

fun Any?.toStringOrEmpty(): String = this?.let { it -> JsonUtils.toJson(it) } ?: ""
