/*
 * Unchecked exception carrying an integer code and a message, the message also passed to
 * RuntimeException.
 */
package app.exception

class ResultException(val code: Int, val msg: String) : RuntimeException(msg) {

}
