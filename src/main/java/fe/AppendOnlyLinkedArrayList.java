package fe;

import rx.internal.NotificationLite;
import io.reactivex.rxjava3.core.Observer;

/**
 * An append-only buffer of linked arrays: each array holds capacity values and keeps the next array
 * in slot capacity. With capacity = 2, five adds use three arrays.
 */
public class AppendOnlyLinkedArrayList<T> {

    public final int capacity;

    public final Object[] head;

    public Object[] tail;
    public int offset;

    public AppendOnlyLinkedArrayList(int capacityHint) {
        this.capacity = capacityHint;
        this.head = new Object[capacityHint + 1];
        this.tail = head;
    }

    public void add(T value) {
        int bs = capacity;
        int pi = offset;
        // When the current array is full, a new one is linked from its last slot and writing
        // restarts at index 0.
        if (pi == bs) {
            Object[] next = new Object[bs + 1];
            tail[bs] = next;
            tail = next;
            pi = 0;
        }
        tail[pi] = value;
        offset = pi + 1;
    }

    // Delivers the stored notifications to the observer; returns true once a terminal one was delivered.
    public <U> boolean accept(Observer<? super U> observer) {
        int bs = capacity;
        Object[] loopBuffer = head;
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
        head[0] = v;
    }
}
