package com.ixmeto.offlinemodule

/**
 * @Description 模块资源结果信息数据类
 */
data class ResourceResult(
    var url: String,
    var resource: String? = null,
    var mimeType: String? = null,
    var encoding: String? = null
)
