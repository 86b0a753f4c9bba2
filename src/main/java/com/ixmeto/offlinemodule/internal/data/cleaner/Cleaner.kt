/*
 * Removes stale local data on background coroutines: download files older than three days, log
 * files older than two days together with their date folders once those are empty, and installed
 * module versions beyond a per-environment keep count. cleanUp starts the first two jobs, while
 * cleanInstallDir is called separately with a manifest naming the environment and module to prune.
 * Each job is launched in ioScope, so callers return before any file is removed.
 */
package com.ixmeto.offlinemodule.internal.data.cleaner

import com.ixmeto.offlinemodule.internal.data.loader.Loader
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.utilities.DOWNLOAD_ROOT_DIR
import com.ixmeto.offlinemodule.internal.utilities.LOG_ROOT_DIR
import com.ixmeto.offlinemodule.internal.utilities.THREE_DAYS
import com.ixmeto.offlinemodule.internal.utilities.TWO_DAYS
import com.ixmeto.offlinemodule.internal.utilities.delete
import com.ixmeto.offlinemodule.internal.utilities.ioScope
import com.ixmeto.offlinemodule.internal.utilities.isExpired
import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.launch
import java.io.File

object Cleaner {

    private const val TAG = "Cleaner"

    private const val DEFAULT_ENV_MAX_CACHE_MODULE = 2

    private const val OTHER_ENV_MAX_CACHE_MODULE = 3

    private fun cleanDownloadDir() {
        ioScope().launch {
            // The walk is top-down and includes the root itself, so directories up to three levels
            // deep go through the same age test as files.
            File(DOWNLOAD_ROOT_DIR).walk().maxDepth(3).forEach { file ->
                log(TAG, "cleanDownloadDir -> walk download file: ${file.name}")
                // 清理 3 天前的下载缓存
                if (file.isExpired(THREE_DAYS)) {
                    file.delete()
                    log(TAG, "cleanDownloadDir -> delete ${file.name}")
                }
            }
        }
    }


    private fun cleanLogDir() {
        ioScope().launch {
            // Only log files exactly one folder below LOG_ROOT_DIR match at depth 2; the matches
            // are collected into a list before deleting, so folders are not removed while the walk
            // is still reading them.
            File(LOG_ROOT_DIR).walk().maxDepth(2).filter {
                it.name == "offline_module_log.txt"
            }.filter { logFile ->
                // 清理两天前的日志
                logFile.isExpired(TWO_DAYS)
            }.toList().forEach { logFile ->
                logFile.delete()
                log(TAG, "cleanLogDir -> delete ${logFile.absoluteFile}")
                // 删除父目录
                logFile.parentFile?.takeIf {
                    // list() returns null for a non-directory or on an I/O error, and null does
                    // not equal 0, so such a parent is kept.
                    it.list()?.size == 0
                }?.also { dateDir ->
                    dateDir.delete()
                    log(TAG, "cleanLogDir -> delete directory ${dateDir.absoluteFile}")
                }
            }
        }
    }

    fun cleanInstallDir(mppManifest: MppManifest) {
        log(TAG, "cleanInstallDir -> mppManifest: $mppManifest")
        // 清理掉 installedDir 及其子目录
        ioScope().launch {
            // The first startIndex entries of the repository's list are kept and only later ones
            // are deletion candidates, so the list's order decides which versions survive.
            val list = OfflineModuleRepository.getAllModuleInfo(mppManifest.env, mppManifest.moduleId)
            val startIndex = when (mppManifest.env) {
                "prod" -> {
                    DEFAULT_ENV_MAX_CACHE_MODULE
                }
                else -> {
                    OTHER_ENV_MAX_CACHE_MODULE
                }
            }
            // Example: prod with 5 entries keeps indices 0 and 1 and checks 2, 3 and 4; any other
            // env with 3 or fewer entries deletes nothing.
            if (list.size > startIndex) {
                for (i in (startIndex until list.size)) {
                    val manifest = list[i]
                    // A module currently in use is never deleted, even when it is past the keep
                    // count.
                    if (!Loader.isActiveModule(manifest)) {
                        log(TAG, "cleanInstallDir -> delete: $manifest")
                        // Null entries in the list are skipped by the safe call.
                        manifest?.delete()
                    }
                }
            }
        }
    }

    /**
     * Does not touch install folders; the two jobs run independently and may still be running when
     * this returns.
     */
    fun cleanUp() {
        log(TAG, "cleanUp")
        cleanDownloadDir()
        cleanLogDir()
    }

}
