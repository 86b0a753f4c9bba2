package app.resids

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.common.ToastHelper
import app.common.runOnMain

/**
 * Opens a map app at a point: Tencent Map when the page gives its referer key and it is
 * installed, else any app that shows a geo: point.
 */
object MapLauncher {
    fun openMap(activity: Activity, longitude: String, latitude: String, tencentReferer: String) {
        val uris = listOfNotNull(
            if (tencentReferer.isNotEmpty()) "qqmap://map/marker?marker=coord:$latitude,$longitude&referer=$tencentReferer" else null,
            "geo:$latitude,$longitude?q=$latitude,$longitude"
        )
        for (uri in uris) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            if (intent.resolveActivity(activity.packageManager) != null) {
                runOnMain { activity.startActivity(intent) }
                return
            }
        }
        ToastHelper.showToast(activity, "未安装地图应用")
    }
}
