/*
 * Generic response wrapper with an optional payload; status comes only from the flag string, and
 * any other flag makes both checks false.
 */
package com.ixmeto.library.entity

/**
 * data parse bean
 */
data class BaseResult<T>(
    val data: T?,
    val flag: String,
    val code: Int,
    val msg: String
) {
    fun isFail(): Boolean {
        return flag == "fail"
    }

    fun isSuccess(): Boolean {
        return flag == "success"
    }

    override fun toString(): String {
        return "data=$data, flag=$flag, code=$code, msg=$msg"
    }
}
