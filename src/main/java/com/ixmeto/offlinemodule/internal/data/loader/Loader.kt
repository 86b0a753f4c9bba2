package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.LoadMode
import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.UpdateCallback
import com.ixmeto.offlinemodule.internal.data.cleaner.Cleaner
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.LocalDataSource
import com.ixmeto.offlinemodule.internal.utilities.debug
import com.ixmeto.offlinemodule.internal.utilities.info
import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Loader 的基类，用于 load 模块数据
 * candidateModule 只会有两个状态，null 或者一个 MppManifest。第一次加载成功时，直接将 module 放到 currentModule。
 * 后续本地如果有已安装的新 module，放在 candidateModule 当中，调用 refresh 时再将 currentModule 切换到 candidateModule。
 *
 *   Idle - > LOADING ->  FAILED
 * |
 *  --------> SUCCESS
 */
internal abstract class Loader(
    val offlineModule: OfflineModule,
    val coroutineScope: CoroutineScope
) {

    /** 加载状态的 flow **/
    private val stateFlow: MutableStateFlow<LoadState> = MutableStateFlow(LoadState.IDLE())

    /** Current loadState **/
    private var state: LoadState = stateFlow.value

    /**
     * Written from the collector coroutine on Dispatchers.Default and read from callers, hence
     * volatile.
     */
    @Volatile
    private var candidateModuleValue: MppManifest? = null
    /**
     * Seeded from candidateModuleValue, which is still null here, so the flow starts at null.
     */
    private val candidateModuleFlow = MutableStateFlow(candidateModuleValue)

    var checkForUpdatesJob: Job? = null

    @Volatile
    private var currentModuleValue: MppManifest? = null

    /** The module loaded so far, null before the first success **/
    val currentModule: MppManifest?
        @JvmName("currentModule") get() = currentModuleValue

    var loaderJob: Job? = null

    open fun load(loadMode: LoadMode) {}

    open fun checkForUpdates(updateCallback: UpdateCallback) {}

    init {
        // Watches local module rows for the whole life of the scope; envName must be set or the
        // non-null assertion throws.
        coroutineScope.launch(Dispatchers.Default) {
            val localModuleFlow: Flow<List<MppManifest>> = LocalDataSource.getModuleInfoFlow(
                moduleId = offlineModule.moduleId,
                envName = offlineModule.envName!!,
                null
            )
            localModuleFlow.collect(InstalledModuleCollector(this@Loader))
        }
    }

    /** Update the candidate module with the first installed local module **/
    fun updateCandidateModule(module: MppManifest?) {
        debug(TAG, "updateCandidateModule -> module=$module")
        debug(TAG, "updateCandidateModule -> currentModule=${currentModuleValue}")
        debug(TAG, "updateCandidateModule -> candidateModule=${candidateModuleValue}")
        // A null module always passes so the candidate can be cleared; a module equal to the
        // current one is never made a candidate.
        if (module == null || currentModuleValue != module) {
            candidateModuleValue = module
            debug(TAG, "updateCandidateModule -> update candidateModule$candidateModuleValue")
            //Only publish the candidate module once a current module has been loaded
            if (currentModuleValue != null) {
                candidateModuleFlow.value = candidateModuleValue
                debug(TAG, "updateCandidateModule -> update candidateModuleFlow.value")
            }
        }
        log(TAG, "updateCandidateModule -> currentModule=${currentModuleValue}, candidateModule=${candidateModuleValue}")
    }

    /** 候选 module 的 flow **/
    fun getCandidateModule(): Flow<MppManifest?> = candidateModuleFlow

    /** 获取一个 Module 的状态 flow **/
    fun state(): Flow<LoadState> = stateFlow

    /** 获取当前已经加载的 module **/
    fun getCurrentModule(): MppManifest? {
        log(TAG, "getCurrentModule -> currentModule=${currentModuleValue}")
        return currentModuleValue
    }

    /** notify module load progress **/
    fun notifyProgress(progress: Int, desc: String) {
        // Progress is only reported before the first success and only when the value changes, e.g.
        // repeated 40s emit once.
        if (currentModuleValue == null && progress != state.progress) {
            state = LoadState.LOADING().apply {
                this.progress = progress
                this.progressDesc = desc
            }
            stateFlow.value = state
            info(TAG, "notifyProgress! currentState=$state")
        }
    }

    /** 修改 Module 的状态，设置为失败，保留原因 **/
    fun notifyFailed(reason: FailedReason) {
        //only set it if current module is null
        if (currentModuleValue == null) {
            state = LoadState.Failed().apply {
                this.failedReason = reason
            }
            stateFlow.value = state
            log(TAG, "notifyFailed! currentState=$state")
        }
    }

    /** 修改 Module 的状态，设置为成功 **/
    fun notifySucceed(module: MppManifest) {
        //only set it if current module is null
        if (currentModuleValue == null) {
            // Set before addActiveModule so later notify calls are ignored; the first success
            // wins.
            currentModuleValue = module
            addActiveModule(module)

            // A candidate equal to the module just loaded is dropped, since it is already current.
            if (candidateModuleValue == module) {
                candidateModuleValue = null
            }

            state = LoadState.Succeed().apply {
                this.progress = 100
                this.progressDesc = "加载成功"
            }
            stateFlow.value = state
            log(TAG, "notifySucceed! currentModule=$currentModuleValue, candidateModule=$candidateModuleValue")
        }
    }

    /** 用候选 module 替换当前已加载的 module **/
    fun refresh(): MppManifest? {
        // With no candidate the current module is kept and returned unchanged; a candidate taken
        // here is cleared from candidateModuleFlow too.
        if (candidateModuleValue != null) {
            currentModuleValue = candidateModuleValue
            candidateModuleValue = null
            candidateModuleFlow.value = null
        }
        log(TAG, "refresh -> currentModule=$currentModuleValue, candidateModule=$candidateModuleValue")
        return currentModuleValue
    }

    companion object {

        /**
         * Shared across all loaders in the process; a plain HashSet with no locking.
         */
        private val activeModule = HashSet<MppManifest>()

        /** 添加到活动 module */
        fun addActiveModule(mppManifest: MppManifest) {
            log(TAG, "addActiveModule -> mppManifest=$mppManifest")
            // The install directory is cleaned only the first time a manifest becomes active.
            if (!activeModule.contains(mppManifest)) {
                activeModule.add(mppManifest)
                //清理安装目录
                Cleaner.cleanInstallDir(mppManifest)
            }
        }

        /** 是否为活动 module */
        fun isActiveModule(manifest: MppManifest?) = activeModule.contains(manifest)

        /** Tag **/
        private const val TAG = "Loader"
    }
}
