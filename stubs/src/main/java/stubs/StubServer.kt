/*
 * Stand-in for the maker's servers that the app calls (now the offline-module distribution server
 * of ApiService, and the app update server of UpgradeManager): one small HTTP server on a loopback
 * port of this machine, doing the work from the files of one folder and from the requests it gets.
 * The app reaches it through the preference grape_setting.qt_server_url (the tracking log upload,
 * through grape_setting.tracking_url, the push server's device reports,
 * through grape_setting.push_server_url). Other parts add their paths to `routes`.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.zip.ZipFile

/**
 * Serves the folder [root]: each `*.zip` in it is a module whose `mpp.manifest` tells its moduleId,
 * env and version.
 */
class StubServer(private val root: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** One handler per path; a key ending in "/" takes every path below it. */
    private val routes: Map<String, (HttpExchange) -> Unit> = mapOf(
        "/module/getAppManifest" to ::appManifest,
        "/module/getModuleInfo" to ::moduleInfo,
        "/files/" to ::file,
        "/api/upload/track" to ::trackingUpload,
        "/application/app/getReleasesAppVersion" to ::releasesAppVersion,
        "/report/device" to ::pushReport, "/report/device/bind" to ::pushReport, "/report/device/unbind" to ::pushReport,
    )

    private val gson = Gson()

    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}/"

    fun start(): StubServer {
        server.executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val route = routes[path] ?: routes.entries.firstOrNull { it.key.endsWith("/") && path.startsWith(it.key) }?.value
            try {
                if (route == null) send(exchange, 404, ByteArray(0)) else route(exchange)
            } catch (e: IOException) {
                // The client closed the connection before the answer was written.
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** The app's manifest: every module's entry folder mapped to its moduleId. */
    private fun appManifest(exchange: HttpExchange) {
        val query = query(exchange)
        val entries = JsonObject()
        modules().forEach { (_, manifest) ->
            entries.addProperty(manifest["entryUrl"].asString.substringBeforeLast("/") + "/*", manifest["moduleId"].asString)
        }
        val data = JsonObject().apply {
            addProperty("name", query["appId"])
            addProperty("version", query["appVersion"])
            add("onlineEntries", entries)
        }
        answer(exchange, 0, "ok", data)
    }

    /** The version asked for (the newest when none is) of a module in one env, with the md5 and download path of its zip. */
    private fun moduleInfo(exchange: HttpExchange) {
        val query = query(exchange)
        val registered = modules().filter { it.second["moduleId"].asString == query["moduleId"] }
        val inEnv = registered.filter { it.second["env"].asString == query["env"] &&
            query["moduleVersion"].let { version -> version.isNullOrEmpty() || it.second["version"].asString == version } }
        val newest = inEnv.maxWithOrNull(compareBy<Pair<File, JsonObject>, String>(versionOrder) { it.second["version"].asString })
        when {
            registered.isEmpty() -> answer(exchange, 1002, "module not registered", null)
            newest == null -> answer(exchange, 1003, "module unavailable in env ${query["env"]}", null)
            else -> answer(exchange, 0, "ok", newest.second.deepCopy().apply {
                addProperty("md5", md5(newest.first))
                addProperty("downloadPath", "${baseUrl}files/${newest.first.name}")
            })
        }
    }

    /** A file of the folder, whole or the one byte range that the Range header asks for. */
    private fun file(exchange: HttpExchange) {
        val file = File(root, exchange.requestURI.path.substringAfterLast("/"))
        if (!file.isFile) return send(exchange, 404, ByteArray(0))
        val length = file.length()
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(exchange.requestHeaders.getFirst("Range").orEmpty())
        val start = range?.groupValues?.get(1)?.toLong() ?: 0L
        val end = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(length - 1) ?: (length - 1)
        if (range != null && start > end) {
            exchange.responseHeaders.add("Content-Range", "bytes */$length")
            return send(exchange, 416, ByteArray(0))
        }
        val bytes = ByteArray((end - start + 1).toInt())
        RandomAccessFile(file, "r").use { it.seek(start); it.readFully(bytes) }
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        exchange.responseHeaders.add("Content-Type", "application/zip")
        if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $start-$end/$length")
        send(exchange, if (range != null) 206 else 200, bytes)
    }

    /**
     * A tracking log upload (multipart: the file `log` and its `md5`): kept in tracking/ under its
     * name when the md5 matches (code 200), refused otherwise (code 400).
     */
    private fun trackingUpload(exchange: HttpExchange) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        val body = exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        val parts = body.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            Triple(name, fileName, part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
        val log = parts.firstOrNull { it.first == "log" }
        val md5 = parts.firstOrNull { it.first == "md5" }?.third?.toString(Charsets.UTF_8)
        val ok = log != null && md5 == MessageDigest.getInstance("MD5").digest(log.third).joinToString("") { "%02x".format(it) }
        if (ok) File(root, "tracking").apply { mkdirs() }.resolve(log!!.second ?: "log.txt").writeBytes(log.third)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        send(exchange, 200, gson.toJson(mapOf("code" to if (ok) 200 else 400)).toByteArray())
    }

    private fun modules(): List<Pair<File, JsonObject>> =
        root.listFiles { f -> f.name.endsWith(".zip") }.orEmpty().sortedBy { it.name }.mapNotNull { zip ->
            ZipFile(zip).use { z ->
                z.getEntry("mpp.manifest")?.let { entry ->
                    zip to gson.fromJson(z.getInputStream(entry).reader().readText(), JsonObject::class.java)
                }
            }
        }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun answer(exchange: HttpExchange, code: Int, message: String, data: JsonObject?) {
        val body = JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
            add("data", data)
        }
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        send(exchange, 200, gson.toJson(body).toByteArray())
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    private fun md5(file: File): String =
        MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    /** Compares versions such as 1.10.0 and 1.9.2 number by number. */
    private val versionOrder = Comparator<String> { a, b ->
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        (0 until maxOf(x.size, y.size)).map { (x.getOrElse(it) { 0 }).compareTo(y.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
    }

    /**
     * The app's newest release, from the record release.json (appId, shortVersion, version,
     * changeLog, forceUpdate, apk: the package's file name in the folder) for the appId asked for;
     * the package's address is given only when the folder holds it.
     */
    private fun releasesAppVersion(exchange: HttpExchange) {
        val appId = query(exchange)["appId"]
        val record = File(root, "release.json").takeIf { it.isFile }?.let { gson.fromJson(it.readText(), JsonObject::class.java) }
        if (record == null || record["appId"]?.asString != appId) return answer(exchange, 404, "no release of $appId", null)
        val data = record.deepCopy().apply {
            val apk = remove("apk")?.asString
            if (apk != null && File(root, apk).isFile) addProperty("downloadPath", "${baseUrl}files/$apk")
        }
        answer(exchange, 200, "ok", data)
    }

    /**
     * The push server's device reports (JSON posts): `report/device` registers a device (by its
     * androidId, with appId, appVersion and clientId), `report/device/bind` and `/unbind` add and
     * remove a user (userId, bizType; a token is required) on a registered device. Each device is
     * kept in push/<androidId>.json.
     */
    @Synchronized
    private fun pushReport(exchange: HttpExchange) {
        val body = runCatching { gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java) }.getOrNull() ?: JsonObject()
        fun field(name: String) = body[name]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val androidId = field("androidId")
        if (androidId.isEmpty() || field("appId").isEmpty()) return answer(exchange, 1001, "androidId and appId are required", null)
        val file = File(root, "push").apply { mkdirs() }.resolve("$androidId.json")
        val device = if (file.isFile) gson.fromJson(file.readText(), JsonObject::class.java) else null
        val path = exchange.requestURI.path
        if (path == "/report/device") {
            val record = JsonObject()
            listOf("androidId", "appId", "appVersion", "platform", "packageName", "clientId").forEach { record.addProperty(it, field(it)) }
            record.add("users", device?.getAsJsonArray("users") ?: com.google.gson.JsonArray())
            save(file, record)
            return answer(exchange, 0, "ok", null)
        }
        if (device == null) return answer(exchange, 1002, "device not registered", null)
        if (field("userId").isEmpty() || field("bizType").isEmpty() || field("token").isEmpty()) {
            return answer(exchange, 1001, "userId, bizType and token are required", null)
        }
        val user = JsonObject().apply { addProperty("userId", field("userId")); addProperty("bizType", field("bizType")) }
        val users = device.getAsJsonArray("users")
        if (path.endsWith("/bind")) {
            if (!users.contains(user)) users.add(user)
        } else if (!users.remove(user)) {
            return answer(exchange, 1003, "user not bound", null)
        }
        save(file, device)
        answer(exchange, 0, "ok", null)
    }

    /** Replaces [file] whole, so that a reader never sees it half written. */
    private fun save(file: File, json: JsonObject) {
        val temp = File(file.path + ".tmp").apply { writeText(gson.toJson(json)) }
        java.nio.file.Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE)
    }
}
