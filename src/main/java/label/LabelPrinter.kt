package label

import android.os.Bundle
import android.os.Looper
import app.label.render.LabelRenderer
import app.printer2.DeviceHolder.AdapterEvent
import app.printer2.DeviceHolder.ConnectionState
import app.printer2.DeviceHolder.CopyStatus
import app.printer2.DeviceHolder.PrinterAddress
import app.printer2.DeviceHolder.PrinterListener
import app.printer2.DeviceHolder.PrinterNfcInfo
import app.printer2.DeviceHolder.PrinterUtils
import app.printer2.PrinterManager
import app.webinit.AppInitializer
import java.util.concurrent.FutureTask
import kotlin.math.roundToInt

/**
 * The label printer a page drives: the bonded printer is opened through the printer stack's
 * [PrinterManager], a job's page is drawn by [LabelRenderer] with sizes in millimetres, and
 * commitJob prints it. The printer and the job being drawn are shared by every instance.
 */
class LabelPrinter private constructor(private val listener: Listener) : PrinterListener {

    /** What the printer reports: the printer stack's listener under the page's names. */
    interface Listener {
        fun onProgressInfo(info: AdapterEvent, addiInfo: Any)

        fun onAddressEvent(address: PrinterAddress, event: PrinterNfcInfo)

        fun onStateChange(address: PrinterAddress, state: ConnectionState)

        fun onPrintProgress(address: PrinterAddress, printData: Any, progress: CopyStatus, addiInfo: Any)
    }

    override fun onAdapterEvent(adapterEvent: AdapterEvent, obj: Any?) = listener.onProgressInfo(adapterEvent, obj ?: Unit)

    override fun onConnectionChange(printerAddress: PrinterAddress, connectionState: ConnectionState) =
        listener.onStateChange(printerAddress, connectionState)

    override fun onInfo(printerAddress: PrinterAddress, printerNfcInfo: PrinterNfcInfo) =
        listener.onAddressEvent(printerAddress, printerNfcInfo)

    override fun onCopyProgress(printerAddress: PrinterAddress, printData: Any?, copyStatus: CopyStatus, info: Any?) =
        listener.onPrintProgress(printerAddress, printData ?: Unit, copyStatus, info ?: Unit)

    /** The names of the bonded printers that [name] accepts (all of them for ""). */
    fun getAllPrinters(name: String): List<String> = PrinterUtils.listPrinters(name).map { it.shownName }

    /** Connects to the bonded printer of that name (the first one for ""), waiting until the link is up or has failed. */
    fun openPrinterSync(name: String): Boolean {
        val address = PrinterUtils.findPrinter(name) ?: return false
        if (!onMain { manager.connectTo(address) }) {
            return false
        }
        val end = System.currentTimeMillis() + CONNECT_TIMEOUT_MS
        while (onMain { manager.isConnecting } && System.currentTimeMillis() < end) {
            Thread.sleep(20)
        }
        return isPrinterOpened()
    }

    fun isPrinterOpened(): Boolean = manager.state == ConnectionState.Connected || manager.state == ConnectionState.Printing

    fun closePrinter() = onMain { manager.disconnect() }

    fun quit() = onMain { manager.release() }

    /** Starts a page of width by height mm, turned by orientation (0, 90, 180 or 270) when printed. */
    fun startJob(width: Double, height: Double, orientation: Int): Boolean {
        // The page takes the open printer's resolution, or the default one.
        val page = LabelRenderer(if (manager.printerInfo != null) manager else null)
        job = page
        return page.initPage(mm(width), mm(height), 0, orientation, 1, null) == 0 && page.beginPage() == 0
    }

    /** Draws text wrapped in its box; [indent] is the first line's, which the renderer does not draw (the page passes 0). */
    fun drawTextWithIndent(text: String, x: Double, y: Double, width: Double, height: Double, fontHeight: Double, fontStyle: Int, indent: Float): Boolean =
        job?.drawTextWrapped(text, mm(x), mm(y), mm(width), mm(height), mm(fontHeight), fontStyle, 0f) == 0

    /** Draws a barcode of the renderer's type number with its text below, textHeight high. */
    fun draw1DBarcode(text: String, type: Int, x: Double, y: Double, width: Double, height: Double, textHeight: Double): Boolean =
        job?.drawImageWithCaption(text, type, mm(x), mm(y), mm(width), mm(height), mm(textHeight)) == 0

    fun draw2DQRCode(text: String, x: Double, y: Double, width: Double): Boolean =
        job?.drawQRCode(text, mm(x), mm(y), mm(width), mm(width)) == 0

    /** 0 left, 1 centre, 2 right, for the items drawn after. */
    fun setItemHorizontalAlignment(alignment: Int): Boolean = job?.setHAlign(alignment) == 0

    /** Ends the job and prints its page; extras carry the print options (PRINT_COPIES...). */
    fun commitJob(extras: Bundle): Boolean {
        val page = job ?: return false
        job = null
        val pages = if (page.endPage() == 0) page.takePages() else null
        return pages != null && onMain { manager.print({ pages }, extras) }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 30_000L

        private val manager: PrinterManager get() = PrinterManager.getInstance()

        @Volatile
        private var job: LabelRenderer? = null

        /** A front for the printer that reports to [listener]. */
        @JvmStatic
        fun createInstance(listener: Listener): LabelPrinter {
            val printer = LabelPrinter(listener)
            onMain { manager.connect(AppInitializer.application, printer) }
            return printer
        }

        /** Hundredths of a millimetre, the renderer's unit. */
        private fun mm(value: Double) = (value * 100).roundToInt()

        /** The printer stack runs on the main thread: the jobs' threads hand their calls to it. */
        private fun <T> onMain(block: () -> T): T {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return block()
            }
            val task = FutureTask(block)
            manager.post(task)
            return task.get()
        }
    }
}
