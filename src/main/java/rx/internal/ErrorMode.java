/*
 * Enumerates the three error-handling modes callers choose between.
 */
package rx.internal;

public enum ErrorMode {
    IMMEDIATE,
    BOUNDARY,
    END;
}
