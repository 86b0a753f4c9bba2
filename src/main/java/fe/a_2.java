package fe;

import rx.internal.NotificationLite;
import io.reactivex.rxjava3.core.Observer;

/**
 * An append-only buffer of linked arrays: each array holds a values and keeps the next array in
 * slot a. With a = 2, five adds use three arrays.
 */
public class a_2<T> {

    public final int a;

    public final Object[] b;

    public Object[] c;
    public int d;

    public a_2(int capacityHint) {
        this.a = capacityHint;
        this.b = new Object[capacityHint + 1];
        this.c = b;
    }

    public void add(T value) {
        int bs = a;
        int pi = d;
        // When the current array is full, a new one is linked from its last slot and writing
        // restarts at index 0.
        if (pi == bs) {
            Object[] next = new Object[bs + 1];
            c[bs] = next;
            c = next;
            pi = 0;
        }
        c[pi] = value;
        d = pi + 1;
    }

    // Delivers the stored notifications to the observer; returns true once a terminal one was delivered.
    public <U> boolean a(Observer<? super U> observer) {
        int bs = a;
        Object[] loopBuffer = b;
        Object v;

        while (true) {
            if (loopBuffer == null) {
                break;
            }


            for (int i = 0; i < bs; i++) {
                v = loopBuffer[i];
                // A null slot marks the end of written data, so null values cannot be stored.
                if (v == null) {
                    break;
                }

                if (NotificationLite.<U>accept(v, observer)) {
                    return true;
                }
            }

            loopBuffer = (Object[]) loopBuffer[bs];
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public void setFirst(T v) {
        b[0] = v;
    }
}
