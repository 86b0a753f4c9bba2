package coroutine

/**
 * Enum entries are singletons, so these markers can be compared by identity.
 */
enum class CoroutineState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;
}
