/*
 * Response carrying a Gson JsonObject payload beside code, message and success flag, printed by a
 * readable toString.
 */
package com.ixmeto.library.entity

import com.google.gson.JsonObject

data class CommonResp(
    val code: Int,
    val data: JsonObject,
    val message: String,
    val success: Boolean
){
    override fun toString(): String {
        return "CommonResp(code=$code, data=$data, message=$message, success=$success)"
    }
}
