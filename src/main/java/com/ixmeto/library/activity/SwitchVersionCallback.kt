/*
 * Callback usable wherever a (WebData) -> Unit is expected; a result code of -999888 is set on the
 * given activity, which then finishes, and any other code does nothing.
 */
package com.ixmeto.library.activity

import app.common.Logger2
import launcher.WebData

class SwitchVersionCallback(private val activity: MiniProgramInfoActivity) :
    (WebData) -> Unit {
    override fun invoke(data: WebData) {
        this.onSwitchResult(data)
    }

    fun onSwitchResult(data: WebData) {
        Logger2.debug("hhh---,switch version")
        if (data.resultCode == -999888) {
            activity.setResult(-999888)
            activity.finish()
        }
    }
}
