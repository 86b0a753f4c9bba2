/*
 * Checks a remote endpoint for a newer app release and, when one exists, either shows an upgrade
 * dialog or sends a broadcast carrying the download path within the app's own package.
 * checkUpgrade posts the app id, platform and version name, parses the reply as UpgradeResp, and
 * uses isNewerVersion together with the declined-version pair kept in PreferenceStore to decide
 * whether to notify. From the dialog the user can decline, which records that version pair, or
 * confirm. Confirming either opens a distribution link or downloads the APK through NetworkClient
 * and hands it to the system installer. The dialogShowing flag keeps at most one dialog open at a
 * time.
 */
package app.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.AppUtils
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ixmeto.library.upgrade.entity.UpgradeResp
import app.common.AppInfo
import app.common.JsonUtils
import app.common.Logger2
import app.common.MainThreadRunner
import app.common.NetworkClient
import app.common.PreferenceStore
import app.common.ToastHelper
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

object UpgradeManager {

    /**
     * Preference keys holding the short and long version the user last declined; an empty pair
     * means nothing is declined.
     */
    private const val CANCEL_SHORT_VERSION_KEY = "key_cancel_short_version"
    private const val CANCEL_LONG_VERSION_KEY = "key_cancel_long_version"

    @JvmField
    var dialogShowing: Boolean = false

    /**
     * Records a declined version pair; passing two empty strings clears it, because
     * matchesCancelVersions never matches empty values.
     */
    fun saveCancelVersions(shortVersion: String, longVersion: String) {
        PreferenceStore.putString(CANCEL_SHORT_VERSION_KEY, shortVersion)
        PreferenceStore.putString(CANCEL_LONG_VERSION_KEY, longVersion)
    }

    /**
     * Runs one asynchronous update check. With showToast true the check reports every outcome.
     * With false it stays silent unless there is an actual notification.
     */
    fun checkUpgrade(
        mActivity: Activity,
        appId: String,
        grayParams: JsonObject,
        showToast: Boolean = true,
        updateSource: UpdateSource? = UpdateSource.MELONS,
        responseMode: NotifyMode = NotifyMode.DIALOG
    ) {
        // A user-started check forgets any declined version, so an update skipped earlier is
        // offered again.
        if (showToast) {
            saveCancelVersions("", "")
        }

        val checkVersionUrl: String
        val fullParams: JsonObject

        // Any source other than MELONS, including null, takes the GRAPE path. There the base URL
        // comes from the stored grape setting, with a fixed fallback, and the caller's parameters
        // are nested under grayPayload.
        if (updateSource != UpdateSource.MELONS) {
            val grapeUrl = PreferenceStore.getValue("grape_setting", "qt_server_url")?.toString() ?: ""
            val apiUrl = if (TextUtils.isEmpty(grapeUrl)) {
                "https://update-server.example/"
            } else {
                grapeUrl
            }
            checkVersionUrl = apiUrl + "application/app/getReleasesAppVersion"
            fullParams = JsonObject().apply {
                add("grayPayload", grayParams)
            }
        } else {
            checkVersionUrl = ""
            // With MELONS the caller's grayParams object itself is used, so it receives the
            // platform, appId and appVersion properties added below.
            fullParams = grayParams
        }

        fullParams.addProperty("platform", "android")
        fullParams.addProperty("appId", appId)
        fullParams.addProperty("appVersion", AppUtils.getAppVersionName())

        val headers: Map<String, String> = emptyMap()
        // The Gson tree is re-parsed through its JSON text because NetworkClient.post takes an
        // org.json JSONObject.
        val jsonObject = JSONObject(fullParams.toString())

        NetworkClient.post(
            headers,
            jsonObject,
            "$checkVersionUrl?appId=$appId&platform=android",
            object : Callback {
                // A transport failure shows a toast only on user-started checks.
                override fun onFailure(call: Call, e: IOException) {
                    if (showToast) {
                        ToastHelper.showToast(
                            mActivity,
                            "")
                    }
                }

                // Only an HTTP 200 whose body parses into UpgradeResp with its own code 200 can
                // lead to a notification. An HTTP error shows its status message on user checks,
                // while a missing or unparseable body ends the check with no message.
                override fun onResponse(call: Call, response: Response) {
                    if (response.code != 200) {
                        if (showToast) {
                            val errorMsg = response.message
                            ToastHelper.showToast(mActivity, errorMsg)
                        }
                        return
                    }

                    val body = response.body ?: return
                    val jsonString = body.string() ?: return

                    val resp = JsonUtils.fromJson<UpgradeResp>(
                        jsonString,
                        object : TypeToken<UpgradeResp>() {}.type
                    ) ?: return

                    // When the server code isn't 200, or no newer version exists, control falls
                    // through to the up-to-date toast below.
                    if (resp.code == 200) {
                        val clientCode = AppInfo.getVersionCode(mActivity)
                        val clientVersion = AppInfo.getVersionName(mActivity)

                        if (isNewerVersion(
                                clientCode.toString(),
                                clientVersion,
                                resp.data.shortVersion,
                                resp.data.version
                            )
                        ) {
                            // A version the user already declined is skipped silently unless the update is forced
                            val shouldShow = resp.data.forceUpdate == true ||
                                    !matchesCancelVersions(
                                        resp.data.shortVersion ?: "",
                                        resp.data.version ?: ""
                                    )
                            if (shouldShow) {
                                // The dialog or broadcast is posted to the main thread through
                                // MainThreadRunner instead of running inside the network callback.
                                MainThreadRunner.runOnMain {
                                    Logger2.log(
                                        Logger2.getClassName(this) +
                                                " 发现新版本，当前通知模式为${responseMode.name}"
                                    )
                                    if (responseMode == NotifyMode.DIALOG) {
                                        showUpgradeDialog(mActivity, resp)
                                    } else {
                                        val intent = Intent().apply {
                                            action = "com.ixmeto.action.broadcast.newAppPath"
                                            putExtra("path", resp.data.downloadPath)
                                            // Setting the package limits delivery to this app's
                                            // own receivers.
                                            `package` = mActivity.packageName
                                        }
                                        mActivity.sendBroadcast(intent)
                                        Logger2.log(
                                            Logger2.getClassName(this) +
                                                    " 发现新版本，广播${intent.action}"
                                        )
                                    }
                                }
                            }
                            // This returns whether or not a notification was shown, so a declined
                            // version never produces the up-to-date toast.
                            return
                        }
                    }

                    if (showToast) {
                        ToastHelper.showToast(
                            mActivity,
                            "当前已是最新版本")
                    }
                }
            }
        )
    }

    /**
     * Returns true when the server build code is greater than the client's, or otherwise when the
     * server's major.minor.patch name is greater. Any empty argument gives false, and a code or
     * name part that isn't an integer throws NumberFormatException.
     */
    fun isNewerVersion(
        clientCode: String?,
        clientVersion: String?,
        serverCode: String?,
        serverVersion: String?
    ): Boolean {
        if (TextUtils.isEmpty(serverCode) || TextUtils.isEmpty(serverVersion) ||
            TextUtils.isEmpty(clientCode) || TextUtils.isEmpty(clientVersion)) {
            return false
        }

        val serverCodeInt = serverCode!!.toInt()
        val clientCodeInt = clientCode!!.toInt()

        // A lower or equal server code doesn't end the check; the version names are still
        // compared.
        if (serverCodeInt > clientCodeInt) {
            return true
        }

        // Compares major, minor and patch parts in order
        val clientVersions = clientVersion!!.split(*charArrayOf('.'))
        // Missing parts count as 0 and parts after the third are ignored. For client 1.2.3, server
        // 1.3 gives minor 3 > 2, so true, while server 1.2 gives patch 0 < 3, so false.
        val major1 = if (clientVersions.isNotEmpty()) clientVersions[0].toInt() else 0
        val minor1 = if (clientVersions.size >= 2) clientVersions[1].toInt() else 0
        val patch1 = if (clientVersions.size >= 3) clientVersions[2].toInt() else 0

        val serverVersions = serverVersion?.split(*charArrayOf('.')) ?: emptyList()
        val major2 = if (serverVersions.isNotEmpty()) serverVersions[0].toInt() else 0
        val minor2 = if (serverVersions.size >= 2) serverVersions[1].toInt() else 0
        val patch2 = if (serverVersions.size >= 3) serverVersions[2].toInt() else 0

        if (major2 > major1) {
            return true
        } else if (major2 == major1) {
            if (minor2 > minor1) {
                return true
            } else if (minor2 == minor1) {
                if (patch2 > patch1) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * True only when the offered pair and the stored declined pair are all non-empty and both
     * parts match exactly, so after the pair is cleared it is always false.
     */
    fun matchesCancelVersions(shortVersion: String, longVersion: String): Boolean {
        val cancelShortVersion = PreferenceStore.getString(CANCEL_SHORT_VERSION_KEY)
        val cancelLongVersion = PreferenceStore.getString(CANCEL_LONG_VERSION_KEY)

        return !TextUtils.isEmpty(shortVersion) &&
                !TextUtils.isEmpty(longVersion) &&
                !TextUtils.isEmpty(cancelShortVersion) &&
                !TextUtils.isEmpty(cancelLongVersion) &&
                shortVersion == cancelShortVersion &&
                longVersion == cancelLongVersion
    }

    fun showUpgradeDialog(activity: Activity, resp: UpgradeResp) {
        // A second call while a dialog is open is dropped without notice.
        if (dialogShowing) return
        dialogShowing = true

        // The dialog can't be cancelled by back press or an outside tap. For a forced update the
        // cancel button is also hidden, so confirming is the only way on.
        VersionDialog.Builder(activity)
            .setContent(resp.data.changeLog ?: "")
            .setCancelable(false)
            .setCancelHidden(resp.data.forceUpdate ?: false)
            .setCancelListener {
                // Declining stores this pair, so silent checks stop offering it until a
                // user-started check clears it.
                saveCancelVersions(
                    resp.data.shortVersion ?: "",
                    resp.data.version ?: ""
                )
                dismissDialog()
            }
            .setConfirmListener {
                // Without a download path the distribution link is opened with a VIEW intent. With
                // neither, the dialog closes after a toast.
                if (TextUtils.isEmpty(resp.data.downloadPath)) {
                    if (TextUtils.isEmpty(resp.data.appDistributionLink)) {
                        ToastHelper.showToast(
                            activity,
                            "下载地址与分发地址均为空，请重试")
                        dismissDialog()
                        return@setConfirmListener
                    }
                    activity.startActivity(
                        Intent("android.intent.action.VIEW",
                            Uri.parse(resp.data.appDistributionLink))
                    )
                } else {
                    // 设置提示按钮为不可点击
                    setConfirmEnabled(false)
                    setCancelEnabled(false)

                    // The APK is saved under the app-specific external files directory; if that is
                    // unavailable the path becomes empty.
                    val outputPath = activity.getExternalFilesDir("")?.absolutePath ?: ""
                    ToastHelper.showToast(
                        activity,
                        "")

                    // downloadPath is non-empty in this branch, so the non-null assertion holds.
                    downloadApk(
                        activity,
                        resp.data.downloadPath!!,
                        outputPath,
                        object : DownloadCallback {
                            override fun onSuccess(fileName: String) {
                                // 恢复提示按钮状态
                                setConfirmEnabled(true)
                                setCancelEnabled(true)

                                ToastHelper.showToast(
                                    activity,
                                    "更新包已下载，正在跳转安装页")

                                // The downloaded file is renamed to new.apk in the output
                                // directory, and only a successful rename leads to installApk. An
                                // empty fileName coming from downloadApk fails the exists check.
                                val oldApk = "$outputPath/new.apk"
                                val file = File(fileName)

                                if (file.exists() && file.renameTo(File(oldApk))) {
                                    installApk(activity, oldApk)
                                } else {
                                    ToastHelper.showToast(
                                        activity,
                                        "安装包不存在，请重试")
                                }
                            }

                            override fun onProgress(progress: Int) {
                                // Download progress is passed straight through to the dialog.
                                updateProgress(progress)
                            }

                            override fun onFailure(errMsg: String) {
                                // 恢复提示按钮状态
                                setConfirmEnabled(true)
                                setCancelEnabled(true)

                                ToastHelper.showToast(activity, errMsg)
                            }
                        }
                    )
                }
            }
            .setDismissListener { dialogShowing = false }
            .show()
    }

    /**
     * Adapts NetworkClient's download callback to DownloadCallback: a null file name becomes an
     * empty string and every failure gets the same retry message.
     */
    fun downloadApk(
        activity: Activity,
        path: String,
        output: String,
        callback: DownloadCallback
    ) {
        NetworkClient.downloadFile(activity, path, output,
            object : NetworkClient.DownloadCallback {
                override fun onSuccess(fileName: String?) {
                    callback.onSuccess(fileName ?: "")
                }

                override fun onFailure() {
                    callback.onFailure("下载失败，请重试")
                }

                override fun onProgress(progress: Int) {
                    callback.onProgress(progress)
                }
            }
        )
    }

    /**
     * The callbacks showUpgradeDialog uses to restore its buttons, show progress and start
     * installation.
     */
    interface DownloadCallback {
        fun onSuccess(fileName: String)
        fun onProgress(progress: Int)
        fun onFailure(errMsg: String)
    }

    /**
     * Opens the system installer for an APK on disk, or shows a toast if the file is gone.
     */
    fun installApk(context: Context, fileName: String) {
        val file = File(fileName)
        if (!file.exists()) {
            ToastHelper.showToast(context, "安装包不存在，请重试")
            return
        }

        val intent = Intent(Intent.ACTION_VIEW).apply {
            // NEW_TASK lets a context that isn't an Activity start the installer.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // From Android N, passing a file URI to another app throws FileUriExposedException, so a
        // FileProvider content URI is used with a read grant. Its authority must match a provider
        // declared as the package name plus .fileprovider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
        }

        context.startActivity(intent)
    }
}
