/*
 * Queues asynchronous calls and runs at most 64 of them at once on a lazily created thread pool.
 * Calls wait in readyAsyncCalls until promoteCalls moves them to runningAsyncCalls and hands them
 * to the executor. finish removes a completed call from its deque and can promote waiting calls
 * into the freed slot.
 */
package com.zx.http;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class Dispatcher {
    /**
     * Ready async calls in the order they'll be run.
     */
    public final Deque<RealCall.AsyncCall> readyAsyncCalls = new ArrayDeque<>();

    /**
     * Running asynchronous calls.
     */
    public final Deque<RealCall.AsyncCall> runningAsyncCalls = new ArrayDeque<>();
    public final Deque<RealCall> runningSyncCalls = new ArrayDeque<>();
    public ExecutorService executorService;

    public final void promoteCalls() {
        // With 64 calls running, waiting calls stay queued until finish frees a slot.
        if (runningAsyncCalls.size() >= 64) return; // Max capacity.
        if (readyAsyncCalls.isEmpty()) return; // No ready calls to promote.

        for (Iterator<RealCall.AsyncCall> i = readyAsyncCalls.iterator(); i.hasNext(); ) {
            RealCall.AsyncCall call = i.next();

            // Removing through the iterator keeps the loop valid while the deque shrinks.
            i.remove();
            runningAsyncCalls.add(call);
            ExecutorService executor;
            synchronized (this) {
                if (executorService == null) {
                    // A SynchronousQueue holds no tasks, so each execute goes to an idle thread or
                    // a new one; idle threads beyond one end after 60 seconds.
                    executorService = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                            new SynchronousQueue<>(), new DispatcherThreadFactory(this));
                }
                executor = executorService;
            }
            executor.execute(call);

            if (runningAsyncCalls.size() >= 64) return; // Reached max capacity.
        }
    }

    public final <T> void finish(Deque<T> calls, T call, boolean promoteCalls) {
        synchronized (this) {
            // Each call must be finished exactly once, against the deque it was added to;
            // otherwise this throws.
            if (!calls.remove(call)) throw new AssertionError("Call wasn't in-flight!");
            if (promoteCalls) promoteCalls();
        }
    }
}
