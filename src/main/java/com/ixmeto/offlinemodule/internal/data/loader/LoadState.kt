/*
 * Sealed load states. Each instance holds its own progress, description and failure reason, and
 * only code inside this module can set progress and description.
 */
package com.ixmeto.offlinemodule.internal.data.loader

sealed class LoadState {

    /**
     * 空闲中
     */
    class IDLE : LoadState()

    /**
     * 加载中
     */
    class LOADING : LoadState()

    /**
     * 加载失败了
     */
    class Failed : LoadState()

    /**
     * 加载成功了
     */
    class Succeed : LoadState()

    var progress = 0
        internal set

    var progressDesc = ""
        internal set

    var failedReason: FailedReason = FailedReason.Nop()

    override fun toString(): String {
        return "${this.javaClass.simpleName}(progress=$progress, progressDesc='$progressDesc', failedReason=$failedReason)"
    }

}
