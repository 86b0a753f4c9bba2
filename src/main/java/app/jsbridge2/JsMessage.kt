/*
 * Builds one bridge call from a method name and a JSON string. The JSON is re-serialised into
 * message with method and sdkVersion "v2" added. Its nested "data" field is parsed into
 * dataFromH5, and "_dscbstub" is read into stubGuid. Malformed JSON never throws here: it logs a
 * warning and becomes an empty object. Every instance gets a fresh random uuid and the time it was
 * created.
 */
package app.jsbridge2

import app.common.Logger2
import org.json.JSONObject
import java.util.UUID

class JsMessage(method: String, data: String) {

  // 是否执行invokeFinished回调
  var autoExecuteInvokeFinished = true

  val message: String

  // 在创建JsMesssage的时候设置，不用去解析message
  val timestamp: Long

  val method: String

  var dataFromH5: JSONObject

  var dataForH5: JSONObject = JSONObject()

  /**
   * 从flutter端过来的参数
   */
  var dataFromFlutter: MutableMap<String, Any> = HashMap()
  val stubGuid: String
  val uuid: String

  init {
    var messageJson = try {
      JSONObject(data)
    } catch (e: Exception) {
      Logger2.warn("解析data失败，data = $data, e = ${e.message}")
      JSONObject()
    }
    messageJson.put("method", method)
    messageJson.put("sdkVersion", "v2")
    message = messageJson.toString()
    this.timestamp = System.currentTimeMillis()
    this.method = method
    // optString returns a nested object's JSON text, so both {"data":{"a":1}} and
    // {"data":"{\"a\":1}"} give dataFromH5 {"a":1}. A missing "data" gives "", which fails to
    // parse and becomes an empty object.
    val dataString = messageJson.optString("data")
    dataFromH5 = try {
      JSONObject(dataString)
    } catch (e: Exception) {
      Logger2.warn("解析dataFromH5失败(v2)，data = $dataString, e = ${e.message}")
      JSONObject()
    }
    // A missing key gives "" rather than null.
    this.stubGuid = messageJson.optString("_dscbstub")
    uuid = UUID.randomUUID().toString()
  }

  override fun toString(): String {
    return "JSMessage(message='$message', timestamp=$timestamp, method='$method', dataFromH5=$dataFromH5, dataForH5=$dataForH5, dataFromFlutter=$dataFromFlutter, guid='$stubGuid', autoExecuteInvokeFinished=$autoExecuteInvokeFinished)"
  }


}
