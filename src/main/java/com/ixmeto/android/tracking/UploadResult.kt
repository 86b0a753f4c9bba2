package com.ixmeto.android.tracking

/**
 * The tracking server's answer to a log upload; code 200 means the file was stored.
 */
data class UploadResult(val code: Int = 0)
