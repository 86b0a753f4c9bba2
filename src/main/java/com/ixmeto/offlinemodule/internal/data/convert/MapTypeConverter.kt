/*
 * Room converter that stores a string map as Gson JSON text; null and empty values become null in
 * both directions, so an empty map reads back as null.
 */
package com.ixmeto.offlinemodule.internal.data.convert

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal class MapTypeConverter {

    @TypeConverter
    fun fromMap(params: Map<String, String>?): String? {
        if (params.isNullOrEmpty()) return null
        return Gson().toJson(params)
    }

    @TypeConverter
    fun toMap(params: String?): Map<String, String>? {
        if (params.isNullOrEmpty()) return null
        return Gson().fromJson(params, mapTypeToken.type)
    }

    private val mapTypeToken = object : TypeToken<Map<String, String>>() {}

}
