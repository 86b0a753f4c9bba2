/*
 * Prints over USB under Robolectric: a printer-class UsbDevice is registered with the shadow
 * UsbManager, the manager connects to the default USB address, and a FakePrinter reads the host's
 * bulk OUT data and answers through a shadow connection whose bulk IN reads are served from a
 * queue. The shadow must be named in @Config so the link's UsbDeviceConnection gets it. After a
 * one-page job the device is reported detached, and the test waits until the link's read thread
 * has ended.
 */
package app.printer2

import android.app.Activity
import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import app.printer2.DeviceHolder.ConnectionState
import app.printer2.DeviceHolder.PrinterAddress
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

/** Robolectric's USB connection, with the IN endpoint's bulk reads served from what the printer sends. */
@Implements(UsbDeviceConnection::class)
class ShadowPrinterUsbConnection : ShadowUsbDeviceConnection() {
    /**
     * Chunks the printer has sent, in order; each IN read takes exactly one whole chunk.
     */
    val toHost = LinkedBlockingQueue<ByteArray>()

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (endpoint.direction != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, offset, length, timeout)
        val data = toHost.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        data.copyInto(buffer, offset)
        return data.size
    }

    /**
     * The overload without an offset reads from offset 0, so both forms share the same queue.
     */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPrinterUsbConnection::class])
class UsbLinkTest {

    /**
     * One printer-class interface with two 64-byte bulk endpoints: 0x81 has the USB IN direction
     * bit set, 0x01 is OUT.
     */
    private fun printerDevice(): UsbDevice {
        val iface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        iface.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, "config", 0, 50)
        config.setInterfaces(arrayOf(iface))
        // The device name path is what the manager later reports as the current device's address.
        return UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5A10, 0, 0, 0, "DETONG", "Label printer", "1.00",
            arrayOf(config), "1", false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "1"
        })
    }

    @Test
    fun printsOverUsb() {
        // Permission is asked for only while the app is on screen: its window is shown.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The flag is set by reflection on the decor view's parent, the view root, since it has no
        // public setter.
        ReflectionHelpers.setField(activity.window.decorView.rootView.parent, "mAppVisible", true)
        val app = RuntimeEnvironment.getApplication()
        val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = printerDevice()
        // The true argument marks permission as already granted for this device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)

        val manager = PrinterManager()
        // No listener yet: connect states are not recorded here; one is attached just before the
        // job.
        manager.connect(app, null)
        assertTrue(manager.connectTo(PrinterAddress.DEFAULT_USB))
        // Lets the connect work posted to the main looper finish before the state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionState.Connected, manager.state)
        assertEquals("/dev/bus/usb/001/002", manager.currentDevice.macAddress)

        val link = manager.transport as UsbConnection
        // Shadow.extract gives this class's shadow of the link's connection, so its queue can be
        // fed.
        val connection = Shadow.extract<ShadowPrinterUsbConnection>(link.connection)
        // Adapts the fake printer's writes to the IN queue; copyOfRange keeps a queued chunk from
        // changing if the caller reuses its buffer.
        val toHost = object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) { connection.toHost.add(b.copyOfRange(off, off + len)) }
        }
        // outgoingDataStream holds what the manager sent over the OUT endpoint.
        val printer = FakePrinter(connection.outgoingDataStream, toHost)
        printer.start()
        val listener = RecordingListener()
        manager.listener = listener
        val done = listener.progress
        assertTrue(manager.print({ listOf(testPage(64, 16)) }, null))
        idleUntil { DeviceHolder.CopyStatus.Success in done }
        assertEquals(listOf(DeviceHolder.CopyStatus.StartCopy, DeviceHolder.CopyStatus.DataEnded, DeviceHolder.CopyStatus.Success), done)
        assertEquals(1, printer.pages())

        // Unplugging the printer drops the link.
        manager.usbMonitor.onDeviceDetached(device)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionState.Disconnected, manager.state)
        // Its read thread ends with it.
        idleUntil { Thread.getAllStackTraces().keys.none { it is app.usb.UsbReadThread && it.transport === link.transport } }
        printer.running = false
    }
}
