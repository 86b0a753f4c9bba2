/*
 * Applies the alignment value from the JSON parameters to the printer on a new thread and reports
 * through the callback.
 */
package printer

import app.common.ResultFactory
import app.callback.Callback
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject
import kotlin.concurrent.thread

/**
 * 设置水平对齐方式
 */
class SetAlignmentTask(
    private val params: JsonObject,
    private val callback: Callback<BaseResult<Map<String, Any?>>>,
    private val api: DetongPrintApi
) : () -> Unit {

    override fun invoke() {
        execute()
    }

    fun execute() {
        thread {
            val alignment = params["alignment"]?.asInt
            // Without alignment, the thread ends with a failure and the printer is left untouched.
            if (alignment == null) {
                callback.onResult(ResultFactory.failure("参数 alignment 不能为空"))
                return@thread
            }
            api.printer.setItemHorizontalAlignment(alignment)
            // result is always true, because nothing from the alignment call is read.
            val resultMap = hashMapOf<String, Any>(
                "result" to true
            )
            callback.onResult(ResultFactory.success(resultMap))
        }
    }
}
