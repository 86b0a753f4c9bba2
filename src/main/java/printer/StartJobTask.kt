/*
 * Starts a print job of the given width, height and orientation on a new thread. It passes the
 * API's return value to the callback as a success, or reports a failure when a parameter is
 * absent.
 */
package printer

import app.common.ResultFactory
import app.callback.Callback
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject
import kotlin.concurrent.thread

/**
 * 开始打印任务
 */
class StartJobTask(
    private val params: JsonObject,
    private val callback: Callback<BaseResult<Map<String, Any?>>>,
    private val api: DetongPrintApi
) : () -> Unit {

    override fun invoke() {
        execute()
    }

    fun execute() {
        thread {
            val width = params["width"]?.asDouble
            val height = params["height"]?.asDouble
            val orientation = params["orientation"]?.asInt
            // All three values are read first and then checked in the order width, height,
            // orientation, so if height and orientation are both absent, the failure names height
            // only.
            if (width == null) {
                callback.onResult(ResultFactory.failure("参数 width 不能为空"))
                return@thread
            }
            if (height == null) {
                callback.onResult(ResultFactory.failure("参数 height 不能为空"))
                return@thread
            }
            if (orientation == null) {
                callback.onResult(ResultFactory.failure("参数 orientation 不能为空"))
                return@thread
            }
            val result = api.printer.startJob(width, height, orientation)
            val resultMap = hashMapOf<String, Any?>(
                "result" to result
            )
            callback.onResult(ResultFactory.success(resultMap))
        }
    }
}
