package com.zx.http;

/**
 * A call of the client. Its asynchronous form runs on the dispatcher's threads and, once done,
 * leaves the dispatcher's running calls so that the next ready ones are promoted.
 */
public final class RealCall {

    public static final class AsyncCall implements Runnable {
        public final Dispatcher dispatcher;
        public final Runnable work;

        public AsyncCall(Dispatcher dispatcher, Runnable work) {
            this.dispatcher = dispatcher;
            this.work = work;
        }

        @Override
        public void run() {
            try {
                work.run();
            } finally {
                dispatcher.finish(dispatcher.runningAsyncCalls, this, true);
            }
        }
    }
}
