/*
 * Opens a printer by name on a new thread and reports the API's return value to the callback as a
 * success.
 */
package printer

import app.common.ResultFactory
import app.callback.Callback
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject
import kotlin.concurrent.thread

/**
 * 打开打印机
 */
class OpenPrinterTask(
    private val params: JsonObject,
    private val api: DetongPrintApi,
    private val callback: Callback<BaseResult<Map<String, Any?>>>
) : () -> Unit {

    override fun invoke() {
        execute()
    }

    fun execute() {
        thread {
            // A missing printerName is sent as an empty string instead of causing a failure.
            val printerName = params["printerName"]?.asString ?: ""
            val result = api.printer.openPrinterSync(printerName)
            val resultMap = hashMapOf<String, Any?>(
                "result" to result
            )
            callback.onResult(ResultFactory.success(resultMap))
        }
    }
}
