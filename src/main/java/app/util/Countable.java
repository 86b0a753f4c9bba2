package app.util;

/**
 * Takes bytes from the front of a reader's buffer: returns how many it used, 0 to wait for more,
 * or a negative value to stop.
 */
public interface Countable {
	int count();
}
