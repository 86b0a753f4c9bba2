/*
 * Adds File helpers: a nullable MD5 hash and a non-empty regular-file check.
 */
package tracking

import java.io.File

val File.md5OrNull: String?
    get() = ProcessUtils.computeMd5(this).ifEmpty { null }

val File.isNonEmptyFile: Boolean
    get() = this.exists() && this.isFile && this.length() > 0L
