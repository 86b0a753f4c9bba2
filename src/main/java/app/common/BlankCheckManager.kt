/*
 * Process-wide holder for one shared Timer and the current BlankCheckConfig.
 */
package app.common

import java.util.Timer

object BlankCheckManager {
    var timer: Timer? = null
    var config: BlankCheckConfig = BlankCheckConfig()

    fun cancelTimer() {
        timer?.cancel()
    }
}
