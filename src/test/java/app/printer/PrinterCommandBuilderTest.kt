/*
 * Checks the CPCL text that PrinterCommandBuilder produces. Items are added first, each draw call
 * writes one kind of item into the buffer, and build(rotate, sense) wraps the buffer in a header
 * and footer. The result is read as GBK text, up to getLength().
 */
package app.printer

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrinterCommandBuilderTest {

    private fun PrinterCommandBuilder.text(rotate: Int, sense: Int): String {
        val bytes = build(rotate, sense)
        // Only the first getLength() bytes of the array from build are decoded.
        return String(bytes, 0, getLength(), charset("gbk"))
    }

    @Test
    fun buildsCpclPage() {
        val builder = PrinterCommandBuilder()
        builder.init(400, 300)
        builder.addText(10, 20, "Price", 24, 0, 1, false, false)
        builder.addBarcode("12345", 5, 50, "", 60, 2, false)
        builder.addQrCode(200, 50, "hello", 4, "M", false)
        builder.addLine(0, 0, 100, 0, 2)
        builder.addBox(1, 2, 300, 200, 3)
        builder.drawTexts(400, 300, 0)
        builder.drawBarcodes(400, 300, 0)
        builder.drawQrCodes(400, 300, 0)
        builder.drawLines(400, 300, 0)
        builder.drawBoxes(400, 300, 0)
        val page = builder.text(0, 1)
        // The header carries the height 300 from init, and sense 1 selects GAP-SENSE.
        assertTrue(page, page.startsWith("! 0 200 200 300 1\r\nPAGE-WIDTH 400 \r\nGAP-SENSE\r\n"))
        assertTrue(page, page.contains("SETBOLD 1\r\n"))
        assertTrue(page, page.contains(" 10 20 Price\r\n"))
        assertTrue(page, page.contains("BARCODE QR 200 50 M 2 U 4\r\nMA,hello\r\nENDQR\r\n"))
        assertTrue(page, page.contains("LINE 0 0 100 0 2\r\n"))
        assertTrue(page, page.contains("BOX 1 2 300 200 3\r\n"))
        assertTrue(page, page.endsWith("FORM\r\nPRINT\r\n"))

        // A second build without new drawing keeps only header and footer; rotation adds ZPROTATE.
        assertEquals("! 0 200 200 300 1\r\nPAGE-WIDTH 400 \r\nBAR-SENSE\r\nZPROTATE\r\nFORM\r\nPRINT\r\n", builder.text(1, 3))
    }

    @Test
    fun transparentPixelsStayBlank() {
        val builder = PrinterCommandBuilder()
        builder.init(400, 300)
        // Transparent but for a black pixel at x = 1.
        val bitmap = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888)
        bitmap.setPixel(1, 0, Color.BLACK)
        builder.addBitmap(bitmap, 0, 0, false)
        builder.drawBitmaps(400, 300, 0)
        val page = builder.text(0, 0)
        // The 12 characters of "CG 1 1 0 0 \n" come before the first data byte. 0x40 is binary
        // 01000000: only the second bit from the left is set, matching the black pixel at x = 1,
        // while the transparent pixels stay 0.
        assertEquals(0x40, page[page.indexOf("CG 1 1 0 0 \n") + 12].code)
    }
}
