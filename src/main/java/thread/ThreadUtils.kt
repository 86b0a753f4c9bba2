/*
 * Builds a Thread that runs block and applies only the options given. It starts the thread unless
 * start is false.
 */
@file:JvmName("ThreadUtils")

package thread

fun newThread(
    start: Boolean = true,
    daemon: Boolean = false,
    loader: ClassLoader? = null,
    name: String? = null,
    priority: Int = -1,
    block: () -> Unit
): Thread {
    val thread = object : Thread() {
        override fun run() {
            block.invoke()
        }
    }
    if (daemon) {
        thread.isDaemon = true
    }
    // The default of -1, or any value of zero or less, keeps the inherited priority. Values above
    // Thread.MAX_PRIORITY make setPriority throw.
    if (priority > 0) {
        thread.priority = priority
    }
    if (name != null) {
        thread.name = name
    }
    loader?.apply {
        thread.contextClassLoader = this
    }
    // With start false, the caller receives an unstarted thread to start later.
    if (start) {
        thread.start()
    }
    return thread
}
