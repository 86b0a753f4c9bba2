package mode

/**
 * How a page loads: online only, from its offline module only, or from the module and online
 * when it has none.
 */
enum class OfflineMode {
    ONLINE, OFFLINE, AUTO
}
