package app.resids

import android.content.Context
import java.io.File

/**
 * The app's cache folders (internal and external): their size in bytes, and clearing them.
 */
object CacheUtils {
    fun getSize(context: Context): Long = cacheDirs(context).sumOf { dir ->
        dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
    }

    fun clear(context: Context) = cacheDirs(context).forEach { dir ->
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }

    private fun cacheDirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)
}
