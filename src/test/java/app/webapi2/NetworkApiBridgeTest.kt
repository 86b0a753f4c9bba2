/*
 * Calls XSNetworkApi through a PluginPage against two local servers: a StubServer serving files
 * and module answers from a temporary folder, and an echo server answering with the method, raw
 * query, token header and body it received. The tests cover GET and POST requests, downloads,
 * multipart uploads, the connect timeout handed to the shared OkHttp client, network type and IP
 * address, and failure messages. Both servers start when each test instance is built and stop
 * after each test, so every test gets fresh ports.
 */
package app.webapi2

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.jsbridge.PluginPage
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.StubServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class NetworkApiBridgeTest {

    private val page = PluginPage()
    private val folder = Files.createTempDirectory("stub").toFile()
    /**
     * Files written into folder are served under the stub's files path, as the download tests
     * show.
     */
    private val stub = StubServer(folder).start()

    /** A page's own server: answers what it received as JSON. */
    private val echo = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The root context answers any path, including the /api used below.
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // A missing header or query is added as a JSON null.
            val answer = com.google.gson.JsonObject().apply {
                addProperty("method", exchange.requestMethod)
                addProperty("query", exchange.requestURI.rawQuery)
                addProperty("token", exchange.requestHeaders.getFirst("token"))
                addProperty("body", body)
            }.toString().toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }
    private val echoUrl = "http://127.0.0.1:${echo.address.port}/api"

    @After
    fun stop() {
        stub.stop()
        echo.stop(0)
    }

    /**
     * Waits up to 10 s and returns the answer's data object.
     */
    private fun data(method: String, params: String) = page.request(method, params, 10_000)["data"].asJsonObject

    @Test
    fun getWithQueryAndPostWithHeadersAndBody() {
        // GET sends params as query parameters; the stub's manifest for appId shop has name
        // "shop".
        val get = data("XSNetworkApi.request", """{"url":"${stub.baseUrl}module/getAppManifest","method":"GET","params":{"appId":"shop","appVersion":"2.0"}}""")
        assertEquals("shop", get["data"].asJsonObject["name"].asString)
        // No method is given, so POST is expected, with params sent as a JSON body.
        val post = data("XSNetworkApi.request", """{"url":"$echoUrl","headers":{"token":"t1"},"params":{"sku":7}}""")
        assertEquals("POST", post["method"].asString)
        assertEquals("t1", post["token"].asString)
        assertEquals("""{"sku":7}""", post["body"].asString)
    }

    @Test
    fun downloadFileToTheAppFolder() {
        // 5000 bytes of a known pattern, so the saved file's size can be checked.
        File(folder, "menu.pdf").writeBytes(ByteArray(5000) { it.toByte() })
        val path = data("XSNetworkApi.downloadFile", """{"fileUrl":"${stub.baseUrl}files/menu.pdf"}""")["path"].asString
        assertTrue(path.endsWith(".pdf"))
        assertEquals(5000, File(path).readBytes().size)
        // A name with no extension keeps the url's last segment; a missing file is no download.
        File(folder, "menu").writeText("menu")
        // With no extension, the saved file is expected to hold the served content.
        assertEquals("menu", File(data("XSNetworkApi.downloadFile", """{"fileUrl":"${stub.baseUrl}files/menu"}""")["path"].asString).readText())
        // A missing file on the server gives a failed answer, not an empty download.
        assertEquals("fail", page.request("XSNetworkApi.downloadFile", """{"fileUrl":"${stub.baseUrl}files/none.pdf"}""", 10_000)["flag"].asString)
    }

    @Test
    fun requestTakesTheGivenConnectTimeout() {
        // The shared client is kept to be restored in finally, since other tests use it.
        val shared = app.common.NetworkClient.client
        var connectTimeout = 0
        // The interceptor records the connect timeout each call is made with.
        app.common.NetworkClient.client = shared.newBuilder().addInterceptor { chain ->
            connectTimeout = chain.connectTimeoutMillis()
            chain.proceed(chain.request())
        }.build()
        try {
            data("XSNetworkApi.request", """{"url":"$echoUrl","timeout":5}""")
            // A timeout of 5 is taken as seconds: 5 × 1000 = 5000 ms.
            assertEquals(5000, connectTimeout)
        } finally {
            app.common.NetworkClient.client = shared
        }
    }

    @Test
    fun uploadFileAsMultipart() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg").apply { writeText("jpeg bytes") }
        val body = data("XSNetworkApi.uploadFile", """{"url":"$echoUrl","fileKey":"file","fileName":"a.jpg","filePath":"${file.path}","needLoading":false,"params":{"shop":"s1"}}""")["body"].asString
        // The echoed body must hold the file part's Content-Disposition names and the file's text.
        assertTrue(body.contains("name=\"file\"; filename=\"a.jpg\"") && body.contains("jpeg bytes"))
        assertTrue(body.contains("name=\"shop\"") && body.contains("s1"))
    }

    @Test
    fun networkTypeAndAddress() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // An active connected Wi-Fi network should be reported as type "wifi".
        shadowOf(manager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        assertEquals("wifi", data("XSNetworkApi.getNetworkType", "{}")["type"].asString)
        // Only the key is checked, since the address depends on the machine.
        assertTrue(data("XSNetworkApi.getNetworkIPAddress", "{}").has("ip"))
    }

    @Test
    fun failures() {
        // No url gives the empty-url message at once, without a network call.
        assertEquals("调用失败，url 为空", page.request("XSNetworkApi.request", "{}")["msg"].asString)
        // Stopping the stub makes the next request fail to connect.
        stub.stop()
        val refused = page.request("XSNetworkApi.request", """{"url":"${stub.baseUrl}module/getAppManifest"}""", 10_000)
        assertEquals("fail", refused["flag"].asString)
        assertTrue(refused["msg"].asString.startsWith("请求失败"))
        // A file path that does not exist is refused before upload.
        assertEquals("文件不存在", page.request("XSNetworkApi.uploadFile", """{"url":"$echoUrl","fileKey":"f","fileName":"a","filePath":"/no/such"}""")["msg"].asString)
        // The app's own data (here a file of its files folder) is never sent.
        val notes = File(RuntimeEnvironment.getApplication().filesDir, "notes.txt").apply { writeText("notes") }
        assertEquals("调用失败，不能上传应用私有文件", page.request("XSNetworkApi.uploadFile", """{"url":"$echoUrl","fileKey":"f","fileName":"a","filePath":"${notes.path}","needLoading":false}""")["msg"].asString)
    }
}
