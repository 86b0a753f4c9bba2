/*
 * Stores an app manifest in the local database, checks URLs and module manifests, and computes a
 * percentage rounded down to two decimals.
 */
package com.ixmeto.offlinemodule.internal.utilities

import com.ixmeto.offlinemodule.internal.appVersion
import com.ixmeto.offlinemodule.internal.data.AppDatabase
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.notRegisteredModule
import com.ixmeto.offlinemodule.internal.data.repository.unavailableModule
import java.math.BigDecimal

/**
 * A version mismatch with appVersion is only logged and the row is still inserted. Database errors
 * are caught and logged, so callers never get an exception.
 */
internal fun AppManifest.insert(builtin: Boolean = false) {
    if (version != appVersion) {
        log("AppManifest.insert", "insert failed! $version not match appVersion $appVersion")
    }
    builtIn = builtin
    runCatching {
        AppDatabase.getInstance().appManifestDao().insert(this)
    }.onSuccess {
        log("AppManifest.insert", "insert success, $this")
    }.onFailure {
        log("AppManifest.insert", "insert failed! ${it.message}, $this")
    }
}

internal fun String.isHttpUrl(): Boolean {
    return startsWith("http://") || startsWith("https://")
}

/**
 * Null and the two sentinel manifests all count as invalid.
 */
internal fun MppManifest?.isValid(): Boolean {
    return this != null && this != notRegisteredModule && this != unavailableModule
}

/**
 * Returns value as a percentage of total, rounded down to two decimals, and 0.0 when total is zero
 * or negative; for example, value 1 and total 3 give 100/3, which becomes 33.33.
 */
internal fun ratio(value: Long, total: Long): Double {
    if (total <= 0L) {
        return 0.0
    }

    val percentValue = (value * 100.0).toBigDecimal()
    val totalValue = (total * 1.0).toBigDecimal()

    return percentValue.divide(totalValue, 2, BigDecimal.ROUND_FLOOR).toDouble()
}
