/*
 * Creates dispatcher threads named with a fixed prefix plus a counter that starts at 0 and rises
 * by one per thread, atomically so concurrent creation never repeats a number.
 */
package com.zx.http;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DispatcherThreadFactory implements ThreadFactory {

    public AtomicInteger threadCount = new AtomicInteger(0);

    public DispatcherThreadFactory(Dispatcher dispatcher) {
    }

    @Override public Thread newThread(Runnable r) {
        Thread result = new Thread(r);
        result.setName(StringUtils.newBuilder("ZXHttpClient dispatcher's thread").append(threadCount.getAndIncrement()).toString());
        return result;
    }
}
