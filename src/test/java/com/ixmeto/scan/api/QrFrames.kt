package com.ixmeto.scan.api

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** A white camera frame with a QR code of each text drawn side by side, 200 pixels each. */
fun qrFrame(vararg texts: String): Bitmap {
    val frame = Bitmap.createBitmap(40 + 240 * texts.size, 280, Bitmap.Config.ARGB_8888)
    frame.eraseColor(Color.WHITE)
    texts.forEachIndexed { index, text ->
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        for (y in 0 until 200) for (x in 0 until 200) {
            if (matrix[x, y]) frame.setPixel(40 + 240 * index + x, 40 + y, Color.BLACK)
        }
    }
    return frame
}
