package printer

import com.google.gson.JsonElement

// The task bodies read a parameter's value by calls of these names.

internal fun JsonElement.asString(): String = asString

internal fun JsonElement.asDouble(): Double = asDouble

internal fun JsonElement.asInt(): Int = asInt
