/*
 * Acts as the SDK entry point: launch stores the application context and host version and
 * initializes the repository once per process. sync does nothing until launch has succeeded. After
 * that, each sync call reschedules the periodic network-bound sync job and enqueues a one-off
 * cleanup job.
 */
package com.ixmeto.offlinemodule

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.appVersion
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.utilities.log
import com.ixmeto.offlinemodule.internal.utilities.offlineLibraryVersion
import com.ixmeto.offlinemodule.internal.utilities.upgraded
import com.ixmeto.offlinemodule.internal.workers.CleanWorker
import com.ixmeto.offlinemodule.internal.workers.SyncWorker
import java.util.concurrent.TimeUnit

/**
 * @Description 灰度包管理APP的入口类，用于初始化包管理参数，并提供sync方法触发自动更新包策略。
 */
object OfflineModuleApp {

    private const val TAG = "OfflineModuleApp"

    /**
     * Set only after initialize returns without throwing, so a failed launch can be retried.
     */
    private var initialized = false

    /**
     * 是否初次安装/升级
     */
    val isFirstInstallOrUpgrade: Boolean by lazy { upgraded(applicationContext) }

    /**
     * ### 启动sdk，sync前必须先launch  
     *
     * @param context 任何一个组件的Context，内部会通过getApplicationContext获取到ApplicationContext
     */
    fun launch(context: Context): Result<Unit> {
        return try {
            if(!initialized) {
                initialize(context)
                initialized = true
                log(TAG, "launch success")
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            // Any throwable, including one from initialize, is returned as a failure and leaves
            // initialized false.
            Result.failure(e)
        }
    }

    /**
     * 表示SDK是否已通过launch初始化完成。
     *
     * @return 如果 launch() 已初始化成功，返回 true；否则返回 false。
     */
    fun isReady(): Boolean = initialized

    /**
     * SDK就绪时，加入周期性同步任务与清理任务。
     */
    fun sync() {
        // Calls made before a successful launch are silently ignored.
        if (isReady()) {
            enqueueSyncWork()
        }
    }

    /**
     * 添加周期性任务
     */
    private fun enqueueSyncWork() {
        log(TAG, "enqueueSyncWork")
        try {
            if (isFirstInstallOrUpgrade) {
                // This cancels every WorkManager job of the host app, not only this SDK's jobs.
                log(TAG, "cancelAllWork") // 初次安装或升级时清理所有workManager任务
                WorkManager.getInstance(applicationContext).cancelAllWork()
            }
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Fifteen minutes is the shortest period WorkManager allows for periodic work.
            val syncRequest = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
                .addTag("periodicSyncWork")
                .setConstraints(constraints)
                .build()
            // Cancelling and then enqueueing with REPLACE restarts the period on every sync call.
            WorkManager.getInstance(applicationContext).cancelUniqueWork("periodicSyncWork")
            WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork("periodicSyncWork", ExistingPeriodicWorkPolicy.REPLACE, syncRequest)
            val cleanRequest = OneTimeWorkRequest.Builder(CleanWorker::class.java)
                .build()
            // The cleanup job has no constraints and is enqueued again on each sync call.
            WorkManager.getInstance(applicationContext).enqueue(cleanRequest)
        } catch (e: Throwable) {
            log(TAG, "enqueueSyncWork $e")
        }
    }

    /**
     * 初始化一些环境，如applicationContext, appVersion
     */
    private fun initialize(context: Context) {
        applicationContext = context.applicationContext
        // A null versionName becomes an empty string.
        appVersion = context.applicationContext.packageManager.getPackageInfo(
            context.applicationContext.packageName, 0
        ).versionName.orEmpty()
        log(TAG, "===[Host:$appVersion, OfflineModuleSDK:${offlineLibraryVersion(context.applicationContext)}]===")
        OfflineModuleRepository.initialize()
    }
}
