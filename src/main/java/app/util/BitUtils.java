/*
 * Counts a byte's set bits; masking keeps negative bytes at most 8.
 */
package app.util;

public final class BitUtils {

	public static int countBits(byte value) {
		return Integer.bitCount(value & 0xFF);
	}
}
