/*
 * Extracts zip archives into a destination directory, either from a stream or from a file on disk,
 * and packs a list of files or a folder's direct children into a flat archive. Both extraction
 * paths resolve each entry against the destination and pass it through checkInsideDir before
 * writing, so an entry that resolves outside the directory aborts with IOException. unzipFile
 * wraps the stream extraction and turns any exception into a logged false. zip first creates the
 * target file and its parent folders through createFile, then writes each existing file as one
 * entry.
 */
package com.ixmeto.offlinemodule.internal.utilities

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Makes sure the parent folder chain and the file exist before the zip writer opens it;
 * parentFile!! throws if the path has no parent part, such as a bare "a.zip".
 */
private fun createFile(zipFilePath: String): File {
    val file = File(zipFilePath)
    if (!file.parentFile!!.exists())
        file.parentFile.mkdirs()
    if (!file.exists())
        file.createNewFile()

    return file
}

/**
 * Compares canonical paths so that ".." segments and symlinks are resolved first. The prefix
 * ending in a separator keeps a sibling folder from passing: with base /data/out, the entry
 * "../out2/a" becomes /data/out2/a, which fails startsWith("/data/out/") and throws.
 */
private fun checkInsideDir(baseDir: File, file: File) {
    val basePath = baseDir.canonicalPath
    val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
    val path = file.canonicalPath
    if (path != basePath && !path.startsWith(prefix))
        throw IOException("Entry is outside of the target dir: ${file.path}")
}

/**
 * Copies the whole stream into the file at filePath in 4096-byte chunks; the input stream stays
 * open for the caller.
 */
private fun extractFile(input: InputStream, filePath: String) {
    val stream = BufferedOutputStream(FileOutputStream(filePath))
    val bytesIn = ByteArray(4096)
    var read: Int
    stream.use {
        while (input.read(bytesIn).also { read = it } != -1)
            stream.write(bytesIn, 0, read)
    }
}

@SuppressWarnings("BlockingMethodInNonBlockingContext")
fun unzip(inputStream: InputStream, destDirectory: String) {
    File(destDirectory).run {
        if (!exists()) {
            mkdirs()
        }
    }

    ZipInputStream(inputStream).use { stream ->
        var entry = stream.nextEntry
        while (entry != null) {
            // Directory entries are skipped here, because each file's parent folder is created on
            // demand below.
            if (entry.isDirectory) {
                entry = stream.nextEntry
                continue
            }
            val file = File(destDirectory, entry.name)
            checkInsideDir(File(destDirectory), file)
            val dir = file.parentFile
            if (dir == null || !dir.exists() && !dir.mkdirs()) {
                throw IOException("Couldn't create dir $dir")
            }
            // copyTo reads only the current entry's bytes, since ZipInputStream reports end of
            // stream at each entry boundary.
            FileOutputStream(file).use { stream.copyTo(it) }
            entry = stream.nextEntry
        }
        stream.closeEntry()
    }
}

/**
 * Returns true on success. On any exception it logs and returns false, and files already extracted
 * stay on disk.
 */
fun unzipFile(inputStream: InputStream, destDirectory: String):Boolean {
    try {
        unzip(inputStream, destDirectory)
    } catch (ex: Exception) {
        log("unzipFileStream", "exception:$ex")
        return false
    }
    return true

}

fun zip(files: List<File>, zipFilePath: String) {
    if (files.isEmpty())
        return

    val zipFile = createFile(zipFilePath)

    var fis: FileInputStream? = null
    var zos: ZipOutputStream? = null
    try {
        val zipOutputStream = ZipOutputStream(FileOutputStream(zipFile))
        zos = zipOutputStream
        for (file in files) {
            if (!file.exists())
                continue

            // The entry uses only the bare file name, so folder structure is lost. Two files with
            // the same name would give a duplicate entry, and putNextEntry throws ZipException for
            // that.
            val zipEntry = ZipEntry(file.name)
            zipOutputStream.putNextEntry(zipEntry)

            fis = FileInputStream(file)
            val bytesIn = ByteArray(4096)
            var length: Int
            while (fis.read(bytesIn).also { length = it } > 0)
                zipOutputStream.write(bytesIn, 0, length)
            fis.close()

            zipOutputStream.closeEntry()
        }
    } finally {
        fis?.close()
        zos?.close()
    }
}

fun zipByFolder(fileDir: String, zipFilePath: String) {
    val folder = File(fileDir)
    // A missing path or a plain file is ignored silently, and no archive is created.
    if (!folder.exists() || !folder.isDirectory)
        return

    val files = folder.listFiles()
    zip(files.toList(), zipFilePath)
}

@SuppressWarnings("BlockingMethodInNonBlockingContext")
fun unzip(zipFilePath: File, destDirectory: File) {
    if (!destDirectory.exists())
        destDirectory.mkdirs()

    // Unlike the stream variant, directory entries are created here with mkdir, which makes only
    // one level. File entries get their parent chain created before extractFile writes them.
    ZipFile(zipFilePath).use { zip ->
        zip.entries().asSequence().forEach { entry ->
            zip.getInputStream(entry).use { input ->
                val filePath = destDirectory.absolutePath + File.separator + entry.name
                // The containment check runs before either kind of entry touches the disk.
                checkInsideDir(destDirectory, File(filePath))
                if (entry.isDirectory) {
                    // If the entry is a directory, make the directory
                    val dir = File(filePath)
                    dir.mkdir()
                } else {
                    // Otherwise, extract the file to its destination
                    val dir = File(filePath).parentFile
                    if (dir == null || !dir.exists() && !dir.mkdirs()) {
                        throw IOException("Couldn't create dir $dir")
                    }
                    extractFile(input, filePath)
                }
            }
        }
    }
}
