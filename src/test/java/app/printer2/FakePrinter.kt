package app.printer2

import java.io.InputStream
import java.io.OutputStream
import printer.protocol.Packet

/**
 * A printer at the other end of a link: it reads the command stream written to it, keeps each
 * command's code, and answers the end of each page (0x28) with that page's status.
 */
class FakePrinter(private val input: InputStream, private val output: OutputStream, var pageStatus: Int = 0) : Thread("FakePrinter") {

    val commands = ArrayList<Int>()
    @Volatile var running = true

    init { isDaemon = true }

    override fun run() {
        while (running) {
            try {
                val code = readCommand(input) ?: break
                synchronized(commands) { commands.add(code) }
                if (code == 0x28) {
                    output.write(Packet(0x28, pageStatus.toByte()).encode())
                    output.flush()
                }
            } catch (e: java.io.IOException) {
                sleep(10) // the writing thread has ended; the next job writes from another
            }
        }
    }

    fun pages() = synchronized(commands) { commands.count { it == 0x28 } }

    companion object {
        private fun InputStream.next(): Int = read().also { if (it < 0) throw java.io.EOFException() }

        private fun InputStream.length(): Int {
            val b = next()
            return if (b >= 0xC0) ((b and 0x3F) shl 8) or next() else b
        }

        private fun InputStream.skipBytes(n: Int) = repeat(n) { next() }

        /** Reads one command and gives its code (0x1B for ESC J n), or null at the end of the stream. */
        fun readCommand(input: InputStream): Int? {
            val start = input.read()
            if (start < 0) return null
            if (start == 0x1B) { input.skipBytes(2); return 0x1B }
            check(start == 0x1F) { "not a command: $start" }
            val code = input.next()
            when (code) {
                0x2E -> input.length() // repeat the last row n + 1 times
                0x29 -> input.skipBytes(input.length()) // a row as byte runs
                0x2B -> { input.length(); input.skipBytes(input.length()) } // offset, then row bytes
                0x2C, 0x2D -> input.skipBytes((input.length() * 5 + 7) / 8) // a row as 5-bit runs
                else -> { input.skipBytes(input.length()); input.next() } // payload and checksum
            }
            return code
        }

        fun readAll(data: ByteArray): List<Int> {
            val input = data.inputStream()
            return generateSequence { readCommand(input) }.toList()
        }
    }
}

/** Runs the main looper until the condition holds, giving background threads time. */
fun idleUntil(condition: () -> Boolean) {
    repeat(1000) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** A white page with a black rectangle, or with rows of growing bars that all differ. */
fun testPage(width: Int, height: Int, rowsDiffer: Boolean = false): android.graphics.Bitmap {
    val page = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
    page.eraseColor(android.graphics.Color.WHITE)
    for (y in 2 until height - 2) for (x in 0 until if (rowsDiffer) 4 * y else width / 2) page.setPixel(x, y, android.graphics.Color.BLACK)
    return page
}

/** Keeps what the printer reports to its listener. */
class RecordingListener : ExtendedPrinter.ExtendedPrinterListener {
    val states = ArrayList<DeviceHolder.ConnectionState>()
    val progress = ArrayList<DeviceHolder.CopyStatus>()
    val events = ArrayList<Any?>()
    var lastInfo: Any? = null

    override fun onAdapterEvent(adapterEvent: DeviceHolder.AdapterEvent, obj: Any?) { events.add(adapterEvent) }
    override fun onConnectionChange(printerAddress: DeviceHolder.PrinterAddress, connectionState: DeviceHolder.ConnectionState) { states.add(connectionState) }
    override fun onInfo(printerAddress: DeviceHolder.PrinterAddress, printerNfcInfo: DeviceHolder.PrinterNfcInfo) {}
    override fun onCopyProgress(printerAddress: DeviceHolder.PrinterAddress, obj: Any?, copyStatus: DeviceHolder.CopyStatus, obj2: Any?) {
        progress.add(copyStatus)
        lastInfo = obj2
    }
    override fun onResult(bufferChain: printer.protocol.CommandBuffer.BufferChain, eventStatus: DeviceHolder.EventStatus) {}
    override fun onParamsChanged(a: DeviceHolder.PrinterAddress, old: ExtendedPrinter.PrinterParam, new: ExtendedPrinter.PrinterParam) {}
    override fun onConnected(a: DeviceHolder.PrinterAddress, eventStatus: DeviceHolder.EventStatus) {}
    override fun onDisconnected(a: DeviceHolder.PrinterAddress, eventStatus: DeviceHolder.EventStatus) {}
    override fun onEvent(eventStatus: DeviceHolder.EventStatus, obj: Any?) { events.add(obj) }
}
