package com.ixmeto.offlinemodule

/**
 * @Description: 枚举类 - 加载模式
 */
enum class LoadMode {

    /**
     * 本地优先
     */
    LOCAL_FIRST,

    /**
     * 线上优先
     */
    REMOTE_FIRST
}
