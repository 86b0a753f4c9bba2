/*
 * Runs the module cleanup as a WorkManager job on the IO dispatcher. The job reports failure at
 * once when OfflineModuleApp is not ready. Any exception thrown by Cleaner.cleanUp is logged and
 * also turned into failure rather than retry.
 */
package com.ixmeto.offlinemodule.internal.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixmeto.offlinemodule.OfflineModuleApp
import com.ixmeto.offlinemodule.internal.data.cleaner.Cleaner
import com.ixmeto.offlinemodule.internal.utilities.Logger
import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CleanWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    companion object {
        private const val TAG = "CleanWorker"
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        if (!OfflineModuleApp.isReady()) {
            log(TAG, "doWork -> OfflineModuleApp not ready")
            return@withContext Result.failure()
        }
        try {
            log(TAG, "doWork")
            Cleaner.cleanUp()

            Result.success()
        } catch (ex: Exception) {
            Logger.d(TAG, "doWork ex=$ex")
            Result.failure()
        }
    }
}
