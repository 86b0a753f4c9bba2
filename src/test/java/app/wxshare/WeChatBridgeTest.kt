/*
 * Each test installs a package under WeChat's name in Robolectric's package manager and calls
 * initWx. It then makes one XSWxApi call through PluginPage and reads the extras of the last
 * activity the OpenSDK started in that package. A StubServer serves files from a temporary folder,
 * so image, thumbnail and file URLs are fetched over HTTP. Payment is followed both ways: the
 * request goes out, then a PayResp comes back through the app's WXPayEntryActivity and the pending
 * call gets its answer. The failure tests check the answer's message text and that no activity was
 * started.
 */
package app.wxshare

import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.core.content.FileProvider
import app.jsbridge.PluginPage
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayResp
import com.xsyxsc.hotStore.android.wxapi.WXPayEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.util.ReflectionHelpers
import stubs.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files

/**
 * XSWxApi from a page's call to where the WeChat OpenSDK hands the request over to the WeChat app,
 * which a package set up in Robolectric's package manager stands for. Thumbnails keep within
 * WeChat's size limit only as Android's own PNG encoder compresses them: native graphics.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class WeChatBridgeTest {
    private val page = PluginPage()
    private val app = page.activity.application
    /**
     * JUnit builds a new instance for each test, so every test gets its own folder. served()
     * writes into it and the stub serves it under baseUrl plus files/.
     */
    private val folder = Files.createTempDirectory("wx").toFile()
    private val stub = StubServer(folder).start()

    @After
    fun stop() = stub.stop()

    // The FileProvider keeps the folders it serves from its first use, and each test has new ones.
    @Before
    fun forgetFolders() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    /** The WeChat app as the OpenSDK looks for it: signed with WeChat's certificate, with a launcher screen and a pay screen. */
    private fun installWeChat() {
        // The pay entry class is declared only in this meta-data, not as an activity. The payment
        // test relies on the OpenSDK finding WeChat's pay screen through it.
        val wechat = ApplicationInfo().apply {
            packageName = "com.tencent.mm"
            metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity") }
        }
        // Signature(String) takes the certificate as hex text and turns it into its bytes, so
        // WECHAT_CERT is given as it stands.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = wechat
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(WECHAT_CERT))
        })
        // LauncherUI is registered with a MAIN/LAUNCHER filter, so a query for WeChat's launcher
        // activity finds it.
        val launcher = ActivityInfo().apply { packageName = "com.tencent.mm"; name = "com.tencent.mm.ui.LauncherUI"; applicationInfo = wechat }
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher.componentName)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher.componentName, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // initWx must come after the package is installed. initRegistersTheAppIdWithWeChat checks
        // the register broadcast this call sends.
        assertEquals("success", page.request("XSWxApi.initWx", """{"appId":"wx1234"}""", 20_000)["flag"].asString)
    }

    /** The extras of the request that the OpenSDK handed to WeChat last. */
    private fun sent(): Bundle {
        // generateSequence drains Robolectric's queue of started activities until
        // nextStartedActivity returns null, and last() keeps the newest. If nothing was started,
        // last() throws and the test fails. Because the queue is emptied, a second sent() sees
        // only requests made after the first.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.last()
        assertEquals("com.tencent.mm", intent.component!!.packageName)
        return intent.extras!!
    }

    /**
     * A blank ARGB_8888 bitmap encoded as PNG. PNG ignores the quality argument, so only the width
     * and height change the bytes.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Writes the bytes into the served folder and returns their URL. For example, served("a.png",
     * bytes) gives baseUrl plus "files/a.png".
     */
    private fun served(name: String, bytes: ByteArray) = File(folder, name).writeBytes(bytes).let { "${stub.baseUrl}files/$name" }

    /**
     * Fails the test unless the bridge answers with flag success within the wait passed to
     * request.
     */
    private fun ok(method: String, params: String) =
        assertEquals("success", page.request("XSWxApi.$method", params, 20_000)["flag"].asString)

    @Test
    fun initRegistersTheAppIdWithWeChat() {
        installWeChat()
        // single() also fails the test unless initWx sent exactly one register broadcast.
        val register = shadowOf(app).broadcastIntents.single { it.action == "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER" }
        assertEquals("weixin://registerapp?appid=wx1234", register.getStringExtra("_mmessage_content"))
    }

    @Test
    fun textGoesToTheNamedScene() {
        installWeChat()
        ok("shareText", """{"text":"你好","scene":"WXSceneTimeline"}""")
        val req = sent()
        assertEquals("你好", req.getString("_wxtextobject_text"))
        // The scene numbers seen across these tests are: WXSceneSession or no scene gives 0,
        // WXSceneTimeline gives 1, and WXSceneFavorite gives 2.
        assertEquals(1, req.getInt("_wxapi_sendmessagetowx_req_scene"))
    }

    @Test
    fun imageFromAUrlIsSavedAndHandedOverAsAFileUri() {
        installWeChat()
        // The image is fetched from the stub and saved. It is then offered through the app's
        // FileProvider under the wxshare path rather than as a plain file path.
        ok("shareImage", """{"scene":"WXSceneSession","imageUrl":"${served("a.png", png(300, 200))}"}""")
        val req = sent()
        val path = req.getString("_wximageobject_imagePath")!!
        assertTrue(path, path.startsWith("content://com.xsyxsc.hotStore.android.fileprovider/wxshare/"))
        // Opening the content URI shows that the saved image is reachable through the provider,
        // which is how WeChat would read it.
        assertNotNull(app.contentResolver.openInputStream(Uri.parse(path)))
        // A thumbnail is also made from the downloaded image.
        assertNotNull(req.getByteArray("_wxobject_thumbdata"))
    }

    @Test
    fun webPageCarriesItsThumbnailFromBase64() {
        installWeChat()
        // NO_WRAP keeps the base64 text on one line, so it can sit inside a JSON string.
        val thumb = Base64.encodeToString(png(40, 40), Base64.NO_WRAP)
        ok("shareWeb", """{"webpageUrl":"https://mpp.example/a","title":"标题","description":"说明","thumbImageData":"$thumb"}""")
        val req = sent()
        assertEquals("https://mpp.example/a", req.getString("_wxwebpageobject_webpageUrl"))
        // No scene was given, so the request carries scene 0.
        assertEquals(0, req.getInt("_wxapi_sendmessagetowx_req_scene"))
        assertNotNull(req.getByteArray("_wxobject_thumbdata"))
    }

    @Test
    fun musicAndVideoFetchTheirThumbnails() {
        installWeChat()
        // One served thumbnail feeds both calls, and each share fetches it from its URL.
        val thumb = served("t.png", png(200, 200))
        ok("shareMusic", """{"musicUrl":"https://mpp.example/m.mp3","title":"歌","thumbImageUrl":"$thumb"}""")
        assertEquals("https://mpp.example/m.mp3", sent().getString("_wxmusicobject_musicUrl"))
        // The first sent() emptied the queue, so the sent() below returns the video request, not
        // the music one.
        ok("shareVideo", """{"scene":"WXSceneFavorite","videoUrl":"https://mpp.example/v.mp4","title":"片","description":"说明","thumbImageUrl":"$thumb"}""")
        val req = sent()
        assertEquals("https://mpp.example/v.mp4", req.getString("_wxvideoobject_videoUrl"))
        assertEquals(2, req.getInt("_wxapi_sendmessagetowx_req_scene"))
        assertNotNull(req.getByteArray("_wxobject_thumbdata"))
    }

    @Test
    fun aShareThatWeChatRefusesFails() {
        installWeChat()
        // WeChat takes a description of at most 1024 characters.
        val long = "说".repeat(1025)
        val thumb = Base64.encodeToString(png(40, 40), Base64.NO_WRAP)
        // Every call must answer fail. The method name is the assertion message, so a failure
        // shows which share was let through.
        for ((method, params) in listOf(
            "shareText" to """{"text":"$long","scene":"WXSceneSession"}""",
            "shareMusic" to """{"musicUrl":"https://mpp.example/m.mp3","title":"歌","description":"$long"}""",
            "shareVideo" to """{"scene":"WXSceneSession","videoUrl":"https://mpp.example/v.mp4","title":"片","description":"$long","thumbImageData":"$thumb"}""",
            "shareWeb" to """{"webpageUrl":"https://mpp.example/a","title":"标题","description":"$long"}""",
            "shareMiniProgram" to """{"scene":"WXSceneSession","webpageUrl":"https://mpp.example/","userName":"gh_1","title":"小程序","description":"$long","thumbImageData":"$thumb"}"""
        )) assertEquals(method, "fail", page.request("XSWxApi.$method", params, 20_000)["flag"].asString)
    }

    @Test
    fun aThumbnailStillTooLargeAtTheLowestQualityIsKept() {
        // Not even the lowest quality can bring a 100 x 100 bitmap under 10 bytes. compressToLimit
        // then returns bytes over the limit instead of failing or returning nothing.
        assertTrue(WeChatBridge().compressToLimit(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 10).size > 10)
    }

    @Test
    fun miniProgramShareNamesTheProgramAndItsPage() {
        installWeChat()
        ok("shareMiniProgram", """{"scene":"WXSceneSession","webpageUrl":"https://mpp.example/","userName":"gh_1","path":"pages/a","miniprogramType":"WXMiniProgramTypeTest","title":"小程序","description":"说明","thumbImageUrl":"${served("m.png", png(500, 400))}"}""")
        val req = sent()
        // The request carries userName with @app added and the path with .html added, and
        // WXMiniProgramTypeTest is sent as 1.
        assertEquals("gh_1@app", req.getString("_wxminiprogram_username"))
        assertEquals("pages/a.html", req.getString("_wxminiprogram_path"))
        assertEquals(1, req.getInt("_wxminiprogram_type"))
    }

    @Test
    fun fileIsDownloadedThenHandedOverAsAFileUri() {
        installWeChat()
        // The stub serves the PDF header bytes. Reading the content URI back must give the same
        // text, so the downloaded file is handed over unchanged.
        ok("shareFile", """{"scene":"WXSceneSession","fileUrl":"${served("report.pdf", "%PDF-1.4".toByteArray())}","title":"报表","description":"说明","thumbImageData":"${Base64.encodeToString(png(40, 40), Base64.NO_WRAP)}"}""")
        val path = sent().getString("_wxfileobject_filePath")!!
        assertTrue(path, path.startsWith("content://com.xsyxsc.hotStore.android.fileprovider/wxshare/"))
        assertEquals("%PDF-1.4", app.contentResolver.openInputStream(Uri.parse(path))!!.reader().readText())
    }

    @Test
    fun openMiniProgramAsksWeChatForTheProgram() {
        installWeChat()
        val wechat = WeChatProvider()
        // The provider is registered under the authority the OpenSDK queries, so the launch
        // request reaches it and its arguments can be read.
        ShadowContentResolver.registerProviderInternal("com.tencent.mm.sdk.comm.provider", wechat)
        ok("openMiniProgram", """{"userName":"gh_1","path":"pages/a","miniprogramType":"WXMiniProgramTypePreview"}""")
        // Only the first five entries are checked: the URI path, the appId from initWx, the user
        // name, the page path, and WXMiniProgramTypePreview sent as 2.
        assertEquals(listOf("/launchWXMiniprogram", "wx1234", "gh_1", "pages/a", "2"), wechat.asked!!.take(5))
    }

    /** WeChat's provider, which the OpenSDK asks to open a mini program: keeps what it was asked. */
    class WeChatProvider : ContentProvider() {
        var asked: List<String>? = null
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? {
            // Records the URI path followed by the selection args, then returns no cursor. The
            // test reads only what was asked.
            asked = listOf(uri.path!!) + args.orEmpty()
            return null
        }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun paymentAnswersWithWeChatsResult() {
        installWeChat()
        // Unlike request, call returns without waiting, so the answer can still be checked while
        // it is pending.
        val pay = page.call("XSWxApi.requestPayment", """{"partnerId":"p1","prepayId":"wx_pre","packageInfo":"Sign=WXPay","nonceStr":"n1","timeStamp":"1700000000","sign":"s1"}""")
        val req = sent()
        assertEquals("wx_pre", req.getString("_wxapi_payreq_prepayid"))
        // There is no answer yet: the payment call waits for WeChat's reply.
        assertNull(page.answer(pay))
        // WeChat answers through the app's pay screen, with the OpenSDK's own sender.
        val wechat = object : ContextWrapper(app) { override fun getPackageName() = "com.tencent.mm" }
        MMessageActV2.send(wechat, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            // errCode -2 with the cancel message. The prepayId matches the request above.
            bundle = Bundle().also { PayResp().apply { errCode = -2; errStr = "用户取消"; prepayId = "wx_pre" }.toBundle(it) }
        })
        // The reply intent is taken from the started activities and given the token extra before
        // the pay screen is built from it.
        val reply = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        // setup() runs the pay screen's lifecycle, which passes the PayResp to the bridge.
        Robolectric.buildActivity(WXPayEntryActivity::class.java, reply).setup()
        // The pending call now answers, with WeChat's code and message under data.
        val result = page.answer(pay, 20_000)!!["data"].asJsonObject
        assertEquals(-2, result["code"].asInt)
        assertEquals("用户取消", result["message"].asString)
    }

    @Test
    fun aMissingParameterIsNamedAndNothingIsSent() {
        installWeChat()
        // The sign field is left out, so the answer names it.
        val pay = page.request("XSWxApi.requestPayment", """{"partnerId":"p1","prepayId":"wx_pre","packageInfo":"Sign=WXPay","nonceStr":"n1","timeStamp":"1"}""", 20_000)
        assertEquals("调用失败，sign 为空", pay["msg"].asString)
        // a.pdf is never written to the folder, yet the answer names the missing thumbnail choice
        // instead.
        val file = page.request("XSWxApi.shareFile", """{"scene":"WXSceneSession","fileUrl":"${stub.baseUrl}files/a.pdf","title":"报表","description":"说明"}""", 20_000)
        assertEquals("调用失败，thumbDataUrl 与 thumbDataData 必须二选一", file["msg"].asString)
        // Neither failed call started an activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun withoutWeChatEachCallFailsWithTheInstallHint() {
        // installWeChat is not called here, so every method answers with the install hint,
        // whatever its parameters.
        for (method in listOf("shareText", "shareImage", "shareWeb", "openMiniProgram", "requestPayment")) {
            val answer = page.request("XSWxApi.$method", """{"scene":"WXSceneSession"}""", 20_000)
            assertEquals("未安装微信 App，请先下载安装微信 App", answer["msg"].asString)
        }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private companion object {
        /** WeChat's public signing certificate, which the OpenSDK checks before it hands a request over. */
        const val WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"
    }
}
