/*
 * Runs XSScanApi.scan end to end under Robolectric: page.call returns a stub, the test answers the
 * permission request the page made, starts the scan activity from its recorded intent, feeds it a
 * QR frame or presses back, and hands the activity's result back to the page. page.answer(stub)
 * then gives the JSON the page received. Native graphics mode lets the frame be decoded for real.
 */
package app.scan.bridge

import android.Manifest
import android.content.pm.PackageManager
import app.jsbridge.PluginPage
import com.ixmeto.scan.api.XsScanActivity
import com.ixmeto.scan.api.qrFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanBridgeTest {

    private val page = PluginPage()

    /** The system's answer to the page's last permission request. */
    private fun answer(result: Int) {
        // Only the newest permission request is answered.
        val request = shadowOf(page.activity).lastRequestedPermission
        // Granting through the shadow application first keeps later permission checks in line with
        // the answer given.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(page.activity.application).grantPermissions(*request.requestedPermissions)
        // Every requested permission gets the same result.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        ShadowLooper.idleMainLooper()
    }

    /** Calls scan with the camera granted before, grants storage and opens the scan screen the page started. */
    private fun openScan(params: String): Pair<String, XsScanActivity> {
        // Camera is granted ahead, so the one request answered is expected to be for storage.
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val stub = page.call("XSScanApi.scan", params)
        answer(PackageManager.PERMISSION_GRANTED)
        return stub to Robolectric.buildActivity(XsScanActivity::class.java, scanStarted()!!.intent).setup().get()
    }

    /** The scan screen's start among the page's started activities (the permission requests are some). */
    private fun scanStarted() = generateSequence { shadowOf(page.activity).nextStartedActivityForResult }
        .firstOrNull { it.intent.component?.className == XsScanActivity::class.java.name }

    /** Hands the scan screen's result back to the page, as the system does. */
    private fun XsScanActivity.returnTo(stub: String) =
        shadowOf(page.activity).receiveResult(intent, shadowOf(this).resultCode, shadowOf(this).resultIntent).let { page.answer(stub)!! }

    @Test
    fun scanReturnsTheScannedCode() {
        val (stub, scan) = openScan("""{"isFlashLight":false}""")
        assertFalse(scan.scanConfig.showFlashButton)
        scan.cameraScan.analyze(qrFrame("C-300"))
        // Lets the result posted after decoding reach the main thread.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        val answer = scan.returnTo(stub)
        assertEquals("success", answer["flag"].asString)
        assertEquals("C-300", answer["data"].asJsonObject["result"].asString)
    }

    @Test
    fun cancelledScanReturnsAnEmptyResult() {
        val (stub, scan) = openScan("{}")
        // Backing out is expected to succeed with an empty result, not to fail.
        scan.onBackPressed()
        assertEquals("", scan.returnTo(stub)["data"].asJsonObject["result"].asString)
    }

    @Test
    fun refusedPermissionFails() {
        // Camera is not granted here, so the denied answer covers the permission the page asked
        // for.
        val stub = page.call("XSScanApi.scan")
        answer(PackageManager.PERMISSION_DENIED)
        assertEquals("权限获取失败", page.answer(stub)!!["msg"].asString)
        // No scan screen may be started after a refusal.
        assertNull(scanStarted())
    }
}
