package rx.internal;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.core.Observer;

/**
 * Errors from several sources are combined into one CompositeException. Once terminated, the
 * holder rejects further errors.
 */
public final class AtomicThrowable extends AtomicReference<Throwable> {
    // Takes the collected error and marks this holder as terminated.
    public Throwable terminate() {
        return ExceptionHelper.terminate(this);
    }

    // Adds an error unless already terminated.
    public boolean tryAddThrowable(Throwable ex) {
        return ExceptionHelper.addThrowable(this, ex);
    }

    // Adds an error or reports it to the global handler when already terminated.
    public boolean tryAddThrowableOrReport(Throwable ex) {
        if (tryAddThrowable(ex)) {
            return true;
        }
        RxJavaPlugins.onError(ex);
        return false;
    }

    // Terminates and reports any pending error to the global handler.
    public void tryTerminateAndReport() {
        Throwable ex = terminate();
        if (ex != null && ex !=  ExceptionHelper.TERMINATED) {
            RxJavaPlugins.onError(ex);
        }
    }

    /**
     * If no error was collected the consumer completes, otherwise it gets the error. After an
     * earlier termination nothing is sent, so at most one terminal signal comes from here.
     */
    public void tryTerminateConsumer(Observer<?> consumer) {
        Throwable ex = terminate();
        if (ex == null) {
            consumer.onComplete();
        } else
        if (ex !=  ExceptionHelper.TERMINATED) {
            consumer.onError(ex);
        }
    }
}
