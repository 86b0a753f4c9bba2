/*
 * Exposes label-printer operations to the web page as a plugin named XSDetongPrintApi, answering
 * each call through its Callback with a success or failure BaseResult. Every JavaScript entry
 * point goes through withBluetoothPermission, which checks the runtime permission, the adapter,
 * its enabled state and paired devices before it runs the actual work. That work either runs
 * inline on a new thread or is handed to a task object given the params, the callback and this
 * plugin. Printer events from the LabelPrinter listener go back to named JavaScript functions on
 * the main thread. The shared printer field is replaced in several entry points, and the other
 * calls use whichever instance is current.
 */
package printer

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import app.callback.Callback
import com.ixmeto.library.container.XsWebView
import com.ixmeto.library.entity.BaseResult
import app.common.JsonUtils
import app.common.MainThreadRunner
import app.common.ResultFactory
import app.printer2.DeviceHolder
import com.google.gson.JsonObject
import kotlin.concurrent.thread
import label.LabelPrinter
import launcher.ActivityLauncher
import app.permission.item.BluetoothPermission
import app.web.plugin.AbstractWebPlugin
import app.web.plugin.PluginHost

class DetongPrintApi: AbstractWebPlugin() {

    /**
     * Reading this before onPluginReady, onUnbind, getAllPrinters, openPrinter or isPrinterOpened
     * has assigned it throws UninitializedPropertyAccessException, because it is lateinit.
     */
    internal lateinit var printer: LabelPrinter

    /**
     * Each instance made by createInstance is bound to this one listener, so events from any
     * printer instance reach the same JavaScript handlers. Payloads carry enum ordinals, so
     * reordering the DeviceHolder enums changes the numbers the page receives.
     */
    private val printCb = object : LabelPrinter.Listener {
        override fun onProgressInfo(info: DeviceHolder.AdapterEvent, addiInfo: Any) {
            val ret = HashMap<String, Any?>().apply {
                put("info", info.ordinal)
            }
            callWebFunction(webView, "XSDetongPrintApi.onProgressInfo", ret)
        }

        // Address and NFC events are received but not forwarded to the page.
        override fun onAddressEvent(
            address: DeviceHolder.PrinterAddress,
            event: DeviceHolder.PrinterNfcInfo
        ) {

        }

        override fun onStateChange(address: DeviceHolder.PrinterAddress, state: DeviceHolder.ConnectionState) {
            val ret = HashMap<String, Any?>().apply {
                put("state", state.ordinal)
            }
            callWebFunction(webView, "XSDetongPrintApi.onStateChange", ret)
        }

        // addiInfo is normalised to a number: an Int passes through unchanged (3 stays 3), a
        // PrintStatus becomes its ordinal (the third constant gives 2), and any other type becomes
        // -1.
        override fun onPrintProgress(
            address: DeviceHolder.PrinterAddress,
            printData: Any,
            progress: DeviceHolder.CopyStatus,
            addiInfo: Any
        ) {
            val ret = HashMap<String, Any?>().apply {
                put("progress", progress.ordinal)
                put(
                    "addiInfo",
                    when (addiInfo) {
                        is Int -> {
                            addiInfo
                        }

                        is DeviceHolder.PrintStatus -> {
                            addiInfo.ordinal
                        }

                        else -> {
                            -1
                        }
                    }
                )
            }
            callWebFunction(webView, "XSDetongPrintApi.onPrintProgress", ret)
        }
    }

    override fun getName() = "XSDetongPrintApi"

    override fun onPluginReady() {
        super.onPluginReady()
        // Creates the first printer instance once the plugin is ready, so the calls that do not
        // create their own have one to use.
        printer = LabelPrinter.createInstance(printCb)
    }

    override fun onUnbind(api: PluginHost) {
        super.onUnbind(api)
        // After unbinding, a fresh instance replaces the old one; the old instance is not quit
        // here.
        printer = LabelPrinter.createInstance(printCb)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the instance currently held in printer is quit.
        printer.quit()
    }

    @JavascriptInterface
    fun getAllPrinters(params: JsonObject, webCall: Callback<BaseResult<Map<String, Any?>>>) {
        // The instance is replaced before the permission check, so it is replaced even when
        // permission is later denied.
        printer = LabelPrinter.createInstance(printCb)
        withBluetoothPermission(webCall) {
            // GetAllPrintersBody is passed as the thread block, so it is a no-argument function
            // object. It runs on a new thread and gets the plugin and the callback.
            thread(block = GetAllPrintersBody(this, webCall))
        }
    }

    @JavascriptInterface
    fun openPrinter(params: JsonObject, webCall: Callback<BaseResult<Map<String, Any?>>>) {
        printer = LabelPrinter.createInstance(printCb)
        // OpenPrinterTask is the runnable itself. It runs only after every Bluetooth check passes,
        // and any threading is left to the task.
        val task = OpenPrinterTask(params, this, webCall)
        withBluetoothPermission(webCall, task)
    }

    @JavascriptInterface
    fun isPrinterOpened(params: JsonObject, webCall: Callback<BaseResult<Map<String, Any?>>>) {
        printer = LabelPrinter.createInstance(printCb)
        withBluetoothPermission(webCall) {
            thread(block = IsPrinterOpenedBody(this, webCall))
        }
    }

    @JavascriptInterface
    fun closePrinter(params: JsonObject, webCall: Callback<BaseResult<Map<String, Any?>>>) {
        withBluetoothPermission(webCall) {
            // Closing runs on its own thread and always reports result true, because
            // closePrinter's outcome is not read.
            thread {
                printer.closePrinter()
                val ret = HashMap<String, Any?>().apply {
                    put("result", true)
                }
                webCall.onResult(ResultFactory.success(ret))
            }
        }
    }

    @JavascriptInterface
    fun startJob(params: JsonObject, webCall: Callback<BaseResult<Map<String, Any?>>>) {
        withBluetoothPermission(webCall, StartJobTask(params, webCall, this))
    }

    @JavascriptInterface
    fun commitJob(params: JsonObject, webCall: Callback<BaseResult<Map<String, Any?>>>) {
        withBluetoothPermission(webCall) {
            thread {
                // A missing copies key defaults to 1. For example, {"copies":3} puts 3 under
                // PRINT_COPIES in the Bundle given to commitJob.
                val copies = params.get("copies")?.asInt ?: 1
                val extras = Bundle().apply { putInt("PRINT_COPIES", copies) }
                val ret = HashMap<String, Any?>().apply {
                    put("result", printer.commitJob(extras))
                }
                webCall.onResult(ResultFactory.success(ret))
            }
        }
    }

    @JavascriptInterface
    fun drawText(params: JsonObject, webCall: Callback<BaseResult<Map<String, Any?>>>) {
        withBluetoothPermission(webCall, DrawTextTask(params, webCall, this))
    }

    @JavascriptInterface
    fun draw1DBarcode(params: JsonObject, webCall: Callback<BaseResult<Map<String, Any?>>>) {
        withBluetoothPermission(webCall) {
            // Parameters are checked in the order text, type, x, y, width, height, textHeight. The
            // first missing one ends the thread with a failure naming it, so a call lacking both x
            // and width reports only x.
            thread {
                val text = params.get("text")?.asString
                if (text == null) {
                    webCall.onResult(ResultFactory.failure("参数 text 不能为空"))
                    return@thread
                }
                val type = params.get("type")?.asInt
                if (type == null) {
                    webCall.onResult(ResultFactory.failure("参数 type 不能为空"))
                    return@thread
                }
                val x = params.get("x")?.asDouble
                if (x == null) {
                    webCall.onResult(ResultFactory.failure("参数 x 不能为空"))
                    return@thread
                }
                val y = params.get("y")?.asDouble
                if (y == null) {
                    webCall.onResult(ResultFactory.failure("参数 y 不能为空"))
                    return@thread
                }
                val width = params.get("width")?.asDouble
                if (width == null) {
                    webCall.onResult(ResultFactory.failure("参数 width 不能为空"))
                    return@thread
                }
                val height = params.get("height")?.asDouble
                if (height == null) {
                    webCall.onResult(ResultFactory.failure("参数 height 不能为空"))
                    return@thread
                }
                val textHeight = params.get("textHeight")?.asDouble
                if (textHeight == null) {
                    webCall.onResult(ResultFactory.failure("参数 textHeight 不能为空"))
                    return@thread
                }
                val ret = HashMap<String, Any?>().apply {
                    // The printer's return value is passed back unchanged under "result" in a
                    // success response.
                    put("result", printer.draw1DBarcode(text, type, x, y, width, height, textHeight))
                }
                webCall.onResult(ResultFactory.success(ret))
            }
        }
    }

    @JavascriptInterface
    fun draw2DQRCode(params: JsonObject, webCall: Callback<BaseResult<Map<String, Any?>>>) {
        withBluetoothPermission(webCall) {
            // Only text, x, y and width are needed here, and they are checked in that order with
            // the same first-missing-one failure as the 1D barcode path.
            thread {
                val text = params.get("text")?.asString
                if (text == null) {
                    webCall.onResult(ResultFactory.failure("参数 text 不能为空"))
                    return@thread
                }
                val x = params.get("x")?.asDouble
                if (x == null) {
                    webCall.onResult(ResultFactory.failure("参数 x 不能为空"))
                    return@thread
                }
                val y = params.get("y")?.asDouble
                if (y == null) {
                    webCall.onResult(ResultFactory.failure("参数 y 不能为空"))
                    return@thread
                }
                val width = params.get("width")?.asDouble
                if (width == null) {
                    webCall.onResult(ResultFactory.failure("参数 width 不能为空"))
                    return@thread
                }
                val ret = HashMap<String, Any?>().apply {
                    // The printer's return value goes back unchanged under "result" in a success
                    // response.
                    put("result", printer.draw2DQRCode(text, x, y, width))
                }
                webCall.onResult(ResultFactory.success(ret))
            }
        }
    }

    @JavascriptInterface
    fun setItemHorizontalAlignment(params: JsonObject, webCall: Callback<BaseResult<Map<String, Any?>>>) {
        withBluetoothPermission(webCall, SetAlignmentTask(params, webCall, this))
    }

    /**
     * The map is wrapped in a success result and serialised to JSON. The WebView call is posted to
     * the main thread because Android WebView methods must run on the UI thread, while listener
     * events may arrive on other threads.
     */
    internal fun callWebFunction(webView: XsWebView, funcName: String, map: Map<String, Any?>) {
        MainThreadRunner.runOnMain {
            webView.callFunction(funcName, arrayOf<Any>(JsonUtils.toJson(ResultFactory.success(map))))
        }
    }

    @SuppressLint("MissingPermission")
    private fun withBluetoothPermission(webCall: Callback<BaseResult<Map<String, Any?>>>, runnable: () -> Unit) {
        // The lambda gets whether the Bluetooth permission was granted; every failure path below
        // answers webCall and skips the runnable.
        BluetoothPermission().request(activity, true) {
            if (it) {
                // A null adapter means the device has no Bluetooth hardware.
                val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                if (adapter == null) {
                    webCall.onResult(ResultFactory.failure("不支持蓝牙"))
                    return@request
                }
                // When Bluetooth is off, the system enable dialog is launched with request code
                // 999 and this call returns at once. The runnable then runs later from the
                // activity-result callback, only if the user confirms.
                if (!adapter.isEnabled) {
                    // 蓝牙未打开，提示打开
                    ActivityLauncher(activity).startForResult(
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        999
                    )?.addCallback { r ->
                        if (r.resultCode == Activity.RESULT_OK) {
                            // 成功
                            runnable.invoke()
                        } else {
                            webCall.onResult(ResultFactory.failure("蓝牙未打开，请前往设置页中开启蓝牙选项"))
                        }
                    }
                    return@request
                }
                // At least one paired device of any kind is required; the code does not check that
                // a paired device is a printer.
                if (adapter.bondedDevices.size <= 0) {
                    // 未配对任何蓝牙设备
                    webCall.onResult(ResultFactory.failure("未连接任何蓝牙设备，请前往系统设置中链接蓝牙打印机"))
                    return@request
                }
                // The runnable runs on the permission callback's thread, and the inline bodies
                // start their own thread so their printer work happens off it.
                runnable.invoke()
            } else {
                // A denied permission answers with a failure, and none of the Bluetooth checks
                // run.
                webCall.onResult(ResultFactory.failure("权限获取失败，请先授权"))
            }
        }
    }

}
