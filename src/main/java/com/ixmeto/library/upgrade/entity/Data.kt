package com.ixmeto.library.upgrade.entity

/**
 * 更新实体类
 */
data class Data(
    val appDistributionLink: String? = "",
    val changeLog: String? = "",
    val downloadPath: String? = "",
    val forceUpdate: Boolean? = false,
    val minSupportVersion: String?,
    val shortVersion: String? = "0",
    val version: String? = "0.0.0"
)
