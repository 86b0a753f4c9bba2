/*
 * Drives Dispatcher's async queues directly. A call is added to readyAsyncCalls, promoteCalls
 * moves it to runningAsyncCalls and runs it on the dispatcher's thread, and finish removes it once
 * its body ends. Every queue access and promotion here holds the dispatcher's monitor.
 */
package com.zx.http

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class DispatcherTest {

    @Test
    fun readyCallRunsOnTheDispatchersThreadAndLeavesWhenDone() {
        val dispatcher = HttpClient.Builder().dispatcher
        val ran = CountDownLatch(1)
        var threadName = ""
        dispatcher.readyAsyncCalls.add(RealCall.AsyncCall(dispatcher) {
            threadName = Thread.currentThread().name
            ran.countDown()
        })
        synchronized(dispatcher) { dispatcher.promoteCalls() }

        assertTrue(ran.await(5, TimeUnit.SECONDS))
        // The first executor thread is named "ZXHttpClient dispatcher's thread0".
        assertEquals("ZXHttpClient dispatcher's thread0", threadName)
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5 s, because the call leaves the running queue only after its body has
        // counted down.
        while (synchronized(dispatcher) { dispatcher.runningAsyncCalls.isNotEmpty() } &&
            System.currentTimeMillis() < deadline) Thread.sleep(10)
        synchronized(dispatcher) {
            assertTrue(dispatcher.runningAsyncCalls.isEmpty())
            assertTrue(dispatcher.readyAsyncCalls.isEmpty())
        }
    }

    @Test
    fun aCallEnqueuedWhileAnotherRunsRunsAlongsideIt() {
        val dispatcher = Dispatcher()
        val secondRan = CountDownLatch(1)
        val bothRan = CountDownLatch(2)
        fun enqueue(work: () -> Unit) = synchronized(dispatcher) {
            dispatcher.readyAsyncCalls.add(RealCall.AsyncCall(dispatcher) { work(); bothRan.countDown() })
            dispatcher.promoteCalls()
        }
        // The first call runs until the second one has run too.
        enqueue { secondRan.await(5, TimeUnit.SECONDS) }
        enqueue { secondRan.countDown() }
        assertTrue(bothRan.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun finishingACallThatIsNotInFlightFails() {
        val dispatcher = Dispatcher()
        val call = RealCall.AsyncCall(dispatcher) {}
        // Finishing a call that is not in the running queue throws an AssertionError.
        assertThrows(AssertionError::class.java) {
            dispatcher.finish(dispatcher.runningAsyncCalls, call, false)
        }
    }
}
