/*
 * Creates a StringBuilder whose contents begin with the given text.
 */
package com.zx.http;

public final class StringUtils {
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
