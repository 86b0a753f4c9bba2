package app.scan.bridge

import android.os.Parcel
import android.os.Parcelable

/**
 * What the scan screen shows, handed to XsScanActivity as a launch extra. The page's call sets
 * the flash and album buttons; the other two flags are always on from it.
 */
class ScanConfig(
    openLight: Boolean,
    openAlbum: Boolean,
    openCloseButton: Boolean,
    openTitle: Boolean
) : Parcelable {
    @JvmField val showFlashButton = openLight
    @JvmField val showAlbumButton = openAlbum
    @JvmField val showCloseButton = openCloseButton
    /** Off, a picked image is decoded for QR codes only. */
    @JvmField val decodeAllFormats = openTitle

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeBooleanArray(booleanArrayOf(showFlashButton, showAlbumButton, showCloseButton, decodeAllFormats))
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ScanConfig> {
        override fun createFromParcel(source: Parcel): ScanConfig {
            val flags = source.createBooleanArray()!!
            return ScanConfig(flags[0], flags[1], flags[2], flags[3])
        }

        override fun newArray(size: Int) = arrayOfNulls<ScanConfig>(size)
    }
}
