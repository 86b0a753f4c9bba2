package compat

import app.compat.SuppressionCompat
import util.random.BoundedRandom
import util.threadlocalrandom.ThreadLocalRandomSource

/**
 * 根据反射读取的 SDK 版本选择随机数实现。
 */
open class SdkGate : SuppressionCompat() {

    /**
     * SDK 版本未知或不低于 34 时使用 [ThreadLocalRandomSource]，否则沿用父类实现。
     */
    override fun getRandom(): BoundedRandom {
        // A null version makes the comparison null, not false, so unknown SDKs also get
        // ThreadLocalRandomSource.
        return if (SdkVersion.sdkInt?.let { it >= 34 } != false) {
            ThreadLocalRandomSource()
        } else {
            super.getRandom()
        }
    }

    private object SdkVersion {
        /**
         * Any reflection failure or a non-positive value leaves this null.
         */
        val sdkInt: Int? = runCatching {
            val versionClass = Class.forName("android.os.Build\$VERSION")
            val field = versionClass.getField("SDK_INT")
            field.get(null) as? Int
        }.getOrNull()?.takeIf { it > 0 }
    }
}
