/*
 * Checks StateMachine's nested states, where a state's high bytes name its ancestors: 0x01020300
 * lies under 0x01020000, which lies under 0x01000000. Machine logs each processEvent call as state
 * and event in hex, can be told which state takes event 7, and redirects once on entering a chosen
 * state. Transitions, upward event dispatch, a change asked for during a transition, the level
 * mask and posted event messages are covered.
 */
package app.util

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StateMachineTest {

    /**
     * The event values processEvent receives on entering and leaving a state, as the expected logs
     * show; Machine repeats the enter value as a literal because it cannot read these fields.
     */
    private val enter = 2130706673
    private val exit = 2130706674

    private class Machine : StateMachine("test") {
        val log = ArrayList<String>()
        var handledBy = 0
        var redirect = 0

        override fun processEvent(state: Int, event: Int, arg: Int, obj: Any?): Int {
            log.add(String.format("%08X:%d", state, event))
            // Clearing redirect makes the redirect happen only once, and changeState is called
            // while the enter transition is still running.
            if (event == 2130706673 && state == redirect) {
                redirect = 0
                changeState(0x03000000)
            }
            // 1 means the event was handled; 0 passes it on to the parent state.
            return if (event == 7 && state == handledBy) 1 else 0
        }
    }

    @Test
    fun transitionsExitUpToTheCommonParentThenEnterDown() {
        val m = Machine()
        // From no state, each level is entered from the top down.
        m.changeState(0x01020300)
        assertEquals(listOf("01000000:$enter", "01020000:$enter", "01020300:$enter"), m.log)
        m.log.clear()
        // 0x01040000 shares only 0x01000000 with 0x01020300: two levels are exited deepest first,
        // then one entered.
        m.changeState(0x01040000)
        assertEquals(listOf("01020300:$exit", "01020000:$exit", "01040000:$enter"), m.log)

        // Events go to the deepest state first, then up until one takes them.
        m.log.clear()
        m.handledBy = 0x01000000
        // 0x01040000 returns 0, so the event goes up to 0x01000000, which returns 1.
        assertEquals(1, m.dispatchEvent(7))
        assertEquals(listOf("01040000:7", "01000000:7"), m.log)
        m.handledBy = 0
        // With no state taking it, dispatchEvent returns 0.
        assertEquals(0, m.dispatchEvent(7))

        // A change asked for while entering runs once that transition has finished.
        m.log.clear()
        m.redirect = 0x02000000
        m.changeState(0x02000000)
        assertEquals(0x03000000, m.state)
        // With no common parent both old levels are exited; the redirect asked for on entering
        // 0x02000000 then exits it and enters 0x03000000.
        assertEquals(listOf("01040000:$exit", "01000000:$exit", "02000000:$enter", "02000000:$exit", "03000000:$enter"), m.log)
        // 0x01020000 uses two levels, so the mask keeps the top two bytes.
        assertEquals(0xFFFF0000.toInt(), StateMachine.getLevelMask(0x01020000))
    }

    @Test
    fun aSentEventMessageReachesTheStateAsThatEvent() {
        val m = Machine()
        m.changeState(0x01000000)
        m.log.clear()
        // The event is posted to the main looper, so nothing is logged until it is idled.
        assertTrue(m.sendEventMessage(7, 0, null))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("01000000:7"), m.log)
    }
}
