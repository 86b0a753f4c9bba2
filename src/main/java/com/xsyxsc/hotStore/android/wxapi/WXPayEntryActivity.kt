/*
 * Passes WeChat's incoming intent to the SDK's handler and finishes at once, so nothing is shown.
 * A pay response is rebroadcast inside the app with its error code and text.
 */
package com.xsyxsc.hotStore.android.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.wxapi.WxApiHolder
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat opens this screen with the result of a payment; it hands the result to XSWxApi.requestPayment.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no API instance, the intent is not handled and no result is broadcast.
        WxApiHolder.api()?.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        // Responses of any other type are dropped.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Receivers match on this exact action string and read the errcode and errStr extras.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                Intent("com.ixmeto.action.localBoradcast.wxApyResult").putExtra("errcode", resp.errCode).putExtra("errStr", resp.errStr)
            )
        }
    }
}
