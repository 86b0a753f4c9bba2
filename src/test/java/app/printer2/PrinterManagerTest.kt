package app.printer2

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import app.bluetooth.SocketConnection
import app.printer2.DeviceHolder.AddressType
import app.printer2.DeviceHolder.ConnectionState
import app.printer2.DeviceHolder.CopyStatus
import app.printer2.DeviceHolder.PrintStatus
import app.printer2.DeviceHolder.PrinterAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrinterManagerTest {

    private val states = ArrayList<ConnectionState>()
    private val progress = ArrayList<CopyStatus>()
    private var lastInfo: Any? = null

    private val listener = object : DeviceHolder.PrinterListener {
        override fun onAdapterEvent(adapterEvent: DeviceHolder.AdapterEvent, obj: Any?) {}
        override fun onConnectionChange(printerAddress: PrinterAddress, connectionState: ConnectionState) {
            states.add(connectionState)
        }
        override fun onInfo(printerAddress: PrinterAddress, printerNfcInfo: DeviceHolder.PrinterNfcInfo) {}
        override fun onCopyProgress(printerAddress: PrinterAddress, obj: Any?, copyStatus: CopyStatus, obj2: Any?) {
            progress.add(copyStatus)
            lastInfo = obj2
        }
    }

    private fun idleUntil(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out; states $states, progress $progress")
    }

    private fun page(): Bitmap {
        val bitmap = Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        for (y in 4..12) for (x in 8..30) bitmap.setPixel(x, y, Color.BLACK)
        return bitmap
    }

    @Test
    fun printsBitmapsOverClassicBluetooth() {
        val mac = "00:11:22:33:44:01"
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        shadowOf(device).setName("B1-10515678")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)

        val manager = PrinterManager()
        assertTrue(manager.connect(RuntimeEnvironment.getApplication(), listener))
        assertFalse(manager.print({ listOf(page()) }, null))
        assertTrue(manager.connectTo(PrinterAddress(mac, AddressType.SPP)))
        idleUntil { manager.state == ConnectionState.Connected }
        assertEquals(listOf(ConnectionState.Connecting, ConnectionState.Connected), states)
        assertEquals("B1-10515678", manager.currentDevice.shownName)
        assertEquals(203, manager.printerInfo.deviceDPI)

        val socket = shadowOf((manager.transport as SocketConnection).socket)
        val printer = FakePrinter(socket.outputStreamSink, socket.inputStreamFeeder)
        printer.start()
        val options = Bundle()
        options.putInt("PRINT_COPIES", 2)
        options.putInt("PRINT_DENSITY", 3)
        assertTrue(manager.print({ listOf(page(), page()) }, options))
        assertEquals(ConnectionState.Printing, manager.state)
        idleUntil { progress.lastOrNull() == CopyStatus.Success }
        assertEquals(listOf(CopyStatus.StartCopy, CopyStatus.DataEnded, CopyStatus.Success), progress)
        assertEquals(4, printer.pages())
        assertEquals(0x43, printer.commands[0]) // the job's setup comes first
        assertEquals(ConnectionState.Connected, manager.state)

        // A page the printer cannot print ends the job with its status.
        printer.pageStatus = PrintStatus.No_Paper.ordinal
        progress.clear()
        assertTrue(manager.print({ listOf(page()) }, null))
        idleUntil { progress.lastOrNull() == CopyStatus.Failed }
        assertEquals(PrintStatus.No_Paper, lastInfo)

        manager.disconnect()
        assertEquals(ConnectionState.Disconnected, states.last())
        assertEquals(ConnectionState.Disconnected, manager.state)
        printer.running = false
    }

    @Test
    fun connectFailsWhenNoSocketOpens() {
        val mac = "00:11:22:33:44:02"
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        shadowOf(device).setName("B1-10515678")
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE)
        val manager = PrinterManager()
        manager.connect(RuntimeEnvironment.getApplication(), listener)
        // Bonding that cannot start fails at once.
        assertFalse(manager.connectTo(PrinterAddress(mac, AddressType.SPP)))
        assertEquals(ConnectionState.Disconnected, manager.state)
    }
}
