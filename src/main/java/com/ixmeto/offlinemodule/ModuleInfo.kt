package com.ixmeto.offlinemodule

import com.ixmeto.offlinemodule.internal.data.model.MppManifest

/**
 * @Description 模块信息数据类
 */
data class ModuleInfo(
    val mppManifest: MppManifest?,
    val activeResourceMap: MutableMap<String, String>? = null,
    val inactiveResourceUrl: MutableSet<String>? = null
)
