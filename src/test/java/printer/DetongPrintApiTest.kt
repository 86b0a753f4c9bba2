/*
 * Robolectric tests of the XSDetongPrintApi calls on a page with a shadow Bluetooth printer.
 * bondPrinter grants the Bluetooth permissions, enables the adapter and bonds one named device.
 * The tests go through PageScripts: request answers a call at once, while call and await take
 * answers and events that come later. One test prints a job to a FakePrinter attached to the
 * shadow socket's streams. Others check missing parameters and the gate each call passes through:
 * Bluetooth off, no bonded device, permissions denied.
 */
package printer

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import app.bluetooth.SocketConnection
import app.jsbridge.PageScripts
import app.jsbridge.PluginPage
import app.printer2.DeviceHolder.AdapterEvent
import app.printer2.DeviceHolder.ConnectionState
import app.printer2.DeviceHolder.CopyStatus
import app.printer2.FakePrinter
import app.printer2.PrinterManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Bluetooth on, its permissions granted, and one bonded printer: what a printer plug-in finds. */
internal fun bondPrinter(page: PluginPage, address: String, name: String) {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    // Both scan and connect permissions are granted on the application, which the printer calls
    // check before running.
    shadowOf(page.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(adapter).setEnabled(true)
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setName(name)
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
    // The bonded set holds only this device, so getAllPrinters lists just its name.
    shadowOf(adapter).setBondedDevices(setOf(device))
}

/**
 * Native graphics mode lets drawing text, barcodes and QR codes render real bitmaps.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetongPrintApiTest {

    private val page = PluginPage()
    private val scripts = PageScripts(page)
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val bluetooth = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * Runs before each test, so every test starts with the same bonded printer "B1-10515678".
     */
    @Before
    fun printerBonded() {
        PrinterManager.instance = null // each test's application has a printer stack of its own
        bondPrinter(page, "00:11:22:33:44:21", "B1-10515678")
    }

    /**
     * Returns the "result" field under "data"; params default to an empty JSON object.
     */
    private fun result(method: String, params: String = "{}") =
        scripts.request("XSDetongPrintApi.$method", params)["data"].asJsonObject["result"]

    /**
     * Waits for the next event with this name and reads an int field, which the tests compare with
     * enum ordinals.
     */
    private fun event(name: String, key: String) = scripts.await("XSDetongPrintApi.$name")["data"].asJsonObject[key].asInt

    @Test
    fun printsALabelOnTheBondedPrinter() {
        assertEquals("[\"B1-10515678\"]", result("getAllPrinters").toString())
        assertFalse(result("isPrinterOpened").asBoolean)
        assertTrue(result("openPrinter", """{"printerName":"B1-10515678"}""").asBoolean)
        // openPrinter answers true before the connection completes; the states Connecting and then
        // Connected arrive as events.
        assertEquals(ConnectionState.Connecting.ordinal, event("onStateChange", "state"))
        assertEquals(ConnectionState.Connected.ordinal, event("onStateChange", "state"))
        assertTrue(result("isPrinterOpened").asBoolean)
        // The transport is taken as a SocketConnection so the fake printer can use its shadow
        // socket.
        val socket = shadowOf((PrinterManager.getInstance().transport as SocketConnection).socket)
        // FakePrinter gets the socket's output sink and input feeder.
        val printer = FakePrinter(socket.outputStreamSink, socket.inputStreamFeeder)
        printer.start()

        assertTrue(result("startJob", """{"width":40,"height":30,"orientation":90}""").asBoolean)
        assertTrue(result("setItemHorizontalAlignment", """{"alignment":1}""").asBoolean)
        assertTrue(result("drawText", """{"text":"Price 12.50","x":2,"y":2,"width":36,"height":8,"fontHeight":4}""").asBoolean)
        assertTrue(result("draw1DBarcode", """{"text":"12345","type":14,"x":2,"y":10,"width":36,"height":10,"textHeight":3}""").asBoolean)
        assertTrue(result("draw2DQRCode", """{"text":"hello","x":2,"y":21,"width":8}""").asBoolean)
        assertTrue(result("commitJob", """{"copies":2}""").asBoolean)
        // Skips progress events until one reports CopyStatus.Success.
        while (event("onPrintProgress", "progress") != CopyStatus.Success.ordinal) continue
        // The job over, the page hears the printer is connected again.
        assertEquals(ConnectionState.Printing.ordinal, event("onStateChange", "state"))
        assertEquals(ConnectionState.Connected.ordinal, event("onStateChange", "state"))
        // The fake printer got the job's setup, then the page twice.
        assertEquals(2, printer.pages())

        assertTrue(result("closePrinter").asBoolean)
        assertFalse(result("isPrinterOpened").asBoolean)
        printer.running = false
    }

    @Test
    fun drawingNeedsItsParameters() {
        // A missing fontHeight fails with a message naming that parameter.
        assertEquals("参数 fontHeight 不能为空", scripts.request("XSDetongPrintApi.drawText",
            """{"text":"a","x":0,"y":0,"width":9,"height":9}""")["msg"].asString)
        assertEquals("参数 orientation 不能为空", scripts.request("XSDetongPrintApi.startJob", """{"width":40,"height":30}""")["msg"].asString)
        // Nothing drawn: no page to print.
        assertFalse(result("commitJob").asBoolean)
    }

    @Test
    fun eachCallWaitsForTheGate() {
        // Bluetooth off: the call asks to turn it on, and fails when that is refused.
        shadowOf(adapter).setEnabled(false)
        // The call is left pending: with the adapter off, it first asks to enable Bluetooth by
        // starting ACTION_REQUEST_ENABLE for a result.
        val refused = scripts.call("XSDetongPrintApi.isPrinterOpened")
        var ask = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.action)
        // RESULT_CANCELED makes the pending call fail with the Bluetooth-off message.
        shadowOf(page.activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertEquals("蓝牙未打开，请前往设置页中开启蓝牙选项", scripts.await(refused)["msg"].asString)
        // Turned on: the call goes on, and the page hears of the adapter.
        val accepted = scripts.call("XSDetongPrintApi.getAllPrinters")
        ask = shadowOf(page.activity).nextStartedActivityForResult
        // The adapter is switched on before RESULT_OK arrives, so the call finds Bluetooth enabled
        // when it resumes.
        shadowOf(adapter).setEnabled(true)
        shadowOf(page.activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        assertEquals("[\"B1-10515678\"]", scripts.await(accepted)["data"].asJsonObject["result"].toString())
        // A STATE_ON broadcast reaches the page as an onProgressInfo event carrying
        // AdapterEnabled.
        page.activity.application.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        assertEquals(AdapterEvent.AdapterEnabled.ordinal, event("onProgressInfo", "info"))

        shadowOf(adapter).setBondedDevices(emptySet())
        // With no bonded device, openPrinter fails with the not-connected message.
        assertEquals("未连接任何蓝牙设备，请前往系统设置中链接蓝牙打印机", scripts.request("XSDetongPrintApi.openPrinter")["msg"].asString)

        shadowOf(page.activity.application).denyPermissions(*bluetooth)
        val denied = scripts.call("XSDetongPrintApi.startJob")
        val request = shadowOf(page.activity).lastRequestedPermission
        // Each requested permission is answered PERMISSION_DENIED, so the pending startJob fails
        // with the authorization message.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("权限获取失败，请先授权", scripts.await(denied)["msg"].asString)
    }
}
