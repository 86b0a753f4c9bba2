/*
 * Loads an offline module by launching coroutine jobs that compare a remote manifest query with
 * the locally stored record, then report progress, success or failure through the notify methods
 * of the Loader base class. load chooses between two jobs. The remote-first job fetches remote and
 * local info in parallel and prefers the remote version. The local-first job serves an installed
 * local copy at once and only needs the remote query when no such copy exists. checkForUpdates
 * runs a separate job that resolves or downloads the remote module and compares it with
 * currentModule. loaderJob and checkForUpdatesJob each allow only one active run at a time.
 */
package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.LoadMode
import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.UpdateCallback
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.data.repository.notRegisteredModule
import com.ixmeto.offlinemodule.internal.data.repository.unavailableModule
import com.ixmeto.offlinemodule.internal.utilities.confirmInstalled
import com.ixmeto.offlinemodule.internal.utilities.debug
import com.ixmeto.offlinemodule.internal.utilities.download
import com.ixmeto.offlinemodule.internal.utilities.downloadBackground
import com.ixmeto.offlinemodule.internal.utilities.installedRecord
import com.ixmeto.offlinemodule.internal.utilities.isSilenceUpgrade
import com.ixmeto.offlinemodule.internal.utilities.isValid
import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.random.Random

internal class ModuleLoader(
    offlineModule: OfflineModule,
    coroutineScope: CoroutineScope
) : Loader(offlineModule, coroutineScope) {


    companion object {
        private const val TAG = "Loader"
    }

    /**
     * A call made while a load job is still active is ignored, including its loadMode, so two
     * loads never run side by side or fire duplicate callbacks. The cancel below only reaches a
     * job that has already completed or been cancelled.
     */
    override fun load(loadMode: LoadMode) {
        debug(TAG, "load -> begin $loadMode")
        if (loaderJob?.isActive == true) {
            debug(TAG, "load -> already active")
            return
        }
        loaderJob?.cancel()
        loaderJob = if (loadMode == LoadMode.LOCAL_FIRST) localFirstJob() else remoteFirstJob()
        debug(TAG, "load -> end")
    }

    /**
     * The checks run in a fixed order: the two sentinel values, then a null remote result, then an
     * already installed remote version, then silent upgrade, and only then a foreground download.
     * Uncaught exceptions go to RemoteFirstExceptionHandler.
     */
    private fun remoteFirstJob() =
        coroutineScope.launch(
            RemoteFirstExceptionHandler(CoroutineExceptionHandler.Key, this) + Dispatchers.IO
        ) {
            log(TAG, "remoteFirstJob -> start")
            // Progress values are random numbers drawn from increasing bands (1–5, 5–20, 24–36,
            // then 40–50 for the download), so the bar keeps moving without measuring real work.
            // For example, one run might report 3, then 12, then 30.
            notifyProgress(
                (1..5).random(Random),
                "初始化..."
            )
            // Both fetches start before either is awaited, so the network query and the local
            // lookup overlap. Awaiting the remote result first only fixes the order in which the
            // results are read.
            val remoteModuleInfoDeferred = async(Dispatchers.IO, block = RemoteFirstRemoteFetch(this@ModuleLoader))
            val localModuleInfoDeferred = async(Dispatchers.IO, block = RemoteFirstLocalFetch(this@ModuleLoader))

            notifyProgress(
                (5..20).random(Random),
                "资源检测中..."
            )
            val remoteModuleInfo = remoteModuleInfoDeferred.await()
            val localModuleInfo = localModuleInfoDeferred.await()
            log(
                TAG,
                "remoteFirstJob -> localModuleInfo=$localModuleInfo, remoteModuleInfo=$remoteModuleInfo"
            )
            notifyProgress(
                (24..36).random(Random),
                "资源检测中..."
            )
            // notRegisteredModule and unavailableModule are sentinel values compared with ==. They
            // must be handled before the null check and before installedRecord() is called on
            // remoteModuleInfo.
            if (remoteModuleInfo == notRegisteredModule) {
                notifyFailed(
                    FailedReason.NotRegistered().apply {
                        message = "离线包[moduleId=${offlineModule.moduleId}]尚未在平台注册"
                    }
                )
                return@launch
            }

            if (remoteModuleInfo == unavailableModule) {
                notifyFailed(
                    FailedReason.Unavailable().apply {
                        message = "未配置[moduleId=${offlineModule.moduleId}]离线包"
                    }
                )
                log("Loader", "[WARNING] unavailableModule, delete all ${offlineModule.moduleId} data")
                // After the failure is reported, all local data for this moduleId is deleted. A
                // later local-first load will therefore find no local copy and go to the network.
                OfflineModuleRepository.deleteModule(offlineModule.moduleId)
                return@launch
            }

            // A null remote result means the query produced nothing. The loader falls back to the
            // local record only if confirmInstalled() accepts it; otherwise it fails with a
            // message asking the user to check the network.
            if (remoteModuleInfo == null) {
                if (localModuleInfo != null && localModuleInfo.confirmInstalled()) {
                    debug(TAG, "remoteFirstJob -> success! load from local")
                    notifySucceed(localModuleInfo)
                } else {
                    debug(TAG, "remoteFirstJob -> failed! local and remote not found")
                    notifyFailed(
                        FailedReason.LoadFailed().apply {
                            message = "获取[moduleId=${offlineModule.moduleId}]离线包资源失败，请检查网络后重试"
                        }
                    )
                }
                return@launch
            }

            // A non-null installedRecord() means the remote version is already present locally.
            // That record is served without any download.
            val installedRemoteModule = remoteModuleInfo.installedRecord()
            if (installedRemoteModule != null) {
                log(TAG, "remoteFirstJob -> success! remote already installed")
                notifySucceed(installedRemoteModule)
                return@launch
            }

            // In a silent upgrade the confirmed local copy is served immediately and the remote
            // version is fetched in the background. The newer version can therefore only take
            // effect on a later load.
            if (remoteModuleInfo.isSilenceUpgrade() && localModuleInfo != null && localModuleInfo.confirmInstalled()) {
                log(TAG, "remoteFirstJob -> success! silence upgrade, use local and download remote")
                remoteModuleInfo.downloadBackground()
                notifySucceed(localModuleInfo)
                return@launch
            }

            val downloadTask = remoteModuleInfo.download(coroutineScope)
            // The progress job is launched in coroutineScope rather than as a child of this job,
            // so it must be cancelled explicitly once the download has joined. Its starting value
            // is drawn from 40–50.
            val progressJob = coroutineScope.launch(
                block = RemoteFirstProgressJob(downloadTask, this@ModuleLoader, (40..50).random(Random))
            )
            downloadTask.join()
            progressJob.cancel()
            // The installed record is read again after the download. Success needs both isSucceed
            // and a non-null record, so a download that completes without producing an installed
            // record still fails.
            val remoteInstalledModuleInfo = remoteModuleInfo.installedRecord()
            if (downloadTask.isSucceed && remoteInstalledModuleInfo != null) {
                notifySucceed(remoteInstalledModuleInfo)
            } else {
                notifyFailed(
                    FailedReason.LoadFailed().apply {
                        // The reason supplied by the download task takes precedence over the
                        // generic download-failed message.
                        message = downloadTask.failedReason ?: "资源文件下载失败，请检查网络后重试"
                    }
                )
            }
            log(TAG, "remoteFirstJob -> end")
        }


    /**
     * The local-first job reports success as soon as a confirmed local copy exists and then
     * refreshes in the background. The remote manifest decides the outcome only when no local copy
     * is usable. Uncaught exceptions go to LocalFirstExceptionHandler.
     */
    private fun localFirstJob() =
        coroutineScope.launch(
            LocalFirstExceptionHandler(CoroutineExceptionHandler.Key, this) + Dispatchers.IO
        ) {
            log(TAG, "localFirstJob -> start")

            notifyProgress(
                (1..5).random(Random),
                "初始化..."
            )

            val localModuleInfoDeferred = async(Dispatchers.IO, block = LocalFirstLocalFetch(this@ModuleLoader))

            notifyProgress(
                (5..20).random(Random),
                "资源检测中..."
            )

            val localModuleInfo = localModuleInfoDeferred.await()
            log(
                TAG,
                "localFirstJob -> localModuleInfo=$localModuleInfo"
            )

            notifyProgress(
                (24..36).random(Random),
                "资源检测中..."
            )

            if (localModuleInfo != null && localModuleInfo.confirmInstalled()) {
                debug(TAG, "localFirstJob -> success! load from local")
                notifySucceed(localModuleInfo)

                // The job keeps running after success has been reported, querying remote info with
                // false as the second argument. Nothing from this background step reaches the load
                // callbacks. A valid remote version that is not yet installed is downloaded for
                // use on a later load.
                val remoteModuleInfo = OfflineModuleRepository.getModuleInfo(offlineModule, false)
                debug(TAG, "localFirstJob -> queryBackground remoteModuleInfo=$remoteModuleInfo")
                // isValid() is evaluated before the !! dereference, and the download is skipped
                // when installedRecord() is non-null.
                if (remoteModuleInfo.isValid() && remoteModuleInfo!!.installedRecord() == null) {
                    debug(TAG, "localFirstJob -> downloadBackground remoteModuleInfo=$remoteModuleInfo")
                    remoteModuleInfo.downloadBackground()
                }

                return@launch
            }

            // This point is reached only when no confirmed local copy exists. The deferred is
            // awaited immediately, so this remote fetch does not overlap any other work.
            val remoteModuleInfoDeferred = async(Dispatchers.IO, block = LocalFirstRemoteFetch(this@ModuleLoader))
            val remoteModuleInfo = remoteModuleInfoDeferred.await()
            debug(TAG, "localFirstJob -> remoteModuleInfo=$remoteModuleInfo")
            // Here null is checked before the sentinels. There is no local fallback, because the
            // local copy is already known to be missing or unconfirmed.
            if (remoteModuleInfo == null) {
                notifyFailed(
                    FailedReason.LoadFailed().apply {
                        message = "获取[moduleId=${offlineModule.moduleId}]离线包资源失败，请检查网络后重试"
                    }
                )
                return@launch
            }
            if (remoteModuleInfo == notRegisteredModule) {
                notifyFailed(
                    FailedReason.NotRegistered().apply {
                        message = "离线包[moduleId=${offlineModule.moduleId}]尚未在平台注册"
                    }
                )
                return@launch
            }

            if (remoteModuleInfo == unavailableModule) {
                notifyFailed(
                    FailedReason.Unavailable().apply {
                        message = "未配置[moduleId=${offlineModule.moduleId}]离线包"
                    }
                )
                log("Loader", "[WARNING] unavailableModule, delete all ${offlineModule.moduleId} data")
                OfflineModuleRepository.deleteModule(offlineModule.moduleId)
                return@launch
            }

            // The download starts without first checking installedRecord() or silent upgrade,
            // unlike the remote-first job.
            val downloadTask = remoteModuleInfo.download(coroutineScope)
            val progressJob = coroutineScope.launch(
                block = LocalFirstProgressJob(downloadTask, this@ModuleLoader, (40..50).random(Random))
            )
            downloadTask.join()
            progressJob.cancel()
            val remoteInstalledModuleInfo = remoteModuleInfo.installedRecord()
            if (downloadTask.isSucceed && remoteInstalledModuleInfo != null) {
                notifySucceed(remoteInstalledModuleInfo)
            } else {
                notifyFailed(
                    FailedReason.LoadFailed().apply {
                        message = downloadTask.failedReason ?: "资源文件下载失败，请检查网络后重试"
                    }
                )
            }

            log(TAG, "localFirstJob -> end")
        }

    /**
     * Unlike load, a duplicate call while a check is still running is answered with onUpdateError
     * rather than being silently dropped.
     */
    override fun checkForUpdates(updateCallback: UpdateCallback) {
        debug(TAG, "checkForUpdates -> begin")
        if (checkForUpdatesJob?.isActive == true) {
            updateCallback.onUpdateError("checkForUpdates正在执行中，请勿重复执行")
            debug(TAG, "checkForUpdatesJob -> already active")
            return;
        }
        checkForUpdatesJob?.cancel()
        checkForUpdatesJob = checkForUpdatesJob(updateCallback)
        debug(TAG, "checkForUpdates -> end")
    }

    /**
     * The check mirrors the remote-first decision order but never uses silent upgrade or progress
     * reporting. Every outcome goes to the given callback, either as an error or through
     * notifyUpdateModule. Uncaught exceptions go to CheckForUpdatesExceptionHandler with that
     * callback.
     */
    private fun checkForUpdatesJob(callback: UpdateCallback) =
        coroutineScope.launch(
            CheckForUpdatesExceptionHandler(CoroutineExceptionHandler.Key, this, callback) + Dispatchers.IO
        ) {
            log(TAG, "checkForUpdatesJob -> start")

            val remoteModuleInfoDeferred = async(Dispatchers.IO, block = CheckUpdateRemoteFetch(this@ModuleLoader))
            val localModuleInfoDeferred = async(Dispatchers.IO, block = CheckUpdateLocalFetch(this@ModuleLoader))

            val remoteModuleInfo = remoteModuleInfoDeferred.await()
            val localModuleInfo = localModuleInfoDeferred.await()

            log(
                TAG,
                "checkForUpdatesJob -> localModuleInfo=$localModuleInfo, remoteModuleInfo=$remoteModuleInfo"
            )

            // In this path the not-registered case also deletes local module data, which neither
            // load job does.
            if (remoteModuleInfo == notRegisteredModule) {
                OfflineModuleRepository.deleteModule(offlineModule.moduleId)
                callback.onUpdateError("离线包[moduleId=${offlineModule.moduleId}]尚未在平台注册")
                return@launch
            }

            if (remoteModuleInfo == unavailableModule) {
                OfflineModuleRepository.deleteModule(offlineModule.moduleId)
                callback.onUpdateError("未配置[moduleId=${offlineModule.moduleId}]离线包")
                return@launch
            }

            if (remoteModuleInfo == null) {
                // With no remote result, the confirmed local record is compared with
                // currentModule. When load served that same local record, the callback therefore
                // gets onUpdateNotAvailable.
                if (localModuleInfo != null && localModuleInfo.confirmInstalled()) {
                    debug(TAG, "checkForUpdatesJob -> success! load from local")
                    notifyUpdateModule(localModuleInfo, callback)
                } else {
                    debug(TAG, "checkForUpdatesJob -> failed! local and remote not found")
                    callback.onUpdateError("获取[moduleId=${offlineModule.moduleId}]离线包资源失败，请检查网络后重试")
                }
                return@launch
            }

            val installedRemoteModule = remoteModuleInfo.installedRecord()
            if (installedRemoteModule != null) {
                log(TAG, "checkForUpdatesJob -> success! remote already installed")
                notifyUpdateModule(installedRemoteModule, callback)
                return@launch
            }

            // No progress job is started here. The failure message ignores
            // downloadTask.failedReason.
            val downloadTask = remoteModuleInfo.download(coroutineScope)
            downloadTask.join()
            val remoteInstalledModuleInfo = remoteModuleInfo.installedRecord()
            if (downloadTask.isSucceed && remoteInstalledModuleInfo != null) {
                notifyUpdateModule(remoteInstalledModuleInfo, callback)
            } else {
                callback.onUpdateError("资源文件下载失败，请检查网络后重试")
            }
            log(TAG, "checkForUpdatesJob -> end")
        }

    /**
     * Equality is decided by != on MppManifest. For example, if load served a local record and
     * this check downloaded a different remote record, the two compare unequal and
     * onUpdateAvailable receives the new one.
     */
    private fun notifyUpdateModule(
        installedRecord: MppManifest,
        callback: UpdateCallback
    ) {
        // Copying the property into a local val allows the null check to smart-cast it, and it
        // keeps the comparison on one consistent value.
        val currentModule = currentModule
        if (currentModule == null) {
            callback.onUpdateError("当前module为null，请确认是否已执行load")
            return
        }
        if (currentModule != installedRecord) {
            callback.onUpdateAvailable(installedRecord)
        } else {
            callback.onUpdateNotAvailable()
        }
    }
}
