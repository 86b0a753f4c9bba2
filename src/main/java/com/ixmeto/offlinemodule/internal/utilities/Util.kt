/*
 * Shared helpers for the offline module: fixed names and directory paths under the app's files
 * directory, quiet closing, charset and MIME detection for files, process-name checks and a small
 * coroutine fan-out helper. The directory values are built from applicationContext when this
 * file's top-level state is first initialized, so that context must be set before any member here
 * is used. Several helpers catch failures and return a fallback such as "UTF-8", "" or "unknown"
 * instead of throwing. upgraded keeps the last seen app version in SpUtil so a version change is
 * reported once.
 */
package com.ixmeto.offlinemodule.internal.utilities

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.webkit.MimeTypeMap
import charset.CharsetDetector
import com.ixmeto.offlinemodule.internal.appVersion
import com.ixmeto.offlinemodule.internal.applicationContext
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consume

const val PROJECT_NAME = "offline_module"
const val BUILT_IN_RESOURCE_DIR = "offline_resource"
const val BUILT_IN_MPP_MANIFEST_NAME = "mpp.manifest"
const val BUILT_IN_APP_MANIFEST_NAME = "app.manifest"
const val DEFAULT_ENV_NAME = "prod"
const val LOG_FILE_NAME = "$PROJECT_NAME\u005F\u006C\u006F\u0067\u002E\u0074\u0078\u0074"

/**
 * The download, install and built-in directories all sit under this root, e.g.
 * <filesDir>/offline_module/download.
 */
val ROOT_DIR = applicationContext.filesDir.absolutePath + File.separator + PROJECT_NAME
val DOWNLOAD_ROOT_DIR = "$ROOT_DIR${File.separator}download"
val INSTALL_ROOT_DIR = "$ROOT_DIR${File.separator}install"
val BUILD_IN_ROOT_DIR = "$ROOT_DIR${File.separator}builtIn"

/**
 * Logs sit beside ROOT_DIR, not inside it.
 */
val LOG_ROOT_DIR = applicationContext.filesDir.absolutePath + File.separator + "log"

private val sharedIoScope by lazy { SafeCoroutineScope(Dispatchers.IO) }

/**
 * The one background scope of the module; a failed job is printed and does not cancel the others.
 */
fun ioScope(): CoroutineScope = sharedIoScope

/**
 * Only checked exceptions from close are swallowed; runtime exceptions still reach the caller.
 */
fun Closeable.closeQuietly() {
    try {
        close()
    } catch (rethrown: RuntimeException) {
        throw rethrown
    } catch (ignored: Exception) {
    }
}

/**
 * Detects the file's text encoding; if opening or detection fails, the stream is still closed in
 * finally and "UTF-8" is returned.
 */
fun getCharsetName(path: String): String {
    var destFileInputStream: BufferedInputStream? = null
    try {
        destFileInputStream = BufferedInputStream(FileInputStream(File(path)))
        return CharsetDetector.detectCharset(destFileInputStream)
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        try {
            destFileInputStream?.close()
        } catch (e: Exception) {
        }
    }
    return "UTF-8"
}

/**
 * Returns the text after the last dot; with no dot lastIndexOf gives -1, so the whole string comes
 * back, e.g. "index.html" gives "html" and "README" gives "README".
 */
fun String.extension(): String {
    return try {
        substring(lastIndexOf(".") + 1)
    } catch (e: Exception) {
        ""
    }
}

/**
 * Unregistered extensions yield "" rather than null.
 */
fun getMimeType(path: String): String {
    return try {
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.extension()) ?: ""
    } catch (e: Exception) {
        ""
    }
}

/**
 * Cache used only below Android P, where the name has to be found among the running processes.
 */
private var mProcessName: String? = null
fun getCurrentProcessName(context: Context): String? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else {
        if (TextUtils.isEmpty(mProcessName)) {
            // Set to "" first so a failed lookup returns "" rather than null; since "" still
            // counts as empty, the next call looks it up again.
            mProcessName = ""
            try {
                val manager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val processInfo = manager.runningAppProcesses
                if (processInfo != null) {
                    for (appProcess in processInfo) {
                        if (appProcess != null && appProcess.pid == Process.myPid()) {
                            if (!TextUtils.isEmpty(appProcess.processName)) {
                                mProcessName = appProcess.processName
                            }
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        mProcessName
    }
}

fun inMainProcess(context: Context): Boolean {
    // Falls back to the package name when the manifest gives no process name.
    val mainProcessName = if (TextUtils.isEmpty(context.applicationInfo?.processName)) context.packageName
    else context.applicationInfo?.processName
    val currentProcessName = getCurrentProcessName(context)
    // A null current name is compared as "", which never equals a non-empty main name.
    return mainProcessName == (if (TextUtils.isEmpty(currentProcessName)) "" else currentProcessName)
}
fun Context.isInMainProcess() = inMainProcess(this)

fun offlineLibraryVersion(context: Context): String {
    val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    // Reads the "offlineVersion" meta-data entry from the app manifest, giving "unknown" when
    // there is no meta-data or no such key.
    return appInfo.metaData?.getString("offlineVersion") ?: "unknown"
}

/**
 * Runs block on each element with count workers on the given dispatcher and returns the results in
 * completion order, not input order.
 */
suspend fun <T, R> parallel(
    collection: Collection<T>,
    context: CoroutineDispatcher = Dispatchers.Default,
    count: Int = 2,
    block: suspend CoroutineScope.(T) -> R
): Iterable<R> = coroutineScope {
    // Needed because with no elements the counter never reaches the size, output is never closed
    // and the collecting loop would wait forever.
    if (collection.isEmpty()) return@coroutineScope emptyList<R>()

    val input = Channel<T>()
    val output = Channel<R>()
    val counter = AtomicInteger(0)

    // Producer; input has no buffer, so each send waits until a worker takes the item.
    launch {
        for (t in collection) input.send(t)
        input.close() // Don't send any more tasks
    }

    repeat (count) {
        launch(context) {
            // consume cancels the input channel once this worker finishes or fails
            input.consume {
                for (t in this) {
                    output.send(block(t))
                    // The worker that sends the last result closes output; e.g. with 5 items and
                    // count 2, whichever worker finishes the 5th item closes it.
                    if (counter.incrementAndGet() == collection.size) {
                        output.close() // All results done, we can close output
                    }
                }
            }
        }
    }

    // Collect the results
    // The obtained values are not ordered
    val result = mutableListOf<R>()
    for (r in output) result.add(r)
    result
}

/**
 * Returns true once after the app version changes and stores the new version, so later calls
 * return false until the next change.
 */
fun upgraded(context: Context): Boolean {
    return if (appVersion != SpUtil.lastVersion) {
        SpUtil.lastVersion = appVersion
        true
    } else {
        false
    }
}
