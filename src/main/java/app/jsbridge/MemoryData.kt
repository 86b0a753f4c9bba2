/*
 * Holds one process-wide mutable string map that the memory-tier methods of JsStorageBridge share.
 */
package app.jsbridge

object MemoryData {

    val memorySp: HashMap<String, String> = HashMap()

}
