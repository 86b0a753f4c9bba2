/*
 * Drives the scan screen under Robolectric with native graphics. Camera frames built by qrFrame go
 * straight into the activity's cameraScan analyzer, and album images arrive through a
 * started-for-result PICK intent. Each test opens the activity with a ScanConfig in its intent,
 * acts, and then reads the outcome through scanned(): the activity must be finishing with result
 * code 7 and the text under "key_scan_result". The RealMediaBitmap shadow makes the album path
 * decode the picked file's real pixels, so the PNG that pick writes is what the decoder sees.
 */
package com.ixmeto.scan.api

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.scan.bridge.ScanConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit
import resources.ScanViewIds

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RealMediaBitmap::class])
class XsScanActivityTest {

    /**
     * All four ScanConfig flags default to true. setup() takes the activity through create, start
     * and resume before the test touches it.
     */
    private fun open(config: ScanConfig = ScanConfig(true, true, true, true)): XsScanActivity =
        Robolectric.buildActivity(XsScanActivity::class.java, Intent().putExtra("key_scan_config", config)).setup().get()

    private fun XsScanActivity.scanned(): String? {
        assertTrue(isFinishing)
        // Every finish these tests expect carries result code 7, whether it follows a scan or a
        // cancel.
        assertEquals(7, shadowOf(this).resultCode)
        return shadowOf(this).resultIntent.getStringExtra("key_scan_result")
    }

    @Test
    fun oneCodeInAFrameFinishesWithIt() {
        val activity = open()
        activity.cameraScan.analyze(qrFrame())
        assertFalse(activity.isFinishing)
        activity.cameraScan.analyze(qrFrame("A-100"))
        // Lets main-thread work posted up to 200 ms ahead run before the result is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals("A-100", activity.scanned())
    }

    @Test
    fun aTapPicksOneOfSeveralCodes() {
        val activity = open()
        // With two codes in one frame, the activity does not finish. Instead it shows its root
        // layout and tip and waits for a tap.
        activity.cameraScan.analyze(qrFrame("left", "right"))
        assertEquals(View.VISIBLE, activity.rootLayout.visibility)
        assertEquals(View.VISIBLE, activity.tipView.visibility)
        // Once the choice is on screen, the tap below must still resolve against the two-code
        // frame, not this later one.
        activity.cameraScan.analyze(qrFrame("other"))
        // The right code's centre, from the frame's pixels to the view's.
        val image = activity.imageView
        image.layout(0, 0, 320, 470)
        // qrFrame draws the second code at x 280 to 480 and y 40 to 240, so its centre is (380,
        // 140). Mapping through the image matrix of the 320×470 view turns that into touch
        // coordinates.
        val point = floatArrayOf(380f, 140f)
        image.imageMatrix.mapPoints(point)
        val time = SystemClock.uptimeMillis()
        image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point[0], point[1], 0))
        // A DOWN alone picks nothing; the choice is made on UP at the same point.
        assertFalse(activity.isFinishing)
        image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, point[0], point[1], 0))
        assertEquals("right", activity.scanned())
    }

    @Test
    fun buttonsToggleTheTorchAndCancel() {
        // With the first two flags false, the flash and album buttons are GONE.
        val hidden = open(ScanConfig(false, false, true, true))
        assertEquals(View.GONE, hidden.findViewById<View>(ScanViewIds.flashButton).visibility)
        assertEquals(View.GONE, hidden.findViewById<View>(ScanViewIds.pickImageButton).visibility)

        val activity = open()
        val flash = activity.findViewById<View>(ScanViewIds.flashButton)
        flash.performClick()
        assertTrue(activity.cameraScan.isTorchEnabled)
        flash.performClick()
        assertFalse(activity.cameraScan.isTorchEnabled)
        activity.findViewById<View>(ScanViewIds.cancelButton).performClick()
        // Cancel finishes with the same code 7, but the result is an empty string.
        assertEquals("", activity.scanned())
    }

    /** Picks [image] in the album the scan screen opens. */
    private fun XsScanActivity.pick(image: Bitmap?) {
        findViewById<View>(ScanViewIds.pickImageButton).performClick()
        // The album button must start an ACTION_PICK for result, which the test then answers with
        // RESULT_OK and a file URI.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        val file = File.createTempFile("album", ".png")
        // With a null image, the temp file stays empty.
        image?.compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun albumImageIsDecoded() {
        val activity = open()
        activity.pick(qrFrame("B-200"))
        assertEquals("B-200", activity.scanned())
    }

    @Test
    fun albumImageWithoutACodeKeepsTheScreen() {
        val activity = open()
        activity.pick(qrFrame())
        // A readable image without a code gives one toast, and an unreadable file gives the other;
        // neither closes the screen.
        assertEquals("未识别到二维码", ShadowToast.getTextOfLatestToast())
        // An empty file is no image.
        activity.pick(null)
        assertEquals("识别二维码失败", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }
}
