package charset

import org.mozilla.universalchardet.UniversalDetector
import java.io.BufferedInputStream

/**
 * Guesses a file's text encoding from its bytes; text it cannot tell counts as UTF-8.
 */
object CharsetDetector {

    fun detectCharset(inputStream: BufferedInputStream): String =
        UniversalDetector.detectCharset(inputStream) ?: "UTF-8"
}
