/*
 * Asks the printer API whether the printer is open and passes that answer to the callback as a
 * success under result.
 */
package printer

import app.common.ResultFactory
import app.callback.Callback
import com.ixmeto.library.entity.BaseResult

/**
 * 检测打印机是否已打开
 */
class IsPrinterOpenedBody(
    private val api: DetongPrintApi,
    private val callback: Callback<BaseResult<Map<String, Any?>>>
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    /**
     * Runs synchronously on the caller's thread.
     */
    fun perform() {
        val result = api.printer.isPrinterOpened()
        val resultMap = hashMapOf<String, Any>(
            "result" to result
        )
        callback.onResult(ResultFactory.success(resultMap))
    }
}
