/*
 * Renders label pages with LabelRenderer and checks the result by counting dark pixels in regions
 * where each element should be. Sizes go in as hundredths of a millimetre and come out as dots at
 * 203 dpi. Drawing calls return 0 on success, and initPage returns 1 for a bad size.
 */
package app.label.render

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LabelRendererTest {

    /**
     * Counts pixels whose red channel is below 128, over a half-open rectangle: top-left included,
     * right and bottom excluded.
     */
    private fun Bitmap.darkIn(left: Int, top: Int, right: Int, bottom: Int): Int {
        var count = 0
        for (y in top until bottom) for (x in left until right) {
            if (Color.red(getPixel(x, y)) < 128) count++
        }
        return count
    }

    @Test
    fun rendersALabelPage() {
        val renderer = LabelRenderer(null)
        // 40 x 30 mm in hundredths of a millimetre, at 203 dpi.
        assertEquals(0, renderer.initPage(4000, 3000, 0, 0, 1, null))
        assertEquals(0, renderer.drawTextAt("Hi", 0, 0, 2000, 800, 500, 0))
        assertEquals(0, renderer.drawImageWithCaption("400638133393", 2, 0, 1000, 3800, 1500, 300))
        assertEquals(0, renderer.drawQRCode("hello", 2500, 0, 1000, 1000))
        assertEquals(0, renderer.fillRect(0, 2800, 4000, 200))
        assertEquals(0, renderer.endPage())
        val pages = renderer.takePages()!!
        assertEquals(1, pages.size)
        val page = pages[0]
        // 40 mm at 7.99 dots/mm
        assertEquals(319, page.width)
        // The sizes are truncated, not rounded: 40 mm × 7.99 = 319.6 gives 319, and 30 mm × 7.99 =
        // 239.7 gives 239.
        assertEquals(239, page.height)
        assertTrue(page.darkIn(0, 0, 160, 64) > 0) // text
        assertTrue(page.darkIn(0, 80, 304, 200) > 500) // barcode and caption
        assertTrue(page.darkIn(200, 0, 280, 80) > 500) // QR code
        // The bar covers 28 to 30 mm, about rows 223.7 to 239, so rows 225 to 238 are fully dark:
        // 319 × 14 = 4466 pixels.
        assertEquals(319 * 14, page.darkIn(0, 225, 319, 239)) // filled bar
        // The strip between the text box and the QR code stays white.
        assertTrue(page.darkIn(160, 60, 200, 75) == 0)

        // A bad page size is refused.
        assertEquals(1, renderer.initPage(0, 3000, 0, 0, 1, null))
    }

    @Test
    fun invertedTextTwiceFillsBothBoxes() {
        val renderer = LabelRenderer(null)
        assertEquals(0, renderer.initPage(4000, 3000, 0, 0, 1, null))
        // The attribute stays set across calls, so both styled texts below are drawn inverted.
        renderer.setAttribute("FONT_ANTI_COLOR", true)
        assertEquals(0, renderer.drawStyledText("Hi", 0, 0, 2000, 800, 500, 0, 0f, false, false))
        // x = 2000 hundredths is about 160 dots, which is where the second box starts.
        assertEquals(0, renderer.drawStyledText("Hi", 2000, 0, 2000, 800, 500, 0, 0f, false, false))
        assertEquals(0, renderer.endPage())
        val page = renderer.takePages()!![0]
        // Each 160 x 64 box is dark but for its white text.
        assertTrue(page.darkIn(0, 0, 160, 64) > 160 * 64 / 2)
        assertTrue(page.darkIn(160, 0, 319, 64) > 160 * 64 / 2)
    }
}
