/*
 * Drives PrinterManager through Robolectric's Bluetooth shadows: a bonded classic device is
 * connected, a FakePrinter is wired onto the shadow socket's streams, and print jobs are checked
 * through the RecordingListener's state and progress lists. The other tests cover discovery from a
 * found broadcast and an LE scan callback, bonding driven by pairing and bond-state broadcasts,
 * and a connect refused when bonding cannot start. Each test builds its own manager after
 * connect(context, listener), and connectTo must come before any print is accepted. The listener's
 * lists grow in callback order, so most assertions compare whole sequences.
 */
package app.printer2

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.content.Intent
import android.os.Looper
import java.time.Duration
import app.bluetooth.SocketConnection
import app.printer2.DeviceHolder.AddressType
import app.printer2.DeviceHolder.ConnectionState
import app.printer2.DeviceHolder.CopyStatus
import app.printer2.DeviceHolder.PrintStatus
import app.printer2.DeviceHolder.PrinterAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrinterManagerTest {

    private val listener = RecordingListener()
    /**
     * Both lists are read once here; later assertions rely on them showing each later callback,
     * and progress.clear() resets the record between jobs.
     */
    private val states = listener.states
    private val progress = listener.progress

    private fun page() = testPage(48, 24)

    @Test
    fun printsBitmapsOverClassicBluetooth() {
        val mac = "00:11:22:33:44:01"
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        shadowOf(device).setName("B1-10515678")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)

        val manager = PrinterManager()
        assertTrue(manager.connect(RuntimeEnvironment.getApplication(), listener))
        // A print asked for before any device is connected is refused with false.
        assertFalse(manager.print({ listOf(page()) }, null))
        assertTrue(manager.connectTo(PrinterAddress(mac, AddressType.SPP)))
        // connectTo returns before the link is up, so the looper is idled until the state reaches
        // Connected.
        idleUntil { manager.state == ConnectionState.Connected }
        // Only Connecting then Connected are expected, with no other state reported in between.
        assertEquals(listOf(ConnectionState.Connecting, ConnectionState.Connected), states)
        assertEquals("B1-10515678", manager.currentDevice.shownName)
        assertEquals(203, manager.printerInfo.deviceDPI)

        // The shadow of the socket behind the SocketConnection gives the two streams the printer
        // side works on.
        val socket = shadowOf((manager.transport as SocketConnection).socket)
        // The fake printer reads what the manager writes to outputStreamSink and answers into
        // inputStreamFeeder, which the manager reads back.
        val printer = FakePrinter(socket.outputStreamSink, socket.inputStreamFeeder)
        printer.start()
        val options = Bundle()
        options.putInt("PRINT_COPIES", 2)
        options.putInt("PRINT_DENSITY", 3)
        // Two pages times two copies: the fake printer is expected to count 4 pages.
        assertTrue(manager.print({ listOf(page(), page()) }, options))
        // print returns while the job still runs, so Printing is seen before the looper is idled.
        assertEquals(ConnectionState.Printing, manager.state)
        idleUntil { progress.lastOrNull() == CopyStatus.Success }
        // One StartCopy, DataEnded, Success sequence covers the whole job, not one per page or
        // copy.
        assertEquals(listOf(CopyStatus.StartCopy, CopyStatus.DataEnded, CopyStatus.Success), progress)
        assertEquals(4, printer.pages())
        assertEquals(0x43, printer.commands[0]) // the job's setup comes first
        assertEquals(ConnectionState.Connected, manager.state)

        // A page the printer cannot print ends the job with its status.
        printer.pageStatus = PrintStatus.No_Paper.ordinal
        // Cleared so the wait below sees only this job's progress.
        progress.clear()
        assertTrue(manager.print({ listOf(page()) }, null))
        idleUntil { progress.lastOrNull() == CopyStatus.Failed }
        assertEquals(PrintStatus.No_Paper, listener.lastInfo)
        // A job cancelled ends at once.
        assertTrue(manager.print({ listOf(page()) }, null))
        // No idling after cancel: the Cancelled status and the Connected state are expected at
        // once.
        manager.cancel()
        assertEquals(PrintStatus.Cancelled, listener.lastInfo)
        assertEquals(ConnectionState.Connected, manager.state)

        manager.disconnect()
        assertEquals(ConnectionState.Disconnected, states.last())
        assertEquals(ConnectionState.Disconnected, manager.state)
        // Cleared only after the manager has dropped the link, so the fake printer no longer
        // serves it.
        printer.running = false
    }

    @Test
    fun discoveryReportsPrintersUntilTheAppIsHidden() {
        val app = RuntimeEnvironment.getApplication()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The adapter must be on for the manager to start looking for devices.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        val manager = PrinterManager()
        manager.connect(app, listener)
        // Stands in for the system's ACTION_FOUND broadcast; the RSSI extra is put as a Short, the
        // type the platform uses for it.
        fun found(name: String, mac: String, rssi: Int) {
            val device = adapter.getRemoteDevice(mac)
            shadowOf(device).setName(name)
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort()))
        }
        found("B1-10515678", "00:11:22:33:44:07", -40)
        // Expected to be left out: only two results are awaited from these three devices.
        found("Headset", "00:11:22:33:44:08", -30)
        val ble = adapter.getRemoteDevice("00:11:22:33:44:09")
        shadowOf(ble).setName("P2-14575678")
        // The LE result is delivered straight through the one LE scan callback the manager
        // registered.
        shadowOf(adapter).singleLeScanCallback.onLeScan(ble, -60, null)
        idleUntil { listener.events.size >= 2 }
        // Sorted by name because the classic and LE results can arrive in either order.
        val results = listener.events.map { it as ExtendedPrinter.PrinterAddressRssi }.sortedBy { it.shownName }
        assertEquals(listOf("B1-10515678" to -40, "P2-14575678" to -60), results.map { it.shownName to it.rssi })
        // P2-14575678 sorts after B1-10515678, so results[1] is the device found by the LE scan.
        assertEquals(AddressType.BLE, results[1].addressType)

        // Still looking 12 s later with no window shown: looking stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        // A null receiver and no LE callback left mean both kinds of scan were stopped.
        assertNull(manager.discoveryReceiver)
        assertTrue(shadowOf(adapter).leScanCallbacks.isEmpty())
    }

    @Test
    fun pairsThenConnects() {
        val app = RuntimeEnvironment.getApplication()
        val mac = "00:11:22:33:44:06"
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        shadowOf(device).setName("B1-10515678")
        // Lets createBond succeed in the shadow, so bonding starts instead of failing.
        shadowOf(device).setCreatedBond(true)
        val manager = PrinterManager()
        manager.connect(app, listener)
        assertTrue(manager.connectTo(PrinterAddress(mac, AddressType.SPP)))
        // connectTo has returned true while the bond machine waits in BOND_BONDING for the
        // broadcasts.
        assertEquals(PrinterManager.BOND_BONDING, manager.bondFsm.state)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        // Set before the broadcast so a read of the device's bond state then agrees with its
        // extra.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        idleUntil { manager.state == ConnectionState.Connected }
        // Once connected, the bond machine is expected back in BOND_IDLE.
        assertEquals(PrinterManager.BOND_IDLE, manager.bondFsm.state)
        assertTrue(DeviceHolder.AdapterEvent.DeviceBonded in listener.events)
        manager.release()
    }

    @Test
    fun connectFailsWhenBondingCannotStart() {
        val mac = "00:11:22:33:44:02"
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        shadowOf(device).setName("B1-10515678")
        // With no setCreatedBond(true), the shadow's createBond returns false.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE)
        val manager = PrinterManager()
        manager.connect(RuntimeEnvironment.getApplication(), listener)
        // Bonding that cannot start fails at once.
        assertFalse(manager.connectTo(PrinterAddress(mac, AddressType.SPP)))
        assertEquals(ConnectionState.Disconnected, manager.state)
    }
}
