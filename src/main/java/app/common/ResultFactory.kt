/*
 * Builds BaseResult values. success wraps the data with code 0 and flag success, failure carries
 * null data with code -1 and flag fail, and error is failure with only a message.
 */
package app.common

import com.ixmeto.library.entity.BaseResult

object ResultFactory {
    fun <T> success(data: T, flag: String = "success", code: Int = 0, message: String = "成功") : BaseResult<T> {
        val result = BaseResult(data,flag,code,message)
        return result
    }

    fun <T> failure(msg: String = "失败", flag: String = "fail", code: Int = -1) : BaseResult<T> {
        val result = BaseResult<T>(null,flag,code,msg)
        return result
    }

    fun <T> error(msg: String) : BaseResult<T> = failure(msg)
}
