/*
 * Tests the barcode writers on module counts rather than on drawn images. With no size asked for,
 * each matrix column is one module, so widths can be checked against each symbology's fixed width
 * and matrices compared for equality. The tests cover check-digit completion, ISBN mapped to
 * EAN-13, the Code 128 fallback, Matrix 2 of 5 bar widths, and the QR writer's level, margin,
 * scaling and version options.
 */
package app.barcode

import android.graphics.Color
import app.core.BarcodeType
import app.oned.ItfEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BarcodeWriterTest {

    /**
     * Width and height 0 ask for no scaling, so the matrix width equals the number of modules.
     */
    private fun modules(type: BarcodeType, text: String) =
        OneDimensionalWriter(type, null).encode(text, 0, 0).matrix

    @Test
    fun encodesEachSymbologyAndDrawsIt() {
        // EAN-13 is 95 modules wide; 12 digits get their check digit (the 13-digit form is the same).
        val ean = modules(BarcodeType.EAN_13, "400638133393")!!
        assertEquals(95, ean.width)
        assertEquals(ean, modules(BarcodeType.EAN_13, "4006381333931"))
        assertEquals(ean, modules(BarcodeType.ISBN, "4006381333931"))
        // A hyphenated 10-character ISBN gives the same matrix as its 978-prefixed EAN-13 form.
        assertEquals(modules(BarcodeType.EAN_13, "978030640615"), modules(BarcodeType.ISBN, "0-306-40615-2"))
        assertEquals(67, modules(BarcodeType.EAN_8, "9638507")!!.width)
        assertEquals(95, modules(BarcodeType.UPC_A, "03600029145")!!.width)
        assertEquals(modules(BarcodeType.ITF_14, "15400141288763"), modules(BarcodeType.ITF_14, "1540014128876"))
        for (type in BarcodeType.values()) {
            // Every symbology must accept a 7-digit text, either directly or through the fallback,
            // and give more than 20 modules.
            assertTrue(type.name, modules(type, "1234567")!!.width > 20)
        }

        val bitmap = BarcodeWriter.toBitmap(ean)
        assertEquals(95, bitmap.width)
        // The EAN start guard begins bar, space, and at one module per pixel these are pixels 0
        // and 1.
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0))
        assertEquals(Color.WHITE, bitmap.getPixel(1, 0))
    }

    @Test
    fun twoOfFiveWidthsAndFallbacks() {
        // Matrix 2 of 5 "0": start 411111, digit 113311, stop 41111.
        val m = ItfEncoder.Matrix25Encoder().encode("0")
        // The start 411111 adds up to 9, the digit 113311 to 10 and the stop 41111 to 8.
        assertEquals(9 + 10 + 8, m.size)
        // Index 3 is the last unit of the 4-wide start bar and index 4 its space; the digit begins
        // at 9 with a 1-wide bar and a space at 10, then a 3-wide bar over 11 to 13, with a space
        // starting at 14.
        assertTrue(m[3] && !m[4] && m[9] && !m[10] && m[11] && m[12] && m[13] && !m[14])
        // Content a symbology rejects falls back to Code 128.
        assertEquals(modules(BarcodeType.CODE_128, "AB-12"), modules(BarcodeType.EAN_13, "AB-12"))
        assertEquals(modules(BarcodeType.CODE_128, "AB-12"), modules(BarcodeType.MATRIX_25, "AB-12"))
    }

    @Test
    fun qrCodeMatrixFollowsLevelAndMargin() {
        val small = QrCodeWriter(mapOf("ERROR_CORRECTION" to 0)).encode("HELLO", 0, 0).matrix!!
        // HELLO at level 0 fits version 1, which is 21 modules with no quiet zone; (0,0) is a
        // finder corner and (7,7) lies on the white separator.
        assertEquals(21, small.width)
        assertTrue(small.get(0, 0) && !small.get(7, 7))
        val margin = QrCodeWriter(mapOf<String, Any>("MARGIN" to 2)).encode("HELLO", 0, 0).matrix!!
        // A margin of 2 adds 2 modules on each side, 21 + 4 = 25, which moves the finder corner to
        // (2,2).
        assertEquals(25, margin.height)
        assertTrue(margin.get(2, 2) && !margin.get(0, 0))
        // A larger size asked for scales each module: 21 modules in 50 dots are 2 dots each.
        assertEquals(42, QrCodeWriter(mapOf("ERROR_CORRECTION" to 0)).encode("HELLO", 50, 50).matrix!!.width)
        // A version too small for the text gives no matrix.
        assertNull(QrCodeWriter(mapOf<String, Any>("QRCODE_VERSION" to 1)).encode("x".repeat(200), 0, 0).matrix)
    }
}
