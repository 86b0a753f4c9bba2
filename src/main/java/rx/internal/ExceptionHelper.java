/*
 * Static helpers around a shared Throwable slot: errors are accumulated by compare-and-set until
 * the slot is swapped to the TERMINATED sentinel, after which further errors are refused. It also
 * builds null-value messages and converts checked throwables to unchecked ones.
 */
package rx.internal;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.exceptions.CompositeException;

public final class ExceptionHelper {
    public static final Throwable TERMINATED =new Termination();

    public static boolean addThrowable(AtomicReference<Throwable> field, Throwable exception) {
        Throwable current;
        Throwable update;
        // Retries until the compare-and-set wins; error A then B leaves CompositeException(A, B),
        // and a third error C nests that composite with C.
        for (;;) {
            current = field.get();
            if (current == TERMINATED) {
                return false;
            }

            if (current == null) {
                update = exception;
            } else {
                update = new CompositeException(current, exception);
            }

            if (field.compareAndSet(current, update)) {
                return true;
            }
        }
    }

    public static NullPointerException createNullPointerException(String message) {
        return new NullPointerException(nullWarning(message));
    }

    public static <T> T nullCheck(T o, String message) {
        if (o == null) {
            throw createNullPointerException(message);
        }
        return o;
    }

    public static String nullWarning(String message) {
        return message + " Null values are generally not allowed in 3.x operators and sources.";
    }

    /**
     * Returns what was stored before termination (null if nothing) or TERMINATED itself on a
     * repeat call; the plain get skips a write when already terminated.
     */
    public static Throwable terminate(AtomicReference<Throwable> field) {
        Throwable ex = field.get();
        if (ex != TERMINATED) {
            ex = field.getAndSet(TERMINATED);
        }
        return ex;
    }

    /**
     * An Error is thrown directly rather than returned; runtime exceptions pass through and
     * checked ones are wrapped.
     */
    public static RuntimeException wrapOrThrow(Throwable error) {
        if (error instanceof Error) {
            throw (Error)error;
        }

        if (error instanceof RuntimeException) {
            return (RuntimeException)error;
        }

        return new RuntimeException(error);
    }

    public static final class Termination extends Throwable {

        public Termination() {
            super("No further exceptions");
        }

        /**
         * Skipping the stack capture keeps the shared sentinel cheap, and it is only ever compared
         * by identity.
         */
        @Override
        public Throwable fillInStackTrace() {
            return this;
        }
    }
}
