/*
 * Sealed failure kinds for module loading; each carries a mutable message that toString prints
 * alongside the subclass's simple name.
 */
package com.ixmeto.offlinemodule.internal.data.loader

sealed class FailedReason {

    /**
     * Nop
     */
    class Nop : FailedReason()

    /**
     * 没有注册
     */
    class NotRegistered : FailedReason()

    /**
     * 失败了
     */
    class LoadFailed : FailedReason()

    /**
     * 不可用
     */
    class Unavailable : FailedReason()

    var message = ""

    override fun toString(): String {
        return "${this.javaClass.simpleName}(message=$message)"
    }

}
