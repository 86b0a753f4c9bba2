/*
 * Reads manifest meta-data values and stores the privacy-agreement flag in PreferenceStore under
 * "key_agreement". isAgreedCache is an in-memory flag that nothing here syncs with the store.
 */
package crash

import android.content.Context
import android.content.pm.PackageManager
import app.common.PreferenceStore

object PrivacyAgreement {
    fun getMetaData(context: Context, key: String): String {
        val applicationInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        val data = applicationInfo.metaData
        val value = data?.get(key)
        // A missing meta-data bundle or key gives an empty string.
        return value?.toString() ?: ""
    }

    val isAgreed: Boolean
        get() = PreferenceStore.getBoolean("key_agreement", false)

    var isAgreedCache = false

    fun setAgreed(agreed: Boolean) {
        PreferenceStore.putBoolean("key_agreement", agreed)
    }
}
