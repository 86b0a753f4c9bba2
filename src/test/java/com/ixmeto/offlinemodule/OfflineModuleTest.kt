/*
 * Tests the offline module against a stub distribution server. Before each test
 * OfflineModuleApp.launch runs, the built-in home bundle is copied into the server's folder and
 * the server's URL is written to the shared preference the module reads. publish writes module
 * zips named id-env-version.zip, and load calls OfflineModule.of(scope).load, then waits on its
 * state flow until the load succeeds or fails. The companion's folder, server, publish and await
 * are shared with the page tests. The server-down test rebuilds the server on its old port so
 * later tests still reach it.
 */
package com.ixmeto.offlinemodule

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.data.loader.FailedReason
import com.ixmeto.offlinemodule.internal.data.loader.LoadState
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.LocalDataSource
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.data.repository.RemoteDataSource
import com.ixmeto.offlinemodule.internal.downloader.DownloadManager
import com.ixmeto.offlinemodule.internal.utilities.download
import com.ixmeto.offlinemodule.internal.utilities.zip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StubServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The offline module as the app joins it: launched once per process like XSWebSDKInstaller does,
 * pointed at the stub distribution server through grape_setting.qt_server_url.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineModuleTest {

    companion object {
        /**
         * Created once when the companion is first used. The stub server serves the module zips
         * written into it.
         */
        val folder: File = Files.createTempDirectory("stub-modules").toFile()
        /**
         * A var because serverDownFailsLoadsAndUpdateChecks stops this server and starts a new one
         * on the same port.
         */
        var server: StubServer = StubServer(folder).start()

        /** A module zip in the server's folder: its mpp.manifest, an index.html and [extra] entries. */
        fun publish(id: String, version: String, env: String = "prod", extra: Map<String, ByteArray> = emptyMap()) {
            val url = "https://mpp.example/$id/"
            val manifest = """{"env":"$env","moduleId":"$id","version":"$version","entryUrl":"${url}index.html",
                "upgradeStrategy":0,"resourceMap":{"${url}index.html":"index.html"},"ruleMap":{"${url}js/*":"static/*"}}"""
            // The zip is named like shop-prod-1.0.0.zip, which the plain servers below read
            // directly. In extra + mapOf(...) the right side wins, so extra cannot replace
            // mpp.manifest or index.html.
            ZipOutputStream(File(folder, "$id-$env-$version.zip").outputStream()).use { zip ->
                (extra + mapOf("mpp.manifest" to manifest.toByteArray(), "index.html" to "<h1>$id $version</h1>".toByteArray()))
                    .forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
            }
        }

        /** Runs the main looper until [get] gives a value: 30 s at most. */
        fun <T> await(what: String, get: () -> T?): T {
            // Before each try it idles the main looper so posted callbacks run, then sleeps 50 ms
            // between tries. The first non-null value is returned.
            val end = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                get()?.let { return it }
                Thread.sleep(50)
            }
            throw AssertionError("timed out waiting for $what")
        }
    }

    /**
     * The IO scope has a SupervisorJob, so one failed download does not cancel the others. The
     * scope is cancelled after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // launch must report success before any test runs.
        assertTrue(OfflineModuleApp.launch(app).isSuccess)
        // The server distributes the built-in home bundle too.
        File(folder, "home.zip").takeIf { !it.exists() }?.outputStream()?.use { app.assets.open("offline_resource/home.zip").copyTo(it) }
        // commit writes the URL synchronously, so it is already in place when a test starts
        // loading.
        applicationContext.getSharedPreferences("xs_shared_preference", 0).edit()
            .putString("grape_setting.qt_server_url", server.baseUrl).commit()
    }

    @After
    fun close() = scope.cancel()

    /**
     * Reads the locally installed prod manifest for id. It is null while the module is not
     * installed.
     */
    private fun installed(id: String): MppManifest? =
        runBlocking(Dispatchers.IO) { LocalDataSource.getModuleInfo(OfflineModule(id, "prod", null)) }

    private fun load(module: OfflineModule, mode: LoadMode): Pair<ModuleContext, LoadState> {
        // of(scope) may return null, and the !! turns that into a test failure.
        val context = module.of(scope)!!.load(mode)
        // Waits up to 30 s for the first Succeed or Failed state and skips the states before it.
        val state = runBlocking { withTimeout(30_000) { context.state().first { it is LoadState.Succeed || it is LoadState.Failed } } }
        return context to state
    }

    @Test
    fun builtInHomeIsInstalledAndServesItsPagesByUrl() {
        // Polled because the built-in bundle may not be installed yet when launch returns.
        val home = await("built-in home") { installed("home") }
        assertTrue(home.builtIn)
        // Built-in files sit under builtIn/<md5 of the manifest>/.
        assertTrue(File(applicationContext.filesDir, "offline_module/builtIn/${home.md5}/index.html").isFile)
        // Polled because the address resolves to home only once home's manifest is known. Until
        // then its module id stays the address, as the last check in this test shows.
        val module = await("url to module id") {
            OfflineModule("https://mpp.example/home/index.html?from=launcher", null, null).takeIf { it.moduleId == "home" }
        }
        val (context, state) = load(module, LoadMode.LOCAL_FIRST)
        assertTrue(state is LoadState.Succeed)
        // The query is ignored when the URL is matched to a file, so the address with
        // ?from=launcher still finds index.html.
        val page = context.getModuleRes("https://mpp.example/home/index.html?from=launcher")
        assertEquals(File(applicationContext.filesDir, "offline_module/builtIn/${home.md5}/index.html").path, page.resource)
        assertEquals("text/html", page.mimeType)
        assertEquals("US-ASCII", page.encoding)
        // A rule for the module's root path serves it whatever query the page's address carries.
        val rooted = home.copy(ruleMap = mapOf("https://mpp.example/home/*" to "index.html"))
        assertEquals(page.resource, OfflineModuleRepository.findModuleResource("https://mpp.example/home/?from=launcher", rooted))
        // A URL that the module lacks gives a null resource and is recorded in
        // inactiveResourceUrl.
        val missing = context.getModuleRes("https://mpp.example/home/app.js")
        assertEquals(null, missing.resource)
        assertTrue(context.currentModule().inactiveResourceUrl!!.contains("https://mpp.example/home/app.js"))
        // An address that no module claims keeps the address itself as its module id.
        assertEquals("https://other.example/a.html", OfflineModule("https://other.example/a.html", null, null).moduleId)
    }

    @Test
    fun remoteFirstDownloadsInRangesAndServesByRule() {
        // Over 512 KiB of incompressible bytes, so the download is split into two ranges.
        publish("shop", "1.0.0", extra = mapOf("static/app.js" to kotlin.random.Random(1).nextBytes(700_000)))
        // With REMOTE_FIRST the zip is fetched from the server and installed before the load
        // succeeds.
        val (context, state) = load(OfflineModule("shop", "prod", null), LoadMode.REMOTE_FIRST)
        assertTrue(state.toString(), state is LoadState.Succeed)
        // A successful load ends at progress 100.
        assertEquals(100, state.progress)
        assertEquals("1.0.0", context.currentModule().mppManifest!!.version)
        // js/app.js maps through the rule to static/app.js. All 700,000 bytes must arrive across
        // the ranges.
        val script = File(context.getModuleRes("https://mpp.example/shop/js/app.js").resource!!)
        assertEquals(700_000L, script.length())
        // The download also leaves 1.0.0 installed locally.
        assertEquals("1.0.0", installed("shop")!!.version)
    }

    @Test
    fun aModulePinnedToAnOlderVersionLoadsThatVersion() {
        publish("deal", "1.0.0")
        publish("deal", "1.1.0")
        // The version is pinned to 1.0.0, so 1.0.0 loads even though 1.1.0 is newer on the server.
        val (context, state) = load(OfflineModule("deal", "prod", "1.0.0"), LoadMode.REMOTE_FIRST)
        assertTrue(state.toString(), state is LoadState.Succeed)
        assertEquals("1.0.0", context.currentModule().mppManifest!!.version)
    }

    @Test
    fun checkForUpdatesInstallsTheNewerVersion() {
        publish("cart", "1.0.0")
        // The first load installs 1.0.0 before 1.1.0 is published.
        val (context, _) = load(OfflineModule("cart", "prod", null), LoadMode.REMOTE_FIRST)
        publish("cart", "1.1.0")
        val results = mutableListOf<String>()
        val callback = object : UpdateCallback {
            override fun onUpdateAvailable(mppManifest: MppManifest) { results += "available ${mppManifest.version}" }
            override fun onUpdateNotAvailable() { results += "not available" }
            override fun onUpdateError(msg: String) { results += "error $msg" }
        }
        // The callback records what it hears into results, and await polls the list.
        context.checkForUpdates(callback)
        await("update") { results.firstOrNull() }
        assertEquals("available 1.1.0", results[0])
        // Polled until the candidate flow's first value is non-null. Only then does refresh switch
        // the context to 1.1.0.
        await("candidate") { runBlocking { context.candidateModule().first() } }
        assertEquals("1.1.0", context.refresh().mppManifest!!.version)
        // Once refresh has moved to 1.1.0, nothing newer is left on the server.
        context.checkForUpdates(callback)
        await("second check") { results.getOrNull(1) }
        assertEquals("not available", results[1])
    }

    @Test
    fun syncSchedulesWorkersThatInstallNewModulesAndCleanOldFiles() {
        val app = RuntimeEnvironment.getApplication()
        // A validated connection, which the sync work's network constraint needs.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // A shadow capability set with NET_CAPABILITY_VALIDATED is attached to the active network.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // What androidx.startup's WorkManagerInitializer does in the host app; Robolectric's
        // ApplicationInfo has no process name, so the main process is named here.
        if (runCatching { WorkManager.getInstance(app) }.isFailure) {
            WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(app.packageName).build())
        }
        publish("news", "2.0.0")
        // A download file four days old, for a module named gone, which the cleanup must delete.
        val old = File(applicationContext.filesDir, "offline_module/download/prod/gone/old.zip")
        old.parentFile!!.mkdirs()
        old.writeText("old")
        old.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600_000L)
        // A log file three days old in a dated folder. The cleanup must remove the whole folder.
        val oldLog = File(applicationContext.filesDir, "log/2020-01-01/offline_module_log.txt")
        oldLog.parentFile!!.mkdirs()
        oldLog.writeText("old")
        oldLog.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600_000L)
        // sync is called twice, yet exactly one periodic work may stay unfinished, so repeated
        // calls do not add a second one.
        OfflineModuleApp.sync()
        OfflineModuleApp.sync()
        val periodic = WorkManager.getInstance(app).getWorkInfosByTag("periodicSyncWork").get()
        assertEquals(1, periodic.count { !it.state.isFinished })
        // The scheduled work must install news 2.0.0 from the server.
        assertEquals("2.0.0", await("news synced") { installed("news") }.version)
        await("old files cleaned") { true.takeIf { !old.exists() && !oldLog.parentFile!!.exists() } }
        // Some offline_module_log.txt must still exist under log, so only the old log folder was
        // removed.
        assertTrue(File(applicationContext.filesDir, "log").walk().any { it.name == "offline_module_log.txt" })
    }

    @Test
    fun unregisteredUnavailableAndBrokenModulesFail() {
        // ghost is not on the server, so the module is reported as not registered.
        val (_, ghost) = load(OfflineModule("ghost", "prod", null), LoadMode.REMOTE_FIRST)
        assertTrue(ghost.failedReason is FailedReason.NotRegistered)
        // promo is published only for the test env, so a prod load fails as unavailable.
        publish("promo", "1.0.0", env = "test")
        val (_, promo) = load(OfflineModule("promo", "prod", null), LoadMode.LOCAL_FIRST)
        assertTrue(promo.failedReason is FailedReason.Unavailable)
        // A zip entry whose name leads out of the target folder must fail the install with the
        // message checked below. It must also leave no evil.txt in the install folder.
        publish("evil", "1.0.0", extra = mapOf("../evil.txt" to "x".toByteArray()))
        val (_, evil) = load(OfflineModule("evil", "prod", null), LoadMode.REMOTE_FIRST)
        assertTrue(evil.failedReason.message, evil.failedReason.message.contains("解压错误"))
        assertTrue(File(applicationContext.filesDir, "offline_module/install/prod/evil").walk().none { it.name == "evil.txt" })
    }

    @Test
    fun downloadsWithoutRangesAndRejectsAWrongMd5() {
        publish("coupon", "1.0.0")
        // Fetches coupon's manifest from the stub server, and the copies below change only the
        // download path or md5.
        val coupon = runBlocking { RemoteDataSource.getModuleInfo(OfflineModule("coupon", "prod", null)) }!!
        // A file server that knows no ranges, so the zip is read in one piece.
        val plain = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        plain.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { File(folder, "coupon-prod-1.0.0.zip").inputStream().copyTo(it) }
        }
        plain.start()
        try {
            val url = "http://${plain.address.hostString}:${plain.address.port}/coupon.zip"
            // With md5 replaced, the digest of the downloaded zip does not match, and the download
            // fails with a message naming MD5.
            val wrong = coupon.copy(md5 = "0".repeat(32), downloadPath = url).download(scope)
            runBlocking { wrong.join() }
            assertTrue(wrong.isFailed)
            assertTrue(wrong.failedReason!!.contains("MD5"))
            // With the server's real md5 the same download succeeds and installs coupon.
            val right = coupon.copy(downloadPath = url).download(scope)
            runBlocking { right.join() }
            assertTrue(right.isSucceed)
            assertEquals(coupon.md5, installed("coupon")!!.md5)
        } finally {
            plain.stop(0)
        }
    }

    @Test
    fun aDownloadQueuedBehindBusyConsumersIsReusedAndRuns() {
        publish("voucher", "1.0.0")
        val voucher = runBlocking { RemoteDataSource.getModuleInfo(OfflineModule("voucher", "prod", null)) }!!
        // The server holds three downloads, which keeps the download queue's three consumers busy.
        val hold = CountDownLatch(1)
        val held = AtomicInteger()
        val plain = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A cached pool gives each request its own thread, so held requests do not block the
        // others.
        plain.executor = Executors.newCachedThreadPool()
        plain.createContext("/") { exchange ->
            if (exchange.requestURI.path.startsWith("/held")) held.incrementAndGet().also { hold.await() }
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { File(folder, "voucher-prod-1.0.0.zip").inputStream().copyTo(it) }
        }
        plain.start()
        try {
            val url = "http://${plain.address.hostString}:${plain.address.port}"
            (1..3).forEach { voucher.copy(moduleId = "held$it", downloadPath = "$url/held$it.zip").download(scope) }
            // All three held requests must have reached the server before the fourth download is
            // queued.
            await("held downloads") { true.takeIf { held.get() == 3 } }
            val queued = voucher.copy(downloadPath = "$url/voucher.zip")
            val first = queued.download(scope)
            // Waits until the fourth download is known to DownloadManager. A second download call
            // for the same info must then return the same object.
            await("queued download") { true.takeIf { DownloadManager.contain(first) } }
            assertSame(first, queued.download(scope))
            // Releasing the held requests frees the consumers, so the queued download runs.
            hold.countDown()
            runBlocking { withTimeout(30_000) { first.join() } }
            assertTrue(first.isSucceed)
        } finally {
            // Counted down again so a failed assertion does not leave server threads blocked.
            // Counting down an open latch again does nothing.
            hold.countDown()
            plain.stop(0)
        }
    }

    @Test
    fun zippingFilesClosesEachOfThem() {
        val dir = Files.createTempDirectory("zip").toFile()
        val files = listOf("a.txt", "b.txt").map { File(dir, it).apply { writeText(it) } }
        zip(files, File(dir, "logs.zip").path)
        // On Linux, /proc/self/fd lists the process's open descriptors. Each link's canonical path
        // is the open file, and neither input file may appear there.
        val open = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { it.canonicalPath }.getOrNull() }
        assertTrue(open.toString(), files.none { it.canonicalPath in open })
    }

    @Test
    fun serverDownFailsLoadsAndUpdateChecks() {
        val port = server.baseUrl.substringAfterLast(":").trimEnd('/').toInt()
        server.stop()
        try {
            val (context, state) = load(OfflineModule("radio", "prod", null), LoadMode.REMOTE_FIRST)
            // With the server down, a remote-first load fails as LoadFailed.
            assertTrue(state.failedReason is FailedReason.LoadFailed)
            var error: String? = null
            context.checkForUpdates(object : UpdateCallback {
                override fun onUpdateAvailable(mppManifest: MppManifest) {}
                override fun onUpdateNotAvailable() {}
                override fun onUpdateError(msg: String) { error = msg }
            })
            // The update check must report an error rather than stay silent.
            await("update error") { error }
        } finally {
            // Restarted on the old port so the URL already stored in preferences still reaches it
            // in later tests.
            server = StubServer(folder, port).start()
        }
    }
}
