/*
 * Drives a PrinterManager BLE connection from start to finish on Robolectric's Bluetooth shadows.
 * The test plays the GATT stack by calling the captured callback in order: connected, descriptor
 * written, MTU changed. It idles the main looper after each step so queued work runs, and checks
 * the state goes from Connecting to Connected. It then prints one page, confirming each written
 * chunk, decodes the chunks with FakePrinter, and answers the page end with a notification.
 * Finally it checks the progress events, and that disconnect closes the GATT.
 */
package app.printer2

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.time.Duration
import printer.protocol.Packet
import app.printer2.DeviceHolder.AddressType
import app.printer2.DeviceHolder.ConnectionState
import app.printer2.DeviceHolder.PrinterAddress
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleLinkTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun connectsOverBle() {
        val app = RuntimeEnvironment.getApplication()
        // The BLE system feature has to be present for this connection path.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val mac = "00:11:22:33:44:05"
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        shadowOf(device).setName("P2-14575678")

        val listener = RecordingListener()
        val manager = PrinterManager()
        manager.connect(app, listener)
        assertTrue(manager.connectTo(PrinterAddress(mac, AddressType.BLE)))
        idle()
        val channel = manager.transport as ManagedConnection
        // A listener set before the link is up hears what the printer sends once it is.
        var offered = 0
        channel.setListener { offered++; 0 }
        // The GATT object exists only after the idle above has let the connect run.
        val gatt = shadowOf(device).bluetoothGatts[0]
        val callback = shadowOf(gatt).gattCallback

        val service = BluetoothGattService(UUID.fromString("0000ff00-1234-1000-8000-00805f9b34fb"), 0)
        val data = BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0)
        // 0x2902 is the standard client characteristic configuration descriptor, which is written
        // to turn notifications on.
        data.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), 0))
        service.addCharacteristic(data)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(data)

        // Connected, the services found (the shadow reports them at once), notifications on, MTU set.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle()
        callback.onDescriptorWrite(gatt, data.descriptors[0], BluetoothGatt.GATT_SUCCESS)
        idle()
        assertEquals(ConnectionState.Connecting, manager.state)
        // An MTU of 103 gives chunks of 100 bytes: 103 minus the 3-byte ATT write header.
        callback.onMtuChanged(gatt, 103, BluetoothGatt.GATT_SUCCESS)
        idle()
        assertEquals(ConnectionState.Connected, manager.state)
        assertEquals(100, channel.chunkSize)
        // While idle it reads the signal strength, and reports it as an event.
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); channel.state == 537920512 }
        callback.onReadRemoteRssi(gatt, -50, BluetoothGatt.GATT_SUCCESS)
        idle()
        assertTrue(listener.events.filterIsInstance<ExtendedPrinter.PrinterAddressRssi>().any { it.rssi == -50 })

        // Each chunk written is confirmed; the fake printer reads them and answers each page end.
        val done = listener.progress
        assertTrue(manager.print({ listOf(testPage(200, 40, rowsDiffer = true)) }, null))
        val written = ByteArrayOutputStream()
        // Starting from the descriptor's bytes and comparing by identity counts only new writes.
        var last: ByteArray? = shadowOf(gatt).latestWrittenBytes // the descriptor's value
        var chunks = 0
        // Gives up to 2000 rounds of 5 ms clock time and a 1 ms real sleep, and stops once
        // DataEnded is reported.
        for (i in 0 until 2000) {
            if (DeviceHolder.CopyStatus.DataEnded in done) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            val bytes = shadowOf(gatt).latestWrittenBytes
            if (bytes != null && bytes !== last) {
                assertTrue(bytes.size <= 100)
                written.write(bytes)
                last = bytes
                chunks++
                callback.onCharacteristicWrite(gatt, data, BluetoothGatt.GATT_SUCCESS)
            }
            Thread.sleep(1)
        }
        // More than one chunk shows the page was split at the 100-byte limit.
        assertTrue(chunks > 1)
        val commands = FakePrinter.readAll(written.toByteArray())
        // 0x28 is the page-end command, which must come last.
        assertEquals(0x28, commands.last())
        // Answers the page end with status 0, as FakePrinter would.
        data.value = Packet(0x28, 0).encode()
        callback.onCharacteristicChanged(gatt, data)
        idle()
        // A nonzero count shows the listener set before the link was up received the notified
        // bytes.
        assertTrue(offered > 0)
        // Success is reported only after the page-end answer arrives.
        assertEquals(listOf(DeviceHolder.CopyStatus.StartCopy, DeviceHolder.CopyStatus.DataEnded, DeviceHolder.CopyStatus.Success), done)

        manager.disconnect()
        idle()
        assertEquals(ConnectionState.Disconnected, manager.state)
        assertTrue(shadowOf(gatt).isClosed)
    }
}
