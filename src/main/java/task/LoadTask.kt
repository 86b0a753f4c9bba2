package task

/**
 * A request that starts nothing until one of its start calls runs; the observing calls also take
 * the callback that receives the result.
 */
class LoadTask<T>(private val start: ((T) -> Unit) -> Unit) {

    fun observe(callback: (T) -> Unit) = start(callback)

    fun addCallback(callback: (T) -> Unit) = observe(callback)

    fun execute() = observe {}

    fun launch() = execute()

    fun start() = execute()
}
