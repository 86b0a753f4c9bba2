/*
 * Extension functions that take a module manifest through download, checking, install and lookup.
 * A manifest's tag keys its DownloadTask in DownloadManager, so repeated download calls reuse one
 * task. All file locations come from env, moduleId, md5 and builtIn: the zip is saved under the
 * download root and unpacked into an install directory named by md5. DownloadTask.install runs the
 * steps in a fixed order (MD5 check, unzip, manifest comparison) and writes to the database only
 * when all of them pass. installedRecord later accepts a stored record only if its files are still
 * on disk.
 */
package com.ixmeto.offlinemodule.internal.utilities

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.ixmeto.offlinemodule.internal.data.AppDatabase
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.LocalDataSource
import com.ixmeto.offlinemodule.internal.downloader.DownloadManager
import com.ixmeto.offlinemodule.internal.downloader.DownloadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * The tag is the decimal hashCode, so any two manifests with the same hashCode map to the same
 * download task.
 */
fun MppManifest.tag(): String {
    return hashCode().toString()
}

// region DownloadTask
fun DownloadTask.tag(): String = mppManifest.tag()
// endregion

fun MppManifest.download(coroutineScope: CoroutineScope): DownloadTask {
    // Starts whichever task the lookup returns, whether it was reused or newly created.
    return download(coroutineScope, this).start()
}

fun MppManifest.downloadBackground(): DownloadTask {
    return download(GlobalScope)
}

/**
 * Returns the task already registered under this manifest's tag, or else a new one bound to the
 * given scope; when a task is reused, the scope passed here is not applied to it.
 */
private fun download(scope: CoroutineScope, mppManifest: MppManifest): DownloadTask {
    // sync with DownloadTask.tag()
    return DownloadManager.getTask(mppManifest.tag()) ?: DownloadTask(mppManifest, scope)
}

/**
 * 下载文件存放路径信息
 */
// region Download Directory info
fun MppManifest.downloadDir(): File {
    // For example, env "prod" and moduleId "home" give DOWNLOAD_ROOT_DIR/prod/home/.
    return File(DOWNLOAD_ROOT_DIR + "${File.separator}$env${File.separator}$moduleId${File.separator}")
}

fun MppManifest.downloadFile(): File {
    return File(downloadDir(), downloadName())
}

fun MppManifest.downloadName(): String {
    return "$md5.zip"
}
// endregion

/**
 * 被静默升级的版本
 */
fun MppManifest.isSilenceUpgrade(): Boolean {
    return upgradeStrategy == 1
}

/**
 * 模块安装信息：安装路径、mainEntry文件、删除操作
 */
// region installed info
fun MppManifest.installDir(): File {
    // Built-in modules have no env or moduleId level, and both layouts end in an md5 directory, so
    // each version unpacks into its own folder.
    return if (builtIn) {
        File("$BUILD_IN_ROOT_DIR${File.separator}$md5")
    } else {
        File("$INSTALL_ROOT_DIR${File.separator}$env${File.separator}$moduleId${File.separator}$md5")
    }
}

fun MppManifest.listFiles(): List<String> {
    val root = installDir().absolutePath

    // Paths are made relative to the install root, for example "/js" and "/js/app.js", and
    // directories are kept. walk also yields the root itself, which maps to an empty string and is
    // dropped.
    return installDir().walk().map { it.absolutePath.replace(root, "") }
        .filter { it.isNotEmpty() }.toList()
}

fun MppManifest.manifestFile(): File {
    return File(installDir(), "mpp.manifest")
}

fun MppManifest.delete() {
    log("MppManifest.delete", this.toString())
    LocalDataSource.deleteModule(this)
}

fun MppManifest.entryFileExist(): Boolean {
    // entryUrl is looked up in resourceMap, which verifyManifest fills from the packaged manifest;
    // with no mapping the result is false and no warning is logged.
    val mainEntryFile = resourceMap?.get(entryUrl)
    if (mainEntryFile != null) {
        val mainEntryFilePath = "${installDir().absolutePath}${File.separator}$mainEntryFile"
        if (File(mainEntryFilePath).isLegalFile()) {
            return true
        } else {
            log("MppManifest.entryFileExist", "[WARNING] $mainEntryFile not exist!")
        }
    }
    return false
}

/**
 * 安装目录或manifest文件不存在时，删除该模块记录
 */
fun MppManifest.confirmInstalled(): Boolean {
    // As a side effect, a record whose directory or manifest file is gone is removed from local
    // storage.
    val installed = installDir().exists() && manifestFile().isLegalFile()

    if (!installed) {
        log("MppManifest.confirmInstalled", "[WARNING] delete $this")
        delete()
    }

    return installed
}

fun MppManifest.installedRecord(): MppManifest? {
    // Records are checked in order and the first one still on disk is returned. Invalid records
    // met before it are deleted, and records after it are not checked.
    LocalDataSource.getAllModuleInfoByMd5(moduleId, env, md5)?.let {
        if (it.isNotEmpty()) {
            it.forEach { mppManifest ->
                // 存在记录，且文件依旧存在才算安装完成
                if (mppManifest.confirmInstalled()) {
                    return mppManifest
                }
            }
        }
    }
    return null
}

// endregion

/**
 * 下载文件校验、安装操作
 */
// region download
fun MppManifest.verifyFile(): Boolean {
    // Compares the expected md5 with the digest of the downloaded zip by plain string equality.
    return md5 == MD5.getMD5(downloadFile())
}

fun MppManifest.unzip(): Boolean {
    return try {
        // Clears any earlier contents first, so files from a previous attempt at the same md5
        // cannot remain after the unpack.
        installDir().deleteRecursively()

        unzip(downloadFile(), installDir())
        true
    } catch (e: Exception) {
        Logger.d("MppManifest.unzip()", "exception: $e")
        false
    }
}

/**
 * 校验压缩包内的manifest与当前manifest是否一致
 */
fun MppManifest.verifyManifest(): Boolean {
    try {
        // Reads the manifest from the install directory, so this only gives a real answer after
        // unzip.
        if (!manifestFile().isLegalFile()) {
            log("MppManifest.verifyManifest", "failed! manifestFile is not legal file")
            return false
        }

        val zipMppManifest = FileInputStream(manifestFile()).use { stream ->
            JsonReader(InputStreamReader(stream, Charsets.UTF_8)).use { jsonReader ->
                val zipManifest = Gson().fromJson<MppManifest?>(jsonReader, object : TypeToken<MppManifest>() {}.type)
                log("MppManifest.verifyManifest", "zip mppManifest=$zipManifest")
                zipManifest
            }
        }

        if (zipMppManifest == null || zipMppManifest != this) {
            log("MppManifest.verifyManifest", "failed! $this *NOT MATCH* $zipMppManifest")
            return false
        }

        // 用压缩包内manifest的字段补全当前manifest
        changelog = zipMppManifest.changelog
        // Because the receiver itself is changed, the database insert in install stores the
        // packaged changelog, resourceMap and ruleMap.
        resourceMap = zipMppManifest.resourceMap
        ruleMap = zipMppManifest.ruleMap

        return true
    } catch (e: Exception) {
        log("MppManifest.verifyManifest", "exception: $e")
        return false
    }
}

fun DownloadTask.install(mppManifest: MppManifest): Boolean {
    // The order matters: unzip reads the zip that has just passed the MD5 check, and
    // verifyManifest reads what unzip produced. The first step that fails sets a user-facing
    // failedReason and stops the install.
    when {
        !mppManifest.verifyFile() -> {
            log("MppManifest.install", "verify md5 failed")
            failedReason = "资源文件下载失败（MD5校验错误），请检查网络后重试"
            return false
        }
        !mppManifest.unzip() -> {
            log("MppManifest.install", "unzip failed")
            failedReason = "资源文件下载失败（解压错误），请重试"
            return false
        }
        !mppManifest.verifyManifest() -> {
            log("MppManifest.install", "verifyManifest failed")
            failedReason = "资源文件下载失败（mppManifest校验错误），请重试"
            return false
        }
        else -> {
            // 存入数据库
            AppDatabase.getInstance().mppManifestDao().insert(mppManifest)
            return true
        }
    }
}
// endregion
