/*
 * Immutable value holding a file's name together with its path.
 */
package com.ixmeto.image.entity

data class FileInfo(
    val fileName: String,
    val filePath: String,
)
