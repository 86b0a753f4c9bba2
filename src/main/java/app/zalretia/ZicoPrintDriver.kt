/*
 * Drives a Bluetooth receipt printer by mapping command names given to dispatch onto calls to one
 * ZicoPrinter. Each outcome goes to an (Int) -> Unit callback as 0 or -1, except getStatus, which
 * passes on the printer's own status value. Device selection, status reads and the connection
 * check run on worker threads and post results back through runOnUiThread. Page, draw, print and
 * disconnect steps call the printer directly on the caller's thread and report 0 as soon as the
 * call returns. All commands given to one driver go to the same printer object.
 */
package app.zalretia

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import app.base.BaseActivity
import app.common.Logger2
import app.common.ToastHelper
import app.permission.PermissionHelper
import app.permission.item.BluetoothPermission
import app.printer.ZicoPrinter
import app.webinit.toStringOrEmpty
import com.google.gson.JsonObject
import kotlin.concurrent.thread

/**
 * ZicoPrint 小票打印
 */
class ZicoPrintDriver(
    private val activity: BaseActivity,
) {
    /**
     * Created together with the driver; every command routed through this instance reaches this
     * one printer object.
     */
    private val printer = ZicoPrinter(activity)

    fun dispatch(
        method: String,
        params: JsonObject,
        result: (Int) -> Unit,
    ) {
        Logger2.info("ZicoPrint 当前调用协议：$method")
        Logger2.info("ZicoPrint 当前入参：${params.toStringOrEmpty()}")
        // Commands use the activity for dialogs, toasts and runOnUiThread, so a finishing or
        // destroyed activity makes every command return -1 before any printer work starts.
        if (activity.isDestroyed || activity.isFinishing) {
            Logger2.info("ZicoPrint activity 已被销毁")
            result(-1)
            return
        }
        // Names must match exactly, case included. An unknown name, such as a missing action
        // passed on by the bridge, yields -1.
        when (method) {
            "isZicoCC3" -> isZicoCC3(result)
            "selectDevice" -> selectDevice(result)
            "getStatus" -> getStatus(result)
            "pageSetup" -> pageSetup(params, result)
            "drawText" -> drawText(params, result)
            "drawQrCode" -> drawQrCode(params, result)
            "drawBarCode" -> drawBarCode(params, result)
            "drawLogo" -> drawLogo(params, result)
            "drawLine" -> drawLine(params, result)
            "drawBox" -> drawBox(params, result)
            "print" -> print(params, result)
            "disconnect" -> disconnect(result)
            else -> result(-1)
        }
    }

    /**
     * Sends a fixed three-byte query, then asks readBytes for two reply bytes, passing 1000, all
     * on the calling thread. Bytes left unfilled stay zero and can never decode to the expected
     * reply.
     */
    fun isZicoCC3(result: (Int) -> Unit) {
        val cmd = byteArrayOf(0x1D.toByte(), 0x4A.toByte(), 0x01.toByte())
        printer.sendRaw(cmd)
        val reply = ByteArray(2)
        printer.readBytes(reply, reply.size, 1000)
        val str: String = String(reply, Charsets.UTF_8)
        println(str)
        // The reply must decode, as UTF-8, to exactly "zk" to count as 0.
        val r = if (str == "zk") 0 else -1
        result(r)
    }

    /**
     * 选择设备
     */
    @SuppressLint("MissingPermission")
    fun selectDevice(result: (Int) -> Unit) {
        // Checks the status first. A 0 status is treated as already connected, so the printer is
        // disconnected before a new device is chosen. Any other value, including -1 from a failed
        // read, goes straight on to the permission step.
        getStatus {
            if (it == 0) {
                printer.disconnect()
            }
            // A denied Bluetooth permission ends selection with -1; everything below runs only
            // inside the grant callback.
            PermissionHelper.request(BluetoothPermission(), activity, skipDialog = false) { granted ->
                if (!granted) {
                    result(-1)
                    return@request
                }
                val btManager: BluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val adapter: BluetoothAdapter? = btManager.adapter
                if (adapter == null) {
                    ToastHelper.instance.showToast(activity, "不支持蓝牙")
                    result(-1)
                    return@request
                }
                // Launching the enable request does not wait for the user's answer. The call
                // reports -1 at once and must be repeated once Bluetooth is on.
                if (!adapter.isEnabled) {
                    ToastHelper.instance.showToast(activity, "蓝牙未打开，请前往设置页中开启蓝牙选项")
                    val open = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    activity.startActivity(open)
                    result(-1)
                    return@request
                }
                val pairedDevices = adapter.bondedDevices
                val count = pairedDevices.size
                // Only bonded devices are offered, so a printer must already be paired to appear
                // in the list.
                if (count <= 0) {
                    ToastHelper.instance.showToast(activity, "未连接任何蓝牙设备")
                    result(-1)
                    return@request
                }
                /* 列出蓝牙设备讯息 */
                val mTempDeviceList: MutableList<HashMap<String, String>> = mutableListOf()
                // One map per device is built in set order, and the dialog labels are taken from
                // this same list. A tapped row position therefore indexes straight back to that
                // device's address.
                for (someDevice in pairedDevices) {
                    val pairedDeviceName = someDevice.name
                    val pairedBDAddress = someDevice.address
                    val item: HashMap<String, String> = HashMap()
                    item["DeviceName"] = pairedDeviceName
                    item["BDAddress"] = pairedBDAddress
                    mTempDeviceList.add(item)
                }
                val listItems: Array<String> = mTempDeviceList.map { it["DeviceName"] ?: "" }
                    .toTypedArray()

                /* 列出配对清单让使用者选择要连接的蓝牙设备 */
                val listItemsDialog: AlertDialog.Builder = AlertDialog.Builder(activity).setTitle("请选择设备")
                listItemsDialog.setItems(listItems) { _, which ->
                    val item: HashMap<String, String> = mTempDeviceList[which]
                    val mDeviceAddress = item["BDAddress"]
                    val mDeviceName = item["DeviceName"]
                    ToastHelper.instance.showToast(activity, "蓝牙连接中... \n $mDeviceName, $mDeviceAddress")
                    // connect runs on a worker thread so the dialog's click handler returns at
                    // once. The result, 0 or -1, and its toast are both posted back to the UI
                    // thread.
                    thread {
                        val res = printer.connect(mDeviceAddress)
                        if (!res) {
                            activity.runOnUiThread {
                                result(-1)
                                ToastHelper.instance.showToast(activity, "连接失败!! \n设备名称:${mDeviceName}, 设备地址:$mDeviceAddress")
                            }
                        } else {
                            activity.runOnUiThread {
                                result(0)
                                ToastHelper.instance.showToast(activity, "设备连接成功")
                            }
                        }
                    }
                }
                listItemsDialog.show()
            }
        }
    }

    /**
     * 获取打印机状态
     */
    private fun getStatus(result: (Int) -> Unit) {
        Logger2.info("ZicoPrint 开始获取打印机状态")
        // prepare is called before each readStatus, both here and in checkConnection. The raw
        // status reaches the callback, so only 0 counts as success for selectDevice and the
        // bridge. An exception from either call reports -1.
        thread {
            try {
                printer.prepare()
                val status = printer.readStatus()
                activity.runOnUiThread { result(status) }
                Logger2.info("ZicoPrint 打印机状态: $status")
            } catch (e: Exception) {
                activity.runOnUiThread { result(-1) }
                Logger2.info("ZicoPrint 打印机状态获取失败")
                e.printStackTrace()
            }
        }
    }

    /**
     * 打印页设置
     */
    private fun pageSetup(params: JsonObject, result: (Int) -> Unit) {
        // Missing keys default to 0 and are passed on unchanged.
        val pageWidth = params.get("pageWidth")?.asInt ?: 0
        val pageHeight = params.get("pageHeight")?.asInt ?: 0
        printer.pageSetup(pageWidth, pageHeight)
        result(0)
    }

    /**
     * 绘制文字
     */
    private fun drawText(params: JsonObject, result: (Int) -> Unit) {
        val textX = params.get("textX")?.asInt ?: 0
        val textY = params.get("textY")?.asInt ?: 0
        val width = params.get("width")?.asInt ?: 0
        val height = params.get("height")?.asInt ?: 0
        val fontSize = params.get("fontSize")?.asInt ?: 0
        val text: String = params.get("text")?.asString ?: ""
        val rotate = params.get("rotate")?.asInt ?: 0
        val bold = params.get("bold")?.asInt ?: 0
        // The rect variant is used only when both width and height are nonzero. Width 300 with
        // height 0 falls back to plain drawText at textX, textY, and the width is dropped. rotate
        // and bold are ints here, 0 when absent.
        if (width != 0 && height != 0) {
            printer.drawTextInRect(textX, textY, width, height, text, fontSize, rotate, bold, false, false)
        } else {
            printer.drawText(textX, textY, text, fontSize, rotate, bold, false, false)
        }
        result(0)
    }

    /**
     * 绘制二维码
     */
    private fun drawQrCode(params: JsonObject, result: (Int) -> Unit) {
        val startX = params.get("startX")?.asInt ?: 0
        val startY = params.get("startY")?.asInt ?: 0
        val text = params.get("text")?.asString ?: ""
        val rotate = params.get("rotate")?.asInt ?: 0
        val ver = params.get("ver")?.asInt ?: 0
        val lel = params.get("lel")?.asInt ?: 0
        printer.drawQrCode(startX, startY, text, rotate, ver, lel)
        result(0)
    }

    /**
     * 绘制条形码
     */
    private fun drawBarCode(params: JsonObject, result: (Int) -> Unit) {
        val startX = params.get("startX")?.asInt ?: 0
        val startY = params.get("startY")?.asInt ?: 0
        val text = params.get("text")?.asString ?: ""
        val type = params.get("type")?.asInt ?: 0
        // Unlike drawText's int rotate, rotate here is read as a JSON boolean and defaults to true
        // when absent; the other fields default to 0.
        val rotate = params.get("rotate")?.asBoolean ?: true
        val linewidth = params.get("linewidth")?.asInt ?: 0
        val height = params.get("height")?.asInt ?: 0
        printer.drawBarCode(startX, startY, text, type, rotate, linewidth, height)
        result(0)
    }

    /**
     * 绘制LOGO
     */
    private fun drawLogo(params: JsonObject, result: (Int) -> Unit) {
        // The image always comes from the bundled drawable, never from params; params only place
        // and size it.
        var bitmap: Bitmap = BitmapFactory.decodeResource(activity.resources, DrawableIds.zicoLogo)
        val startX = params.get("startX")?.asInt ?: 0
        val startY = params.get("startY")?.asInt ?: 0
        val bmpSizeX = params.get("bmpSizeX")?.asInt ?: 0
        val bmpSizeY = params.get("bmpSizeY")?.asInt ?: 0
        // With no bmpWidth or bmpHeight, the logo is scaled to 200 by 84 pixels before drawing.
        // bmpSizeX and bmpSizeY go to drawLogo separately and default to 0.
        val bmpWidth = params.get("bmpWidth")?.asInt ?: 200
        val bmpHeight = params.get("bmpHeight")?.asInt ?: 84
        bitmap = scaleBitmap(bitmap, bmpWidth, bmpHeight)
        printer.drawLogo(startX, startY, bmpSizeX, bmpSizeY, bitmap)
        result(0)
    }

    /**
     * 绘制直线
     */
    private fun drawLine(params: JsonObject, result: (Int) -> Unit) {
        val lineWidth = params.get("lineWidth")?.asInt ?: 0
        val startX = params.get("startX")?.asInt ?: 0
        val startY = params.get("startY")?.asInt ?: 0
        val endX = params.get("endX")?.asInt ?: 0
        val endY = params.get("endY")?.asInt ?: 0
        // fullLine defaults to true when absent, while the width and all coordinates default to 0.
        val fullLine = params.get("fullLine")?.asBoolean ?: true
        printer.drawLine(lineWidth, startX, startY, endX, endY, fullLine)
        result(0)
    }

    /**
     * 绘制边框
     */
    private fun drawBox(params: JsonObject, result: (Int) -> Unit) {
        val lineWidth = params.get("lineWidth")?.asInt ?: 0
        val topLeftX = params.get("topLeftX")?.asInt ?: 0
        val topLeftY = params.get("topLeftY")?.asInt ?: 0
        val bottomRightX = params.get("bottomRightX")?.asInt ?: 0
        val bottomRightY = params.get("bottomRightY")?.asInt ?: 0
        printer.drawBox(lineWidth, topLeftX, topLeftY, bottomRightX, bottomRightY)
        result(0)
    }

    /**
     * 执行打印
     */
    private fun print(params: JsonObject, result: (Int) -> Unit) {
        // horizontal and skip default to 0 when absent.
        val horizontal = params.get("horizontal")?.asInt ?: 0
        val skip = params.get("skip")?.asInt ?: 0
        checkConnection(activity)
        printer.print(horizontal, skip)
        result(0)
    }

    /**
     * 缩放 Bitmap
     */
    private fun scaleBitmap(bitmap: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
        // Each axis is scaled on its own, so the aspect ratio is not kept. A 400 by 100 source
        // with the 200 by 84 default target gives factors 0.5 and 0.84. A zero-sized bitmap is
        // returned as is, which avoids dividing by zero.
        val w = bitmap.width
        val h = bitmap.height
        if (w == 0 || h == 0) {
            return bitmap
        }
        val scaleWidth = targetWidth.toFloat() / w
        val scaleHeight = targetHeight.toFloat() / h
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true)
    }

    /**
     * 检查打印机是否在线
     */
    private fun checkConnection(activity: BaseActivity) {
        // Runs the same prepare and readStatus sequence as getStatus, on a worker thread. It only
        // shows a toast when the status is nonzero or the read throws, and gives its caller no
        // result.
        thread {
            try {
                printer.prepare()
                val status = printer.readStatus()
                activity.runOnUiThread {
                    if (status != 0) {
                        ToastHelper.instance.showToast(activity, "请先连接打印机~")
                    }
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    ToastHelper.instance.showToast(activity, "请先连接打印机~")
                }
            }
        }
    }

    /**
     * 断开与打印机连接
     */
    private fun disconnect(result: (Int) -> Unit) {
        // Reports 0 right after disconnect returns; selectDevice calls the same printer.disconnect
        // before choosing a new device.
        printer.disconnect()
        result(0)
    }

}
