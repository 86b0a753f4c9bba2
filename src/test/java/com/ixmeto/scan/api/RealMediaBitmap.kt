package com.ixmeto.scan.api

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * MediaStore's picked-image loading as the platform does it (Robolectric's own answers a blank
 * bitmap): the image's stream decoded.
 */
@Implements(MediaStore.Images.Media::class)
class RealMediaBitmap {
    companion object {
        @JvmStatic
        @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap? =
            resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
    }
}
