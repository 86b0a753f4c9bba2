package printer.protocol

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import app.bluetooth.BluetoothUtils
import app.printer2.FakePrinter
import java.io.InvalidObjectException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PacketTest {

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun framesAndChecksums() {
        // Start byte, code, length, payload, then the complement of the sum from the code on.
        val short = Packet(0x43, 0x05).encode()
        assertArrayEquals(bytes(0x1F, 0x43, 0x01, 0x05, 0xB6), short)
        val parsed = Packet.parse(short, 0, short.size)!!
        assertEquals(0x43, parsed.commandCode.toInt())
        assertArrayEquals(bytes(5), parsed.payload)

        // 0xC0 bytes and more take a two-byte length with the top bits set.
        val long = Packet(0x21, ByteArray(0x123) { 1 }).encode()
        assertArrayEquals(bytes(0x1F, 0x21, 0xC1, 0x23), long.copyOfRange(0, 4))
        assertEquals(0x123 + 5, long.size)
        assertEquals(0x123, Packet.parse(long, 0, long.size)!!.payloadLength())
        assertNull(Packet.parse(long, 0, long.size - 1))

        short[3] = 6
        try {
            Packet.parse(short, 0, short.size)
            throw AssertionError("bad checksum accepted")
        } catch (expected: InvalidObjectException) {
        }
        short[4] = 0x88.toByte() // "no checksum"
        assertEquals(6, Packet.parse(short, 0, short.size)!!.payload[0].toInt())

        // A row packet takes len1 bytes of the first array from beg1, then the second's range.
        assertArrayEquals(bytes(2, 3, 8), Packet(0x21, bytes(1, 2, 3, 4), 1, 2, bytes(7, 8, 9), 1, 2).payload)
    }

    @Test
    fun readerSplitsFramesTextAndNoise() {
        val packets = ArrayList<Int>()
        val commands = ArrayList<String>()
        val reader = object : StreamPacketReader() {
            override fun onPacket(data: Packet) { packets.add(data.commandCode.toInt()) }
            override fun onCommand(command: String) { commands.add(command) }
        }
        reader.feedBytes(Packet(0x28, 0).encode() + "OK\r\n".toByteArray() + Packet(0x29).encode())
        assertEquals(listOf(0x28, 0x29), packets)
        assertEquals(listOf("OK"), commands)
        // A byte that starts no frame nor text is dropped with what follows for a second.
        reader.feedBytes(bytes(0x80) + Packet(0x30).encode())
        assertEquals(2, packets.size)
    }

    private fun bitmapPackage(softwareFlags: Int, hardwareFlags: Int): BitmapPackage {
        val param = PrinterConfigFactory.defaultConfig.clone()
        param.softwareFlags = softwareFlags
        param.hardwareFlags = hardwareFlags
        return BitmapPackage(BluetoothUtils.ConnectionOptions(), param)
    }

    private fun codes(chain: CommandBuffer.BufferChain): List<Int> {
        val all = ArrayList<Byte>()
        var block = chain.head
        while (block != null) { all.addAll(block.buffer.copyOf(block.length).toList()); block = block.next }
        return FakePrinter.readAll(all.toByteArray())
    }

    @Test
    fun bitmapCommandStream() {
        // 16 x 6: two white rows, three equal rows with a bar, one white row.
        val bitmap = Bitmap.createBitmap(16, 6, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        for (y in 2..4) for (x in 8..11) bitmap.setPixel(x, y, Color.BLACK)

        val plain = bitmapPackage(0, 0)
        assertTrue(plain.printBitmap(bitmap, Bundle()))
        // Start, size header, line width, height, the white rows fed, one row sent for its three
        // repeats, the white row fed, and the end of the page.
        assertEquals(listOf(0x20, 0x25, 0x27, 0x26, 0x1B, 0x21, 0x1B, 0x28), codes(plain.buffer))
        assertEquals(3, plain.sumPrints)
        assertEquals(12, plain.totalDots)

        // With the repeat encoding a row of long runs goes out as byte runs (0x29), and its repeat
        // as 0x2E; the first row printed is always sent whole.
        for (y in 3..4) for (x in 0..15) bitmap.setPixel(x, y, Color.BLACK)
        val packed = bitmapPackage(0x80, 0x10)
        assertTrue(packed.useCompression)
        assertTrue(packed.printBitmap(bitmap, Bundle()))
        assertEquals(listOf(0x20, 0x25, 0x27, 0x26, 0x1B, 0x21, 0x29, 0x2E, 0x1B, 0x28), codes(packed.buffer))
        assertEquals(1, packed.sumRepeats)
        assertEquals(2, packed.sumPlainRows)
    }
}
