/*
 * Refreshes the app manifest in the background and then brings each online module package up to
 * date. A fresh sync is tried first, and the stored manifest read is the fallback. The online
 * package names are put in display order. Each module's info is then fetched for the "prod"
 * environment. Unavailable modules are deleted, invalid or already installed ones are skipped, and
 * the rest have their install folder cleaned and a background download enqueued.
 */
package com.ixmeto.offlinemodule.internal.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.OfflineModuleApp
import com.ixmeto.offlinemodule.internal.data.cleaner.Cleaner
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.data.repository.unavailableModule
import com.ixmeto.offlinemodule.internal.utilities.downloadBackground
import com.ixmeto.offlinemodule.internal.utilities.installedRecord
import com.ixmeto.offlinemodule.internal.utilities.isValid
import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    companion object {
        private const val TAG = "SyncWorker"
    }

    /**
     * Returns null only when both the sync and the fallback read give null.
     */
    private suspend fun syncAppManifest(): AppManifest? {
        // first sync, then fall back to getAppManifest(false)
        val appManifest = OfflineModuleRepository.syncAppManifest() ?: OfflineModuleRepository.getAppManifest(false)
        log(TAG, "syncAppManifest -> appManifest=$appManifest")
        return appManifest
    }

    private suspend fun syncMppManifest(onlineMppList: List<String>, packageOrder: List<String>?) {
        // Keeps packageOrder's ordering but only for names that are online, then appends the
        // remaining online names in their original order. Example: online [a,b,c] with order
        // [c,x,a] gives [c,a], then [c,a,b]; x is dropped. A null packageOrder keeps the online
        // order as is.
        val orderList = packageOrder?.filter { pckgName -> onlineMppList.contains(pckgName) }?.toMutableList() ?: mutableListOf()
        // 找出不在 packageOrder 内的包名数组(用默认的显示位置)
        val restPckgArray = onlineMppList.filterNot { pckgName -> orderList.contains(pckgName) }
        restPckgArray.forEach { order -> orderList.add(order) }

        log(TAG, "syncMppManifest -> $onlineMppList, $packageOrder, $orderList")
        orderList.forEach {
            val mppManifest = OfflineModuleRepository.getModuleInfo(OfflineModule(it, "prod", null), false)
            log(TAG, "syncMppManifest -> mppManifest=$mppManifest")

            // Matching the unavailableModule value means the module is removed locally instead of
            // being skipped.
            if (mppManifest == unavailableModule) {
                log(TAG, "syncMppManifest -> $it is unavailableModule")
                OfflineModuleRepository.deleteModule(it)
                return@forEach
            }

            // A null or invalid manifest is skipped without deleting anything.
            if (mppManifest?.isValid() != true)
                return@forEach

            if (mppManifest.installedRecord() != null)
                return@forEach

            // download offline package
            log(TAG, "syncMppManifest -> enqueue download $mppManifest")
            // Cleaning and downloading happen only for modules with no installed record, so
            // installed packages are not touched by this loop.
            Cleaner.cleanInstallDir(mppManifest)
            mppManifest.downloadBackground()
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        if (!OfflineModuleApp.isReady()) {
            log(TAG, "doWork -> OfflineModuleApp not ready")
            return@withContext Result.failure()
        }

        log(TAG, "doWork")
        try {
            // A null manifest or an empty onlineEntries skips the module sync, yet the job still
            // reports success.
            syncAppManifest()?.takeIf { it.onlineEntries.values.isNotEmpty() }?.apply {
                syncMppManifest(ArrayList(this.onlineEntries.values), this.packageOrder)
            }
            Result.success()
        } catch (ex: Exception) {
            log(TAG, "doWork ex=$ex")
            Result.failure()
        }
    }
}
