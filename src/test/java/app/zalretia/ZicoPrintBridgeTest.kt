/*
 * These tests drive XSZicoPrintApi.invokeMethod, which runs a list of printer actions in order.
 * Before each test the static ZicoPrinter link is dropped and a printer is bonded. selectDevice
 * picks that printer from a dialog and leaves its socket in ZicoPrinter.socket, where later calls
 * find it. CpclPrinter is then attached to the socket's shadow streams on a daemon thread. It
 * records the CPCL bytes and answers the model and status queries, so the test can read the
 * commands back as text. Other tests check that the first failing action ends the call with its
 * name in the message, and how selectDevice fails.
 */
package app.zalretia

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import app.jsbridge.PageScripts
import app.jsbridge.PluginPage
import app.printer.ZicoPrinter
import app.printer2.idleUntil
import printer.bondPrinter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * A CPCL printer at the other end of the link: keeps what it is sent, answers the model query
 * (GS J 1) with "zk" and the status query (ESC h) with its status.
 */
class CpclPrinter(private val input: InputStream, private val output: OutputStream, var model: String = "zk") : Thread("CpclPrinter") {
    /**
     * Guarded by its own lock, because run() writes on the printer thread while text() reads on
     * the test thread.
     */
    private val received = ByteArrayOutputStream()
    /**
     * Volatile, so the test thread's false reaches the loop. The flag is checked only between
     * bytes.
     */
    @Volatile var running = true

    /**
     * A daemon thread, so a printer still waiting in read() does not keep the test JVM alive.
     */
    init { isDaemon = true }

    override fun run() {
        // The last three bytes, oldest first, so a query is recognised even when it arrives split
        // across writes.
        val last = IntArray(3)
        while (running) {
            val b = try { input.read() } catch (e: IOException) { sleep(10); continue } // the writing thread has ended
            if (b < 0) break
            synchronized(received) { received.write(b) }
            last[0] = last[1]; last[1] = last[2]; last[2] = b
            // GS J 1 (1D 4A 01) is answered with the model text, for example "zk". ESC h (1B 68)
            // is answered with a single 0 byte as the status. Any other byte needs no reply, and
            // the loop reads on.
            val reply = when {
                last.contentEquals(intArrayOf(0x1D, 0x4A, 0x01)) -> model.toByteArray()
                last[1] == 0x1B && last[2] == 0x68 -> byteArrayOf(0)
                else -> continue
            }
            // Written to the feeder, which is what the app reads from the socket.
            output.write(reply)
            output.flush()
        }
    }

    // One character a byte: a logo's raw bytes cannot join the command that follows them, as a double-byte GBK character would.
    fun text() = synchronized(received) { String(received.toByteArray(), Charsets.ISO_8859_1) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZicoPrintBridgeTest {

    private val page = PluginPage()
    private val scripts = PageScripts(page)
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * The runtime permissions selectDevice asks for. selectDeviceWaitsForTheGate denies them.
     */
    private val bluetooth = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    @Before
    fun printerBonded() {
        // ZicoPrinter keeps its socket in a static field across tests. Disconnecting first keeps
        // an earlier test's link out of this one.
        ZicoPrinter(page.activity).disconnect()
        bondPrinter(page, "00:11:22:33:44:31", "CC3-Printer")
    }

    /**
     * Wraps the given action objects in the data array. With no actions the array is empty, and
     * the bridge refuses it.
     */
    private fun invoke(vararg actions: String) = scripts.request("XSZicoPrintApi.invokeMethod", """{"data":[${actions.joinToString(",")}]}""")

    /** Picks the first bonded printer in the dialog that selectDevice shows. */
    private fun selectDevice(): String {
        // call returns at once, so the dialog can be answered while the call still waits.
        val call = scripts.call("XSZicoPrintApi.invokeMethod", """{"data":[{"action":"selectDevice"}]}""")
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        return scripts.await(call)["flag"].asString
    }

    @Test
    fun printsAPageOnTheSelectedPrinter() {
        assertEquals("success", selectDevice())
        // The link outlives the call: the next call prints on it.
        val socket = shadowOf(ZicoPrinter.socket)
        // The socket's output sink holds what the app writes, so it is the printer's input. The
        // feeder is what the app reads back.
        val printer = CpclPrinter(socket.outputStreamSink, socket.inputStreamFeeder)
        printer.start()
        val answer = invoke(
            """{"action":"isZicoCC3"}""", """{"action":"getStatus"}""",
            """{"action":"pageSetup","params":{"pageWidth":400,"pageHeight":300}}""",
            """{"action":"drawText","params":{"textX":10,"textY":20,"text":"Price","fontSize":2,"bold":1}}""",
            """{"action":"drawText","params":{"textX":10,"textY":60,"width":60,"height":100,"text":"abcdefghij","fontSize":2}}""",
            """{"action":"drawQrCode","params":{"startX":200,"startY":50,"text":"hello","ver":4,"lel":1}}""",
            """{"action":"drawBarCode","params":{"startX":5,"startY":50,"text":"12345","type":14,"rotate":false,"linewidth":1,"height":60}}""",
            """{"action":"drawLogo","params":{"startX":0,"startY":200}}""",
            """{"action":"drawLine","params":{"lineWidth":2,"startX":0,"startY":0,"endX":100,"endY":0}}""",
            """{"action":"drawBox","params":{"lineWidth":3,"topLeftX":1,"topLeftY":2,"bottomRightX":300,"bottomRightY":200}}""",
            """{"action":"print","params":{"skip":1}}""", """{"action":"disconnect"}""")
        assertEquals("success", answer["flag"].asString)
        // The printer thread may still be reading when the call answers, so the test waits until
        // PRINT has arrived.
        idleUntil { printer.text().contains("PRINT\r\n") }
        val cpcl = printer.text()
        // The pageSetup header gives offset 0, 200 by 200 resolution, height 300 and quantity 1,
        // followed by the page width.
        assertTrue(cpcl, cpcl.contains("! 0 200 200 300 1\r\nPAGE-WIDTH 400 \r\nGAP-SENSE\r\n"))
        assertTrue(cpcl, cpcl.contains("CG 25 84 0 200 \n")) // the logo, scaled to 200 x 84
        assertTrue(cpcl, cpcl.contains("SETBOLD 1\r\nT 24 0 10 20 Price\r\n"))
        // "abcdefghij" in a box 60 wide is split into two lines of five characters, the second at
        // y 84, 24 below the first.
        assertTrue(cpcl, cpcl.contains("T 24 0 10 60 abcde\r\n") && cpcl.contains("T 24 0 10 84 fghij\r\n"))
        // Barcode type 14 is sent as BARCODE 128, with line width 1 and height 60.
        assertTrue(cpcl, cpcl.contains("BARCODE 128 1 1 60 5 50 12345\r\n"))
        assertTrue(cpcl, cpcl.contains("BARCODE QR 200 50 M 2 U 4\r\nMA,hello\r\nENDQR\r\n"))
        // The line and the box may arrive in either order, so both orders are accepted.
        assertTrue(cpcl, cpcl.contains("LINE 0 0 100 0 2\r\nBOX 1 2 300 200 3\r\n") || cpcl.contains("BOX 1 2 300 200 3\r\nLINE 0 0 100 0 2\r\n"))
        // The print's own connection check sends its status query (ESC h) on a thread of its own, before or after the page.
        assertTrue(cpcl, cpcl.replace("\u001bh", "").endsWith("FORM\r\nPRINT\r\n"))
        // The disconnect action cleared the shared socket.
        assertNull(ZicoPrinter.socket)
        printer.running = false
    }

    @Test
    fun theFirstFailureStopsTheCommands() {
        // With no actions, the call fails before any action runs.
        assertEquals("调用失败，data 为空", invoke()["msg"].asString)
        // No printer connected: the status fails and the page is not set up.
        assertEquals("调用 getStatus 失败，请检查调用方式", invoke("""{"action":"getStatus"}""", """{"action":"pageSetup"}""").get("msg").asString)
        // feed also fails with no printer connected, and the message names it.
        assertEquals("调用 feed 失败，请检查调用方式", invoke("""{"action":"feed"}""")["msg"].asString)
        // Another model answers otherwise.
        selectDevice()
        val socket = shadowOf(ZicoPrinter.socket)
        // With model "xx", the printer does not answer "zk", so isZicoCC3 fails.
        val printer = CpclPrinter(socket.outputStreamSink, socket.inputStreamFeeder, model = "xx")
        printer.start()
        assertEquals("调用 isZicoCC3 失败，请检查调用方式", invoke("""{"action":"isZicoCC3"}""")["msg"].asString)
        printer.running = false
    }

    @Test
    fun selectDeviceWaitsForTheGate() {
        // With no bonded printer, selectDevice fails without showing a dialog.
        shadowOf(adapter).setBondedDevices(emptySet())
        assertEquals("fail", selectDeviceWithoutDialog())
        shadowOf(adapter).setEnabled(false)
        assertEquals("fail", selectDeviceWithoutDialog())
        // With Bluetooth off, the call fails and asks the system to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(page.activity).nextStartedActivity.action)
        shadowOf(page.activity.application).denyPermissions(*bluetooth)
        val denied = scripts.call("XSZicoPrintApi.invokeMethod", """{"data":[{"action":"selectDevice"}]}""")
        idleUntil { shadowOf(page.activity).lastRequestedPermission != null }
        val request = shadowOf(page.activity).lastRequestedPermission
        // Every requested permission is denied, so the waiting call ends with the selectDevice
        // failure.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("调用 selectDevice 失败，请检查调用方式", scripts.await(denied)["msg"].asString)
    }

    private fun selectDeviceWithoutDialog() = invoke("""{"action":"selectDevice"}""")["flag"].asString
}
