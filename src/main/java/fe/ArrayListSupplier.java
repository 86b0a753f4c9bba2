package fe;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Supplier;

/**
 * A stateless singleton that returns a new empty ArrayList from both get and apply, ignoring
 * apply's input. asSupplier() hands it out with the element type cast away.
 */
public enum ArrayListSupplier implements Supplier<java.util.List<Object>>, Function<Object, java.util.List<Object>> {
    INSTANCE;

    @SuppressWarnings("unchecked")
    public static <T> Supplier<java.util.List<T>> asSupplier() {
        return (Supplier)INSTANCE;
    }

    @Override
    public java.util.List<Object> get() {
        return new ArrayList<Object>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public java.util.List<Object> apply(Object o) {
        return new ArrayList<Object>();
    }
}
