package tracking

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.security.MessageDigest

object ProcessUtils {
    fun getProcessNameFromActivityManager(context: Context): String? {
        val pid = android.os.Process.myPid()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the entry whose pid matches this process counts, and no match gives null.
        for (procInfo in manager.runningAppProcesses) {
            if (procInfo.pid == pid) {
                return procInfo.processName
            }
        }
        return null
    }

    private val processNameFromReflection
        @SuppressLint("DiscouragedPrivateApi")
        get() = runCatching {
            val activityThread = Class.forName(
                "android.app.ActivityThread", false,
                Application::class.java.classLoader
            )
            @Suppress("DiscouragedPrivateApi")
            val currentProcessName = activityThread.getDeclaredMethod("currentProcessName")
            currentProcessName.isAccessible = true
            currentProcessName.invoke(null)
        }.onFailure {
            Log.e("Util", it.toString())
        }.let {
            it.getOrNull() as? String
        }

    val processNameFromApplication: String?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            null
        }

    /**
     * Precondition: context is a valid Android Context.
     * Postcondition: Returns the name of the current Android process, or null if the name cannot be
     * determined.
     */
    fun getCurrentProcessName(context: Context): String? {
        // Lookups run from cheapest to most costly, and a null or empty result falls through to
        // the next one.
        kotlin.runCatching {
            val r = processNameFromApplication
            if (!r.isNullOrEmpty()) {
                return r
            }
        }.onFailure { Log.e("Util", it.toString()) }
        kotlin.runCatching {
            val r = getProcessNameFromActivityManager(context)
            if (!r.isNullOrEmpty()) {
                return r
            }
        }.onFailure { Log.e("Util", it.toString()) }
        kotlin.runCatching {
            val r = processNameFromReflection
            if (!r.isNullOrEmpty()) {
                return r
            }
        }.onFailure { Log.e("Util", it.toString()) }
        // Reached only when all three lookups fail or return empty.
        return null
    }

    /**
     * Precondition: context is a valid Android Context.
     * Postcondition: Returns true if the current process name equals the package name, and false otherwise.
     */
    fun isMainProcess(context: Context): Boolean {
        // Secondary processes carry a suffix after the package name, so they return false, and so
        // does an unknown name.
        return getCurrentProcessName(context) == context.packageName
    }

    /**
     * This method is used to compute the MD5 (Message Digest Algorithm 5) hash of a file and
     * returns it as a hexadecimal encoded string.
     *
     * Precondition: The file must be a readable file. If any exception occurs while reading
     * from the file, the program handles the exception and prints the stack trace.
     *
     * Postcondition: Returns the computed MD5 hash as a hexadecimal encoded string, or an empty
     * string if an exception was thrown while calculating the hash.
     *
     * @param file The file to compute the MD5 hash of.
     * @return The MD5 hash of the file as a hexadecimal encoded string, or an empty string if
     * an exception occured. If the computed hash has less than 32 digits, leading zeros are
     * added to make it 32 digits.
     */
    fun computeMd5(file: File): String {
        try {
            val buffer = ByteArray(1024)
            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { fis ->
                var numRead = fis.read(buffer)
                while (numRead != -1) {
                    digest.update(buffer, 0, numRead)
                    numRead = fis.read(buffer)
                }
            }
            // The signum 1 keeps the digest positive, and toString(16) drops leading zeros, which
            // padStart then restores.
            val md5 = BigInteger(1, digest.digest()).toString(16)
            return md5.padStart(32, '0').lowercase()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
