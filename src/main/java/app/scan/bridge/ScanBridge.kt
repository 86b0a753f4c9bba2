/*
 * Exposes a JavaScript-callable scan entry point that requests camera and then storage permission,
 * and opens the scanner with the caller's flash and album options only once both are granted. The
 * scanned text comes back through the same callback.
 */
package app.scan.bridge

import android.webkit.JavascriptInterface

import com.ixmeto.library.entity.BaseResult
import com.ixmeto.scan.api.XsScanActivity

import app.common.MainThreadRunner
import app.common.ResultFactory
import app.permission.PermissionHelper
import app.web.plugin.AbstractWebPlugin

import app.callback.Callback

import app.permission.item.CameraPermission
import app.permission.item.StoragePermission

import com.google.gson.JsonObject

class ScanBridge : AbstractWebPlugin() {
    
    @JavascriptInterface
    fun scan(params: JsonObject, callBack: Callback<BaseResult<Map<String, Any>>>) {
        // Missing flags default to true, so an empty params object enables both the flash and the
        // album buttons.
        val isFlashLight = params.get("isFlashLight")?.asBoolean ?: true
        val isPhotoAlbum = params.get("isPhotoAlbum")?.asBoolean ?: true
        PermissionHelper.requestPermission(CameraPermission(), activity, false) { result ->
            if (result) {
                // Storage is requested only after camera is granted, and either refusal ends the
                // call with the same failure result.
                PermissionHelper.requestPermission(StoragePermission(), activity, false) {
                    if (it) {
                        launchScanActivity(isFlashLight, isPhotoAlbum, callBack)
                    } else {
                        callBack.onResult(ResultFactory.failure("权限获取失败"))
                    }
                }
            } else {
                callBack.onResult(ResultFactory.failure("权限获取失败"))
            }
        }
    }
    
    fun launchScanActivity(isFlashLight: Boolean, isPhotoAlbum: Boolean, callBack: Callback<BaseResult<Map<String, Any>>>) {
        // The scanner is started on the main thread because JavaScript interface calls arrive on a
        // background thread.
        MainThreadRunner.runOnMain {
            XsScanActivity.startScan(
                activity,
                SCAN_REQUEST_CODE,
                ScanConfig(
                    openLight = isFlashLight,
                    openAlbum = isPhotoAlbum,
                    openCloseButton = true,
                    openTitle = true
                )
            ) { _, _, data ->
                val result = data?.getStringExtra("key_scan_result") ?: ""
                // A null intent yields an empty result string, which is still reported as success.
                callBack.onResult(ResultFactory.success(hashMapOf<String, Any>("result" to result)))
            }
        }
    }
    
    override fun getName(): String = "XSScanApi"
    
    companion object {
        private const val SCAN_REQUEST_CODE = 0x06
    }
}
