/*
 * Queries all printers and passes the returned list to the callback as a success under result.
 */
package printer

import app.common.ResultFactory
import app.callback.Callback
import com.ixmeto.library.entity.BaseResult

/**
 * 获取全部打印机
 */
class GetAllPrintersBody(
    private val api: DetongPrintApi,
    private val callback: Callback<BaseResult<Map<String, Any?>>>
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    /**
     * Runs on the caller's thread, with no new thread, and reports only success.
     */
    fun perform() {
        val printerList = api.printer.getAllPrinters("")
        val resultMap = hashMapOf<String, Any?>(
            "result" to printerList
        )
        callback.onResult(ResultFactory.success(resultMap))
    }
}
