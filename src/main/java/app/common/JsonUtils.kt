/*
 * Wraps one lazily built Gson with default settings for serialising and parsing, plus org.json
 * helpers that test for an object and flatten one into string values.
 */
package app.common

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.json.JSONObject
import java.lang.reflect.Type

object JsonUtils {
    fun toJson(any: Any?): String {
        // Null yields an empty string, not the JSON literal null.
        if (any == null) return ""
        return gson.toJson(any)
    }
    val gson: Gson by lazy {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.create()
    }

    fun <T> fromJson(json: String, type: Type): T {
        return gson.fromJson(json, type)
    }

    fun String.isJson(): Boolean {
        return try {
            // Only a JSON object passes; an array such as [1,2] or plain text makes the
            // constructor throw, so the result is false.
            JSONObject(this)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun toStringMap(obj: JSONObject): MutableMap<String, String> {
        val result = HashMap<String, String>()

        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = obj.get(key)
            // Nested objects and arrays are stored as their JSON text.
            result[key] = value.toString()
        }
        return result
    }
}
