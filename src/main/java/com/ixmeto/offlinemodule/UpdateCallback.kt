package com.ixmeto.offlinemodule

import com.ixmeto.offlinemodule.internal.data.model.MppManifest

/**
 * @Description 更新回调接口
 */
interface UpdateCallback {
    /**
     * 检查到模型可更新
     */
    fun onUpdateAvailable(mppManifest: MppManifest)

    /**
     * 当前版本已是最新版本
     */
    fun onUpdateNotAvailable()

    /**
     * 接口错误回调
     */
    fun onUpdateError(msg: String)
}
