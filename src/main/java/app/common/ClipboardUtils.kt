/*
 * Reads and writes plain text on the system clipboard through ClipboardManager. Reading returns an
 * empty string when nothing usable is there, and writing shows a success or failure toast.
 */
package app.common

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardUtils {
    fun readClipboard(context: Context): String {
        var content = ""
        // The result stays empty when the service is missing, there is no primary clip, or the
        // clip has no items; only the first item is read.
        if (context.getSystemService(Context.CLIPBOARD_SERVICE) != null) {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            if (cm.hasPrimaryClip()) {
                val clipData = cm.primaryClip
                val count = clipData?.itemCount ?: 0
                if (count > 0) {
                    val item = cm.primaryClip!!.getItemAt(0)
                    // 非文本内容（如 URI）时 text 为空
                    content = item.text?.toString() ?: ""
                }
            }
        }
        return content
    }
    
    fun copyToClipboard(context: Context, text: String) {
        if (context.getSystemService(Context.CLIPBOARD_SERVICE) != null) {
            //获取剪贴板管理器：
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            //创建普通字符型ClipData
            val clipData = ClipData.newPlainText("示例应用", text)
            // 将ClipData内容放到系统剪贴板里。
            cm.setPrimaryClip(clipData)
            ToastHelper.showToast(context, "复制成功")
        } else {
            ToastHelper.showToast(context, "获取剪切板管理器失败")
        }
    }
}
