/*
 * Room entity for an app manifest in table app_manifest, keyed by name, version and builtIn, so
 * one name and version can be stored once as built-in and once not. onlineEntries is stored
 * through MapTypeConverter.
 */
package com.ixmeto.offlinemodule.internal.data.model

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.TypeConverters
import com.ixmeto.offlinemodule.internal.data.convert.MapTypeConverter

@Keep
@Entity(tableName = "app_manifest", primaryKeys = ["name", "version", "builtIn"])
@TypeConverters(MapTypeConverter::class)
data class AppManifest(
    /**
     * 是否为内置模块
     */
    var builtIn: Boolean,
    /**
     * 包名
     */
    val name: String,
    /**
     * 版本号
     */
    val version: String,
    /**
     * icon
     */
    val logo: String?,
    /**
     * 启动页
     */
    val launchCover: String?,
    /**
     * 线上bundle地址，key 为appId(js文件名)，value为线上地址
     */
    val onlineEntries: MutableMap<String, String>
) {
    /**
     * 多bundle模式,数组存储bundle的加载顺序
     */
    @Ignore
    var packageOrder: List<String>? = null
}
