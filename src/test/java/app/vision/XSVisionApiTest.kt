/*
 * Runs XSVisionApi.detectText with native graphics on a drawn image of Chinese text, first from a
 * local file and then from a loopback HTTP server serving the same PNG, and expects identical
 * first lines. The server handler inspects the main thread's stack while the download waits for
 * its answer, to check that the download is not done on the main thread. The font is read from a
 * fixed path of the machine running the test.
 */
package app.vision

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Looper
import app.jsbridge.PluginPage
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class XSVisionApiTest {

    private val page = PluginPage()

    /** A PNG of a line of Chinese text, drawn with a Chinese font of the machine's. */
    private fun textImage(): File {
        // Text of size 64 drawn from x 60 on baseline 100 gives the frame ranges checked below:
        // left near 60, top about 100 minus the glyph height, bottom near the baseline.
        val bitmap = Bitmap.createBitmap(480, 160, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val paint = Paint().apply {
            typeface = Typeface.createFromFile("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc")
            textSize = 64f
            color = Color.BLACK
        }
        Canvas(bitmap).drawText("你好世界", 60f, 100f, paint)
        // PNG is lossless, so the quality argument has no effect.
        return File.createTempFile("text", ".png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /**
     * Recognition can be slow, so the answer is awaited for up to 60 s.
     */
    private fun detect(imageUrl: String) =
        page.request("XSVisionApi.detectText", """{"imageUrl":"$imageUrl"}""", 60_000)

    @Test
    fun detectsTextInAFileAndAnUrlDownloadedOffTheMainThread() {
        val image = textImage()
        val line = detect(image.path)["data"].asJsonObject["content"].asJsonArray[0].asJsonObject
        // Spaces are removed because the recognized line may put them between characters.
        assertEquals("你好世界", line["text"].asString.replace(" ", ""))
        val (left, top, right, bottom) = line["frame"].asJsonArray.map { it.asInt }
        assertTrue(left in 40..100 && top in 30..70 && right in 280..360 && bottom in 90..130)

        val main = Looper.getMainLooper().thread
        val downloadOnMain = AtomicBoolean()
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/text.png") { exchange ->
            // The download waits for this answer; the main thread must not be the one waiting.
            downloadOnMain.set(main.stackTrace.any { it.className == XSVisionApi::class.java.name })
            exchange.sendResponseHeaders(200, image.length())
            exchange.responseBody.use { it.write(image.readBytes()) }
        }
        server.start()
        try {
            val url = "http://${server.address.hostString}:${server.address.port}/text.png"
            // The whole line, frame included, must match the one found in the local file.
            assertEquals(line, detect(url)["data"].asJsonObject["content"].asJsonArray[0])
            assertFalse(downloadOnMain.get())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun blankOrUnreadableImageFails() {
        // A blank string counts as an empty imageUrl.
        assertEquals("调用失败，imageUrl为空", detect(" ")["msg"].asString)
        val missing = "/nonexistent/a.png"
        // Only the start is compared, since the message goes on after the path.
        assertTrue(detect(missing)["msg"].asString.startsWith("调用失败，${missing}的bitmap为空"))
    }
}
