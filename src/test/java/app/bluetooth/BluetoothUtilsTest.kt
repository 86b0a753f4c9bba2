/*
 * Tests how printers are picked from bonded Bluetooth devices by name. The serial after the dash
 * carries type digits and a check character, while a lettered prefix carries a name and a
 * resolution. Name rules and DeviceFilter rules then allow or block names. Name rules are held
 * inside BluetoothUtils across calls, so clearRules loads empty rules after each test.
 */
package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import app.bluetooth.BluetoothUtils.ConnectionType
import app.printer2.DeviceHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothUtilsTest {

    @After
    fun clearRules() {
        BluetoothUtils.loadNameRules("")
    }

    /**
     * Makes the shadow adapter know the device under a name; the address keeps each device
     * distinct.
     */
    private fun bond(name: String, address: String): BluetoothDevice {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(name)
        return device
    }

    @Test
    fun findPrintersListsBondedPrintersByName() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Headset has no serial after a dash and must not appear among the printers.
        shadowOf(adapter).setBondedDevices(setOf(
            bond("P2-14575678", "00:11:22:33:44:03"),
            bond("Headset", "00:11:22:33:44:04"),
            bond("B1-10515678", "00:11:22:33:44:01"),
            bond("x-12325678", "00:11:22:33:44:02")))

        val printers = DeviceHolder.PrinterUtils.listPrinters(null)
        // Printers come sorted by name, and each type follows its serial digits: 10 gives SPP, 14
        // gives BLE and 12 gives dual, as getDeviceType below also shows.
        assertEquals(listOf("B1-10515678", "P2-14575678", "x-12325678"), printers.map { it.shownName })
        assertEquals(listOf(DeviceHolder.AddressType.SPP, DeviceHolder.AddressType.BLE, DeviceHolder.AddressType.DUAL),
            printers.map { it.addressType })
        // Here the default printer is the first of the sorted list, B1-10515678.
        assertEquals("00:11:22:33:44:01", DeviceHolder.PrinterUtils.findDefaultPrinter().macAddress)
        // A filter with an allow rule keeps only what it names.
        assertEquals("P2-14575678", DeviceHolder.PrinterUtils.findPrinter("+P2").shownName)
        // Blocking all three prefixes leaves no printer, so the result is null.
        assertNull(DeviceHolder.PrinterUtils.findPrinter("-B1;-P2;-x"))
    }

    @Test
    fun serialCheckCharacterAndTypeDigits() {
        // Serial digits 1-2 pick the type, and digit 3 must be the check character of the others.
        assertEquals(ConnectionType.SPP, BluetoothUtils.getDeviceType("B1-10515678"))
        assertEquals(ConnectionType.Dual, BluetoothUtils.getDeviceType("B1-12325678"))
        assertEquals(ConnectionType.BLE, BluetoothUtils.getDeviceType("B1-14575678"))
        // This differs from B1-10515678 only in its fourth character, so the check character 5 no
        // longer matches and there is no type.
        assertEquals(ConnectionType.None, BluetoothUtils.getDeviceType("B1-10555678"))
        // A '0' there in an all-digit 8-character serial skips the check; 60 and up is no type.
        assertEquals(ConnectionType.SPP, BluetoothUtils.getDeviceType("B1-10505678"))
        assertEquals(ConnectionType.None, BluetoothUtils.getDeviceType("B1-16505678"))
        // A serial one character short gives no type.
        assertEquals(ConnectionType.None, BluetoothUtils.getDeviceType("B1-1055567"))

        // Lettered prefixes are weighted and must pass the name rules; 9-character serials set the resolution.
        val opts = BluetoothUtils.ConnectionOptions()
        assertEquals(ConnectionType.SPP, BluetoothUtils.resolveDeviceType("X-AB10545678", opts))
        assertEquals("AB", opts.namePrefix)
        assertEquals(300, opts.dpi)
        // The digits that pass with AB weighted in fail here, because the letters change the
        // expected check character.
        assertEquals(ConnectionType.None, BluetoothUtils.getDeviceType("X-AB10515678"))
        // The same options object is overwritten: a 9-character serial sets 180 dpi and flag
        // 0x1000 in place of 300.
        assertEquals(ConnectionType.SPP, BluetoothUtils.resolveDeviceType("X-105767890", opts))
        assertEquals(180, opts.dpi)
        assertEquals(0x1000, opts.flags)
        // A block rule for AB refuses the serial that passed above but leaves other names allowed;
        // an allow rule for AB then refuses CD, while D is still allowed.
        BluetoothUtils.loadNameRules("-AB")
        assertEquals(ConnectionType.None, BluetoothUtils.getDeviceType("X-AB10545678"))
        assertTrue(BluetoothUtils.isNameAllowed("CD"))
        BluetoothUtils.loadNameRules("+AB")
        assertFalse(BluetoothUtils.isNameAllowed("CD"))
        assertTrue(BluetoothUtils.isNameAllowed("D"))
    }

    @Test
    fun deviceFilterRules() {
        // Rules are split at semicolons into + allow, - block and bare names such as Q1; q1
        // passes, so case is ignored. DP30-123 matches both DP.* and -DP30 and is refused, and
        // names that no rule matches, including the empty one, fail.
        val filter = BluetoothUtils.DeviceFilter("+DP.*;-DP30;Q1", 0)
        assertTrue(filter.accepts("DP20-123"))
        assertFalse(filter.accepts("DP30-123"))
        assertTrue(filter.accepts("q1"))
        assertFalse(filter.accepts("Other"))
        assertFalse(filter.accepts(""))
        // Level 1 lets any -D serial through, level 2 also -O serials, before any block rule.
        assertTrue(BluetoothUtils.DeviceFilter("-X", 1).accepts("X-D12345AB12"))
        assertFalse(BluetoothUtils.DeviceFilter("+Y", 1).accepts("X-O12345AB12"))
        assertTrue(BluetoothUtils.DeviceFilter("+Y").accepts("X-O12345AB12"))
    }
}
