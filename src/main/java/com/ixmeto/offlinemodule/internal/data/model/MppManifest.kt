/*
 * Room entity for a module manifest in table mpp_manifest, keyed by env, moduleId and md5, with
 * both maps stored through MapTypeConverter. Equality and hashing use only env, moduleId and
 * version, not the table key.
 */
package com.ixmeto.offlinemodule.internal.data.model

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.TypeConverters
import com.ixmeto.offlinemodule.internal.data.convert.MapTypeConverter

@Keep
@Entity(tableName = "mpp_manifest", primaryKeys = ["env", "moduleId", "md5"])
@TypeConverters(MapTypeConverter::class)
data class MppManifest(
    /**
     * 是否为内置模块
     */
    var builtIn: Boolean,
    /**
     * 环境
     */
    val env: String,
    /**
     * moduleId
     */
    val moduleId: String,
    /**
     * 下载路径
     */
    val downloadPath: String?,
    /**
     * 本地/网络模块md5值
     */
    var md5: String,
    /**
     * 版本号
     */
    val version: String,
    /**
     * js run-app url
     */
    val entryUrl: String,
    /**
     * 升级类型
     */
    val upgradeStrategy: Int,
    /**
     * 本次更新内容
     */
    var changelog: String?,
    /**
     * js 需要的资源同id映射
     */
    var resourceMap: Map<String, String>?,
    /**
     * js 需要的rule 同id映射
     */
    var ruleMap: Map<String, String>?
) {
    /**
     * Equality ignores md5 and builtIn, so a built-in and a non-built-in copy with the same env,
     * moduleId and version count as equal, and only one is kept in a HashSet.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        return other is MppManifest &&
                env == other.env &&
                moduleId == other.moduleId &&
                version == other.version
    }

    /**
     * Hashes the same three fields as equals with multiplier 31, so equal manifests always share a
     * hash; all three are non-null Strings.
     */
    override fun hashCode(): Int {
        var hash = env.hashCode()
        hash = 31 * hash + moduleId.hashCode()
        hash = 31 * hash + version.hashCode()
        return hash
    }

    /**
     * downloadPath, changelog, resourceMap and ruleMap are left out of the text.
     */
    override fun toString(): String {
        return "MppManifest(" +
                "builtIn=$builtIn, " +
                "env='$env', " +
                "moduleId='$moduleId', " +
                "md5='$md5', " +
                "version='$version', " +
                "entryUrl='$entryUrl', " +
                "upgradeStrategy=$upgradeStrategy" +
                ")"
    }
}
