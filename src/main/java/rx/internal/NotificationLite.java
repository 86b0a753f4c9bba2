/*
 * Encodes observer signals as plain objects so they can be buffered: a next value is stored as
 * itself, completion as COMPLETE, an error inside ErrorNotification and a subscription inside
 * DisposableNotification. accept decodes one stored object and calls the matching Observer method,
 * returning true for the terminal signals so a replay loop knows to stop.
 */
package rx.internal;

import java.io.Serializable;
import java.util.Objects;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

public enum NotificationLite {
    COMPLETE;

    public static Object complete() {
        return COMPLETE;
    }

    public static Object error(Throwable ex) {
        return new ErrorNotification(ex);
    }


    /**
     * Values are stored unwrapped; AppendOnlyLinkedArrayList.accept stops at a null slot, so a
     * null value would end replay there.
     */
    public static <T> Object next(T value) {
        return value;
    }

    /**
     * The markers are tested first, and anything that matches none of them is taken as an onNext
     * value.
     */
    public static <T> boolean accept(Object o, Observer<? super T> observer) {
        if (o == COMPLETE) {
            observer.onComplete();
            return true;
        } else
        if (o instanceof ErrorNotification) {
            observer.onError(((ErrorNotification)o).e);
            return true;
        }

        if (o instanceof DisposableNotification) {
            observer.onSubscribe(((DisposableNotification)o).upstream);
            return false;
        }
        @SuppressWarnings("unchecked")
        T value = (T)o;
        observer.onNext(value);
        return false;
    }

    @Override
    public String toString() {
        return "NotificationLite.Complete";
    }

    /**
     * Represents a serializable error notification.
     */
    public static final class ErrorNotification implements Serializable {

        public final Throwable e;

        public ErrorNotification(Throwable error) {
            this.e = error;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ErrorNotification) {
                ErrorNotification other = (ErrorNotification) o;
                return Objects.equals(e, other.e);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return e.hashCode();
        }

        @Override
        public String toString() {
            return "NotificationLite.Error[" + e + "]";
        }
    }

    /**
     * Represents a serializable disposable holder.
     */
    public static final class DisposableNotification implements Serializable {

        public Disposable upstream;

        @Override
        public String toString() {
            return "NotificationLite.Disposable[" + upstream + "]";
        }
    }
}
