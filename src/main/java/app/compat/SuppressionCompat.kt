package app.compat

import platform.PlatformSupport

/**
 * 异常抑制兼容类：
 * - SDK 版本不低于 19，或无法获取 SDK 版本时，直接调用 Throwable.addSuppressed；
 * - 其余情况交由父类处理。
 */
internal open class SuppressionCompat : PlatformSupport() {

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            // API 19+：直接使用系统提供的 addSuppressed。
            cause.addSuppressed(exception)
        } else {
            // 低版本交由父类处理。
            super.addSuppressed(cause, exception)
        }
    }

    /**
     * 判断当前 SDK 版本是否不低于 [target]。
     */
    fun isSdkAtLeast(target: Int): Boolean {
        val sdkInt = SdkVersion.sdkInt
        // 无法探测 SDK_INT 时视为满足要求。
        return sdkInt == null || sdkInt >= target
    }

    /**
     * 通过反射读取 SDK 版本，读取失败或值不大于 0 时为 null。
     */
    object SdkVersion {
        // 利用 object 的静态初始化确保仅执行一次反射调用。
        @JvmField
        val sdkInt: Int? = runCatching {
            // 反射读取 android.os.Build.VERSION.SDK_INT。
            val versionCls = Class.forName("android.os.Build\$VERSION")
            val field = versionCls.getField("SDK_INT")
            field.get(null)
        }.getOrNull()?.let { it as? Int }?.takeIf { it > 0 }
    }
}
