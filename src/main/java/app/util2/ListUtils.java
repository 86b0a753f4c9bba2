/*
 * Wraps an array in a fixed-size List that writes through to it.
 */
package app.util2;

import java.util.Arrays;
import java.util.List;

public class ListUtils {
    public static <T> List<T> toList(T[] array) {
        return Arrays.asList(array);
    }
}
