package debugmodel

/**
 * What XSDebugApi gathers from one page for the debug panel: its console lines, requests,
 * timings and storage.
 */
class DebugEntity(val url: String) {
    val logs: MutableList<LogEntry> = ArrayList()
    val networks: MutableList<NetworkInfo> = ArrayList()
    val storages: MutableList<StorageEntity> = ArrayList()
    var performance = PerformanceEntity("", "", "", "", "", "", "", "", "", "")
        private set

    fun addLog(log: LogEntry) {
        logs.add(log)
    }

    /**
     * A request is reported again as its state changes; the newer report takes the place of the
     * older one with the same id.
     */
    fun addNetwork(network: NetworkInfo) {
        val index = networks.indexOfFirst { it.id.isNotEmpty() && it.id == network.id }
        if (index >= 0) networks[index] = network else networks.add(network)
    }

    fun addPerformance(performance: PerformanceEntity) {
        this.performance = performance
    }

    fun addStorage(storage: StorageEntity) {
        storages.add(storage)
    }

    fun clearStorage() {
        storages.clear()
    }

    fun release() {
        logs.clear()
        networks.clear()
        storages.clear()
    }

    /** One console line: its method (log, info, warn, debug, error), its text and time. */
    class LogEntry(val level: String, val content: String, val time: String)

    class NetworkInfo(
        val id: String,
        val url: String,
        val method: String,
        val readyState: String,
        val status: String,
        val startTime: String,
        val requestHeader: String,
        val requestPayload: String,
        val costTime: String,
        val responseHeader: String,
        val response: String
    ) {
        val name: String get() = id
        val time: String get() = costTime

        override fun toString() = "$method $url $status $costTime"
    }

    class PerformanceEntity(
        val url: String,
        val navigationStart: String,
        val navigation: String,
        val dns: String,
        val tcp: String,
        val request: String,
        val response: String,
        val domComplete: String,
        val loadEvent: String,
        val total: String
    ) {
        override fun toString() = "Performance => \nurl: $url\nnavigationStart: $navigationStart" +
            "\nnavigation: $navigation\ndns: $dns\ntcp: $tcp\nrequest: $request\nresponse: $response" +
            "\ndomComplete: $domComplete\nloadEvent: $loadEvent\ntotal: $total"
    }

    /** One storage entry; tab is cookie, localStorage or session. */
    class StorageEntity(val tab: String, val key: String, val value: String)
}
