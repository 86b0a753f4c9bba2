/*
 * Tests the image plug-in through a PluginPage. Each test calls a bridge method as a page script
 * would, then acts as the system or the picker: it grants or refuses permissions, fires the
 * picker's result listener, or serves files from the stub server. It then checks the JSON answer,
 * or what the plug-in left behind: files in the app's Pictures or Downloads folder, started
 * intents, or the loading dialog. The picker's options are read from its shared config after the
 * launch is seen. Every test gets a fresh page and temp folder, and the stub server is stopped
 * after each test.
 */
package app.image

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.StrictMode
import android.util.Base64
import android.widget.TextView
import app.jsbridge.PluginPage
import app.jsbridge2.ContainerChromeClient
import app.webinit.R
import com.luck.picture.lib.PictureSelectorWeChatStyleActivity
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.DoubleUtils
import com.tencent.smtt.sdk.WebChromeClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.util.ReflectionHelpers
import stubs.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ImageApiTest {

    private val page = PluginPage()
    private val app = page.activity.application
    /**
     * Files written here are served by the stub server under baseUrl + "files/<name>", so one file
     * can be used both as a local path and as a URL.
     */
    private val folder = Files.createTempDirectory("media").toFile()
    private val stub = StubServer(folder).start()

    @After
    fun stop() = stub.stop()

    /**
     * Pre-granting camera and media-read permissions lets the plug-in go straight to the picker;
     * refusedPermissionFailsThePick leaves them out so that it asks instead.
     */
    private fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO
    )

    /** The picker that the last click opened, with the options it was given. */
    private fun openedPicker(): PictureSelectionConfig {
        // Running the posted work first makes the picker's launch visible; nextStartedActivity
        // then takes that intent off the shadow's queue.
        ShadowLooper.idleMainLooper()
        val started = shadowOf(page.activity).nextStartedActivity
        assertEquals(PictureSelectorWeChatStyleActivity::class.java.name, started.component!!.className)
        // The picker takes a second click within its guard time for a double click.
        ReflectionHelpers.setStaticField(DoubleUtils::class.java, "lastClickTime", 0L)
        // The options come from the picker's shared config singleton, which the plug-in filled in
        // before launching.
        return PictureSelectionConfig.getInstance()
    }

    /**
     * The id 7 and size 4 x 3 set here reappear in the video thumbnail's name, IMG_VIDEO_7_4_3,
     * checked in pickedVideoGetsAJpegThumbnail.
     */
    private fun media(path: String, mimeType: String) = LocalMedia().apply {
        this.path = path; realPath = path; this.mimeType = mimeType; fileName = File(path).name; id = 7; width = 4; height = 3
    }

    private fun pngFile(name: String) = File(folder, name).apply {
        // This writes a real 4 x 3 PNG, so decoding the file works.
        writeBytes(ByteArrayOutputStream().also { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
    }

    private fun pictures() = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.toList()

    @Test
    fun pickedFilesGoBackToThePageWithTheGivenOptions() {
        grant()
        // This local stub is the callback name from call, and it shadows the server field within
        // this test.
        val stub = page.call("XSImageApi.pickMedia", """{"type":"all","maxCount":3,"maxVideoDuration":30,"isTakePhoto":false,"isThumb":false}""")
        val config = openedPicker()
        assertEquals(PictureMimeType.ofAll(), config.chooseMode)
        assertEquals(3, config.maxSelectNum)
        // maxVideoDuration is given in seconds and reaches the picker in milliseconds: 30 becomes
        // 30_000.
        assertEquals(30_000, config.videoMaxSecond)
        assertFalse(config.isCamera)

        // Calling the listener directly stands in for the user choosing one JPEG.
        PictureSelectionConfig.listener.onResult(mutableListOf(media("/sdcard/DCIM/a.jpg", "image/jpeg")))
        val image = page.answer(stub, 20_000)!!["data"].asJsonArray[0].asJsonObject
        assertEquals("a.jpg", image["fileName"].asString)
        assertEquals("image", image["type"].asString)
        assertEquals("/sdcard/DCIM/a.jpg", image["path"].asString)
    }

    @Test
    fun pickedVideoGetsAJpegThumbnail() {
        grant()
        // A frame registered at time 0 for this path gives the plug-in a 4 x 3 bitmap to turn into
        // the thumbnail.
        ShadowMediaMetadataRetriever.addFrame("/sdcard/DCIM/v.mp4", 0, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888))
        val stub = page.call("XSImageApi.pickMedia", """{"type":"video"}""")
        assertEquals(PictureMimeType.ofVideo(), openedPicker().chooseMode)
        PictureSelectionConfig.listener.onResult(mutableListOf(media("/sdcard/DCIM/v.mp4", "video/mp4")))
        val video = page.answer(stub, 20_000)!!["data"].asJsonArray[0].asJsonObject
        assertEquals("video", video["type"].asString)
        // single fails unless exactly one saved picture starts with the id and size prefix.
        assertEquals(pictures().single { it.name.startsWith("IMG_VIDEO_7_4_3") }.path, video["thumbPath"].asString)
    }

    @Test
    fun base64ImageIsSavedToTheAlbum() {
        // NO_WRAP keeps the encoded text on one line, so it can sit inside the JSON string.
        val base64 = Base64.encodeToString(pngFile("a.png").readBytes(), Base64.NO_WRAP)
        assertEquals("success", page.request("XSImageApi.saveImage", """{"sourceUrl":"data:image/png;base64,$base64"}""", 20_000)["flag"].asString)
        // The PNG input ends up under a .jpg name, and single shows that exactly one file was
        // written.
        assertTrue(pictures().single().name.endsWith(".jpg"))
        // An empty sourceUrl gives the failure message in msg rather than a thrown error.
        assertEquals("保存失败", page.request("XSImageApi.saveImage", """{"sourceUrl":""}""", 20_000)["msg"].asString)
    }

    @Test
    fun sharedImagesAllGoToTheShareSheet() {
        pngFile("web.png")
        // As Android does for apps that target 24 and later: a file:// Uri handed to another app throws.
        ReflectionHelpers.callStaticMethod<Unit>(StrictMode::class.java, "enableDeathOnFileUriExposure")
        val local = pngFile("local.png")
        // The first path is a URL on the stub server, and the second is a local file.
        val params = """{"paths":["${stub.baseUrl}files/web.png","${local.path}"]}"""
        assertEquals("success", page.request("XSImageApi.shareImages", params, 20_000)["flag"].asString)
        // The started activity is the chooser, and the share intent it wraps sits in EXTRA_INTENT.
        val chooser = shadowOf(page.activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        val uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf("content", "content"), uris.map { it.scheme })
    }

    @Test
    fun videoIsDownloadedIntoTheAlbumShowingProgress() {
        grant()
        // Writes 5000 bytes counting up and wrapping at 256, so the saved length can be compared.
        File(folder, "clip.mp4").writeBytes(ByteArray(5000) { it.toByte() })
        assertEquals("success", page.request("XSImageApi.downloadVideo", """{"videoUrl":"${stub.baseUrl}files/clip.mp4"}""", 20_000)["flag"].asString)
        // single shows that exactly one file landed in the app's Downloads folder.
        val saved = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.listFiles()!!.single()
        assertEquals(5000, saved.length())
        // After the download, the loading dialog's text shows the final percentage, 100%.
        assertEquals("加载中: 100%", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.loading_dialog_text).text)
    }

    @Test
    fun pageFileInputGetsThePickedImage() {
        grant()
        var chosen: Array<Uri>? = null
        // These parameters describe a single-file, image-only input with no capture.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // Returning true means the client took the callback, and the page's file input goes
        // through the same picker.
        assertTrue(ContainerChromeClient().onShowFileChooser(page.webView, { chosen = it }, params))
        val config = openedPicker()
        assertEquals(PictureMimeType.ofImage(), config.chooseMode)
        // MODE_OPEN becomes a limit of one item.
        assertEquals(1, config.maxSelectNum)
        PictureSelectionConfig.listener.onResult(mutableListOf(media("/sdcard/DCIM/b.jpg", "image/jpeg")))
        // The picked path comes back as Uri.parse of the plain path, with no scheme added.
        assertArrayEquals(arrayOf(Uri.parse("/sdcard/DCIM/b.jpg")), chosen)
    }

    @Test
    fun refusedPermissionFailsThePick() {
        // Without grant, the plug-in asks for permissions, and the shadow records that request and
        // its code.
        val stub = page.call("XSImageApi.pickMedia", "{}")
        val request = shadowOf(page.activity).lastRequestedPermission
        // Each requested permission is answered as denied through the activity's callback, as the
        // system would answer.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("权限获取失败", page.answer(stub, 20_000)!!["msg"].asString)
    }
}
