/*
 * Drives the permission bridge methods through a PluginPage. checkPermission answers at once with
 * one boolean per type, while getPermission asks the system and answers the page only once the
 * activity gets the result. The answer helper plays the system's part: it grants or denies
 * whatever the activity asked for last and passes the result to the activity.
 */
package app.bridge.permission

import android.Manifest
import android.content.pm.PackageManager
import app.jsbridge.PluginPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class XSPermissionApiTest {

    private val page = PluginPage()

    /** The system's answer to the page's last request, as the activity receives it. */
    private fun answer(result: Int) {
        val request = shadowOf(page.activity).lastRequestedPermission
        // On a grant, the application shadow must also hold the permission so that later checks
        // see it as granted.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(page.activity.application).grantPermissions(*request.requestedPermissions)
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    @Test
    fun checkReportsEachType() {
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Only camera was granted, so storage and nfc report false; nfc is accepted by the check
        // here although getPermission rejects it.
        val data = page.request("XSPermissionApi.checkPermission", """{"typeList":["camera","storage","nfc"]}""")["data"].asJsonObject
        assertEquals(true, data["camera"].asBoolean)
        assertEquals(false, data["storage"].asBoolean)
        assertEquals(false, data["nfc"].asBoolean)
    }

    @Test
    fun getAsksAndReportsTheGrant() {
        val stub = page.call("XSPermissionApi.getPermission", """{"type":"camera"}""")
        // Until the system answers, the call has no reply.
        assertNull(page.answer(stub))
        answer(PackageManager.PERMISSION_GRANTED)
        assertEquals("success", page.answer(stub)!!["flag"].asString)
        // Once granted, no more asking.
        assertEquals("success", page.request("XSPermissionApi.getPermission", """{"type":"camera"}""")["flag"].asString)
    }

    @Test
    fun refusalFailsAndOffersTheSettings() {
        val stub = page.call("XSPermissionApi.getPermission", """{"type":"bluetooth","isSetting":true}""")
        answer(PackageManager.PERMISSION_DENIED)
        // With isSetting set, a denial fails with a message naming the type and also brings up a
        // dialog.
        assertEquals("bluetooth 权限获取失败", page.answer(stub)!!["msg"].asString)
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun badParametersFail() {
        // An empty type list and a missing type each fail with their own message, and an unknown
        // type fails as well.
        assertEquals("调用失败，typeList 为空", page.request("XSPermissionApi.checkPermission", """{"typeList":[]}""")["msg"].asString)
        assertEquals("调用失败，type 为空", page.request("XSPermissionApi.getPermission", "{}")["msg"].asString)
        assertEquals("未知权限", page.request("XSPermissionApi.getPermission", """{"type":"nfc"}""")["msg"].asString)
    }
}
