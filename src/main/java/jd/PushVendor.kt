package jd

import android.os.Build

/** The phone's maker, which picks the vendor push channel next to Getui. */
object PushVendor {
    fun isXiaomi(): Boolean = Build.MANUFACTURER.equals("xiaomi", ignoreCase = true)

    fun isVivo(): Boolean = Build.MANUFACTURER.equals("vivo", ignoreCase = true)

    /** Neither Xiaomi nor vivo: no vendor channel. */
    fun isOther(): Boolean = !isXiaomi() && !isVivo()
}
