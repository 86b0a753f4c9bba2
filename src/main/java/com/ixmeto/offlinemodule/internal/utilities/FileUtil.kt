/*
 * Resets directories, checks file age and size, resizes files, replaces a target by renaming onto
 * it, and memory-maps a region of a file for reading and writing.
 */
package com.ixmeto.offlinemodule.internal.utilities

import java.io.File
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

internal fun File.channel(): FileChannel {
    return RandomAccessFile(this, "rw").channel
}

internal fun File.cleanDirectory(): File {
    deleteRecursively()
    ensureDirectory()
    return this
}

internal fun File.ensureDirectory(): File {
    if (!exists()) mkdirs()
    return this
}

/**
 * True only for an existing regular file last modified more than exp milliseconds ago, for example
 * TWO_DAYS.
 */
internal fun File.isExpired(exp: Long): Boolean {
    return isFile
            && exists()
            && System.currentTimeMillis() - lastModified() > exp
}

internal fun File.isLegalFile(): Boolean {
    if (!exists()) return false
    return isFile && length() > 0L
}

/**
 * Deleting first lets createNewFile succeed on an existing path; if creation still fails it throws
 * IllegalStateException, otherwise the empty file is sized to size bytes.
 */
internal fun File.recreate(size: Long = 0L) {
    delete()
    if (!createNewFile()) error("File create failed!")
    setLength(size)
}

/**
 * Sibling path formed by appending .download to the canonical path, so /data/a.zip becomes
 * /data/a.zip.download.
 */
internal fun File.shadow(): File {
    return File("$canonicalPath.download")
}

/**
 * An existing target is deleted first so the rename can take its place; returns whether the rename
 * succeeded.
 */
internal fun File.mv(file: File): Boolean {
    if (file.exists()) file.delete()
    return renameTo(file)
}

internal fun File.setLength(length: Long = 0L) {
    RandomAccessFile(this, "rw").use {
        it.setLength(length)
    }
}

/**
 * The buffer stays usable after the channel is closed, because a mapped region does not depend on
 * the channel that created it.
 */
internal fun File.mappedByteBuffer(start: Long, size: Long): MappedByteBuffer {
    val channel = channel()
    val buffer = channel.map(FileChannel.MapMode.READ_WRITE, start, size)
    channel.closeQuietly()
    return buffer
}

const val TWO_DAYS = 2 * 24 * 60 * 60 * 1000L
const val THREE_DAYS = 3 * 24 * 60 * 60 * 1000L
