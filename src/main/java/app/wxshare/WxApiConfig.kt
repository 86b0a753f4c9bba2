package app.wxshare

import android.content.Context
import app.wxapi.WxApiHolder

/**
 * 微信全局配置
 *
 * 只做【AppId 持有 + 初始化入口】。
 */
object WxApiConfig {

    private var appId: String = ""

    fun getAppId(): String = appId

    /**
     * 初始化微信
     * @return [WxApiHolder.register] 的注册结果
     */
    fun init(context: Context, appId: String): Boolean {
        this.appId = appId
        return WxApiHolder.register(context, this.appId)
    }
}
