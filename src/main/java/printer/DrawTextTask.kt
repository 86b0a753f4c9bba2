/*
 * Checks the text-drawing parameters in a JSON object and asks the printer to draw indented text,
 * reporting either a failure or the printer's return value through the callback. invoke only
 * delegates to execute, which does the work on a new thread.
 */
package printer

import app.common.ResultFactory
import app.callback.Callback
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject
import kotlin.concurrent.thread

/**
 * drawTextWithIndent 任务
 */
class DrawTextTask(
    private val params: JsonObject,
    private val callback: Callback<BaseResult<Map<String, Any?>>>,
    private val api: DetongPrintApi
) : () -> Unit {

    override fun invoke() {
        execute()
    }

    fun execute() {
        // execute returns at once, and onResult is called from the new thread, not from the
        // caller's thread.
        thread {
            // 文字内容
            val text = params["text"]?.asString
            // Keys are checked in the order text, x, y, width, height, fontHeight. The first
            // absent one ends the thread with a failure, so if x and width are both missing, only
            // x is reported.
            if (text == null) {
                callback.onResult(ResultFactory.failure("参数 text 不能为空"))
                return@thread
            }
            // x坐标
            val x = params["x"]?.asDouble
            if (x == null) {
                callback.onResult(ResultFactory.failure("参数 x 不能为空"))
                return@thread
            }
            // y坐标
            val y = params["y"]?.asDouble
            if (y == null) {
                callback.onResult(ResultFactory.failure("参数 y 不能为空"))
                return@thread
            }
            // 文字区域宽度
            val width = params["width"]?.asDouble
            if (width == null) {
                callback.onResult(ResultFactory.failure("参数 width 不能为空"))
                return@thread
            }
            // 文字区域高度
            val height = params["height"]?.asDouble
            if (height == null) {
                callback.onResult(ResultFactory.failure("参数 height 不能为空"))
                return@thread
            }
            // 字体高度
            val fontHeight = params["fontHeight"]?.asDouble
            if (fontHeight == null) {
                callback.onResult(ResultFactory.failure("参数 fontHeight 不能为空"))
                return@thread
            }
            // 字体样式
            val fontStyle = params["fontStyle"]?.asInt ?: 0
            // fontStyle defaults to 0 when it is absent, and the returned value is wrapped
            // unchanged under result.
            val result = api.printer.drawTextWithIndent(text, x, y, width, height, fontHeight, fontStyle, 0f)
            val resultMap = hashMapOf<String, Any?>(
                "result" to result
            )
            callback.onResult(ResultFactory.success(resultMap))
        }
    }
}
