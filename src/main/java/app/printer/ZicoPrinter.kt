package app.printer

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import app.bluetooth.BluetoothUtils
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.hypot

/**
 * The CPCL receipt printer over classic Bluetooth: raw bytes both ways, and a page built by
 * [PrinterCommandBuilder] and sent by print. The bridge makes a printer for each command, so the
 * link and the page being built are shared by every instance.
 */
class ZicoPrinter(private val context: Context) {

    /** Opens the RFCOMM link to the printer at [mac], closing any link before. */
    fun connect(mac: String?): Boolean {
        val device = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            ?.let { BluetoothUtils.getRemoteDevice(it, mac) } ?: return false
        disconnect()
        val channel = try {
            device.createRfcommSocketToServiceRecord(BluetoothUtils.SPP_UUID).apply { connect() }
        } catch (e: Exception) {
            return false
        }
        val input = LinkedBlockingQueue<Byte>()
        socket = channel
        received = input
        // What the printer sends is kept until a read asks for it.
        thread(isDaemon = true, name = "ZicoPrinter.Reader") {
            val data = ByteArray(256)
            try {
                val stream = channel.inputStream
                while (true) {
                    val count = stream.read(data)
                    if (count < 0) break
                    for (i in 0 until count) input.add(data[i])
                }
            } catch (e: IOException) {
                // the link was closed
            }
        }
        return true
    }

    fun disconnect() {
        val channel = socket
        socket = null
        BluetoothUtils.closeSocket(channel)
    }

    /** Throws when no printer is connected; drops what the printer sent before. */
    fun prepare() {
        if (socket == null) throw IOException("no printer connected")
        received.clear()
    }

    /** Asks the printer for its status byte (ESC h): 0 when ready, else its fault bits, -1 with no answer. */
    fun readStatus(): Int {
        if (!sendRaw(byteArrayOf(0x1B, 0x68))) return -1
        val status = ByteArray(1)
        return if (readBytes(status, 1, STATUS_TIMEOUT_MS) == 1) status[0].toInt() and 0xFF else -1
    }

    fun sendRaw(bytes: ByteArray): Boolean = sendRaw(bytes, bytes.size)

    private fun sendRaw(bytes: ByteArray, length: Int): Boolean {
        val channel = socket ?: return false
        return try {
            channel.outputStream.run { write(bytes, 0, length); flush() }
            true
        } catch (e: IOException) {
            false
        }
    }

    /** Reads up to [length] bytes into [buffer], waiting at most [timeoutMs] ms; gives the count read. */
    fun readBytes(buffer: ByteArray, length: Int, timeoutMs: Int): Int {
        val end = System.currentTimeMillis() + timeoutMs
        var count = 0
        while (count < length) {
            val next = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: break
            buffer[count++] = next
        }
        return count
    }

    /** Starts a new page of width by height dots. */
    fun pageSetup(pageWidth: Int, pageHeight: Int) = page.init(pageWidth, pageHeight)

    fun drawText(x: Int, y: Int, text: String, fontSize: Int, rotate: Int, bold: Int, reverse: Boolean, underline: Boolean) =
        page.addText(x, y, text, fontSize, rotate, bold, reverse, underline)

    /** Draws the text in lines that fit the box's width, as many as its height holds. */
    fun drawTextInRect(x: Int, y: Int, width: Int, height: Int, text: String, fontSize: Int, rotate: Int, bold: Int, reverse: Boolean, underline: Boolean) {
        val lineHeight = FONT_HEIGHTS.getOrElse(fontSize - 1) { FONT_HEIGHTS[1] }
        // A character is half the line's height wide for each of its bytes in the printer's code page.
        val maxBytes = maxOf(1, width / (lineHeight / 2))
        var top = y
        var line = StringBuilder()
        for (c in text) {
            if (line.toString().plus(c).toByteArray(GBK).size > maxBytes) {
                if (top + lineHeight > y + height) return
                page.addText(x, top, line.toString(), fontSize, rotate, bold, reverse, underline)
                top += lineHeight
                line = StringBuilder()
            }
            line.append(c)
        }
        if (line.isNotEmpty() && top + lineHeight <= y + height) {
            page.addText(x, top, line.toString(), fontSize, rotate, bold, reverse, underline)
        }
    }

    /** A QR code of cells [cellSize] dots wide at error correction level [level] (0 to 3: L, M, Q, H). */
    fun drawQrCode(x: Int, y: Int, text: String, rotate: Int, cellSize: Int, level: Int) =
        page.addQrCode(x, y, text, cellSize, QR_LEVELS.getOrElse(level) { "M" }, rotate != 0)

    /** A barcode of the symbology numbered as app.core.BarcodeType (Code 128 for others), bars [lineWidth] dots wide. */
    fun drawBarCode(x: Int, y: Int, text: String, type: Int, rotate: Boolean, lineWidth: Int, height: Int) {
        val symbology = BARCODE_TYPES.getOrElse(type) { "128" }
        // The builder writes "BARCODE <data> <height - 1> 1 <narrowWidth> x y <text>", which is
        // CPCL's "BARCODE <type> <width> <ratio> <height> x y <data>".
        page.addBarcode(symbology, x, y, text, lineWidth + 1, height, rotate)
    }

    /** The bitmap as it is: its size in dots gives the CG command's, whatever sizeX and sizeY say. */
    fun drawLogo(x: Int, y: Int, sizeX: Int, sizeY: Int, bitmap: Bitmap) = page.addBitmap(bitmap, x, y, false)

    /** A solid line, or a dashed one when not [fullLine]. */
    fun drawLine(lineWidth: Int, startX: Int, startY: Int, endX: Int, endY: Int, fullLine: Boolean) {
        val length = hypot((endX - startX).toDouble(), (endY - startY).toDouble())
        if (fullLine || length <= DASH) {
            page.addLine(startX, startY, endX, endY, lineWidth)
            return
        }
        var from = 0.0
        while (from < length) {
            val to = minOf(from + DASH, length)
            fun at(d: Double, a: Int, b: Int) = (a + (b - a) * d / length).toInt()
            page.addLine(at(from, startX, endX), at(from, startY, endY), at(to, startX, endX), at(to, startY, endY), lineWidth)
            from += 2 * DASH
        }
    }

    fun drawBox(lineWidth: Int, topLeftX: Int, topLeftY: Int, bottomRightX: Int, bottomRightY: Int) =
        page.addBox(topLeftX, topLeftY, bottomRightX, bottomRightY, lineWidth)

    /** Sends the page: [horizontal] 1 turns it (ZPROTATE), [skip] 0 to 3 picks how the paper's end is sensed. */
    fun print(horizontal: Int, skip: Int): Boolean {
        val w = page.pageWidth
        val h = page.pageHeight
        page.drawBitmaps(w, h, 0)
        page.drawBoxes(w, h, 0)
        page.drawLines(w, h, 0)
        page.drawTexts(w, h, 0)
        page.drawBarcodes(w, h, 0)
        page.drawQrCodes(w, h, 0)
        val bytes = page.build(horizontal, skip)
        return sendRaw(bytes, page.length)
    }

    companion object {
        private const val STATUS_TIMEOUT_MS = 1000
        private const val DASH = 8.0
        private val GBK = charset("gbk")

        /** The line heights of the builder's font sizes 1 to 7. */
        private val FONT_HEIGHTS = intArrayOf(16, 24, 32, 48, 64, 72, 96)
        private val QR_LEVELS = arrayOf("L", "M", "Q", "H")

        /** CPCL's names for app.core.BarcodeType's symbologies, in its order. */
        private val BARCODE_TYPES = arrayOf("UPCA", "UPCE", "EAN13", "EAN8", "I2OF5", "I2OF5", "39", "F39", "93", "CODABAR", "EAN13")

        /** The link to the printer, null when none is open. */
        @Volatile
        internal var socket: BluetoothSocket? = null
            private set

        @Volatile
        private var received = LinkedBlockingQueue<Byte>()

        private val page = PrinterCommandBuilder()
    }
}
