package app.wxapi

import android.content.Context
import android.content.pm.PackageManager
import app.webinit.AppInitializer
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Holds the WeChat OpenSDK api that XSWxApi.initWx registers with the page's app id.
 */
object WxApiHolder {

    private var wxApi: IWXAPI? = null

    fun register(context: Context, appId: String): Boolean {
        val api = WXAPIFactory.createWXAPI(context, appId)
        wxApi = api
        return api.registerApp(appId)
    }

    fun api(): IWXAPI? = wxApi

    /** Whether the WeChat app is installed; answers before the api is registered too. */
    fun isInstalled(): Boolean = try {
        AppInitializer.getApplication().packageManager.getPackageInfo("com.tencent.mm", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
