/*
 * Generic server envelope pairing a status code and message with a typed payload.
 */
package com.ixmeto.offlinemodule.internal.api

data class ApiResponse<T>(
    val code: Int,
    val message: String,
    val data: T,
)
