/*
 * Lets a web page call detectText through a JavaScript-bridge plugin named "XSVisionApi". The call
 * loads a bitmap from a local path or an http(s) address, runs ML Kit Chinese text recognition on
 * it, and returns each recognized line with its bounding box through the given Callback. The
 * bitmap is loaded on the calling thread; recognition then starts in a GlobalScope coroutine on
 * Dispatchers.IO. The result comes back from the recognition task's success or failure listener.
 * Problems at every stage are reported as ResultFactory failure results instead of being thrown.
 */
package app.vision

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.JavascriptInterface
import app.callback.Callback
import com.google.gson.JsonObject
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.ixmeto.library.entity.BaseResult
import app.common.Logger2
import app.common.ResultFactory
import kotlinx.coroutines.Dispatchers
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.web.plugin.AbstractWebPlugin

/**
 * 识别图片中的中文文字，imageUrl 可为本地文件路径或 http(s) 链接
 */
class XSVisionApi: AbstractWebPlugin(){

    @JavascriptInterface
    fun detectText(params: JsonObject, callBack: Callback<BaseResult<Map<String, Any>>>){
        // A missing key gives null from params.get, and ?.asString keeps it null, so both a
        // missing and a blank URL fail here.
        val imageUrl = params.get("imageUrl")?.asString
        if (imageUrl.isNullOrBlank()){
            callBack.onResult(ResultFactory.failure<Map<String,Any>>("调用失败，imageUrl为空"))
            return
        }
        // The bitmap is loaded before the coroutine starts, so a download blocks whichever thread
        // called detectText.
        val bitmap: Bitmap = loadBitmap(imageUrl)?: run {
            callBack.onResult(ResultFactory.failure("调用失败，${imageUrl}的bitmap为空，请确认图片是否有效或是否有访问图片文件的权限"))
            return
        }
        // A new recognizer client is created on every call.
        val textRecognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        GlobalScope.launch(Dispatchers.IO) {
            // This catch sees only exceptions thrown while building the InputImage or starting
            // processing. Recognition errors arrive through addOnFailureListener.
            try {
                // A rotation of 0 treats the bitmap as already upright.
                textRecognizer.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener {
                        val map = hashMapOf<String, Any>()
                        // The success payload has a single key, "content", holding the list of
                        // lines.
                        map["content"] = toResultList(it)
                        callBack.onResult(ResultFactory.success(map))
                    }.addOnFailureListener {
                        callBack.onResult(ResultFactory.failure("执行失败:$it"))
                    }
            } catch (e: Exception) {
                callBack.onResult(ResultFactory.failure("执行异常:$e"))
            }
        }
    }

    override fun getName(): String {
        return "XSVisionApi"
    }

    private fun loadBitmap(imageUrl:String):Bitmap?{
        try {
            // The helpers catch their own exceptions, so a null here usually means decoding failed
            // or the download did not succeed.
            return if (isUrl(imageUrl)) downloadBitmap(imageUrl) else decodeFileBitmap(imageUrl)
        } catch (e: Exception) {
            Logger2.error("Error getting bitmap from URL $imageUrl","XSVisionApi")
        }
        return null
    }
    private fun isUrl(url: String):Boolean{
        return url.startsWith("http://") || url.startsWith("https://")
    }

    private fun decodeFileBitmap(filePath:String):Bitmap?{
        try {
            // BitmapFactory.decodeFile returns null for a missing or undecodable file, and
            // detectText turns that null into a failure result.
            return BitmapFactory.decodeFile(filePath)
        }catch (e:Exception){
            Logger2.error("Error decoding bitmap from file $e","XSVisionApi")
            return null
        }
    }

    private fun downloadBitmap(url: String): Bitmap? {
        return try {
            val urlObj = URL(url)
            val connection = urlObj.openConnection() as HttpURLConnection
            connection.connect()
            // Only an HTTP 200 response is decoded; any other status gives null. The use block
            // closes the stream after decoding.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                inputStream.use {
                    BitmapFactory.decodeStream(it)
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Logger2.error("Error downloading bitmap from URL $e","XSVisionApi")
            null
        }
    }

    /**
     * Flattens all blocks into one list of lines. For example, a line with bounding box left 10,
     * top 20, right 110, bottom 60 becomes {"frame": [10, 20, 110, 60], "text": ...}. A line with
     * no box gets an empty frame list, and a null result gives an empty list.
     */
    private fun toResultList(result: Text?):List<Map<String, Any>>{
        val data = mutableListOf<Map<String, Any>>()
        if (result != null) {
            result.textBlocks.forEach { block ->
                block.lines.forEach {
                    data += mapOf(
                        "frame" to (it.boundingBox?.let {bounds ->
                            listOf(bounds.left,bounds.top,bounds.right,bounds.bottom)
                        }?: emptyList()),
                        "text" to it.text
                    )
                }
            }
        }
        return data
    }
}
