package app.util;

/**
 * Hex text and byte-range helpers.
 */
public final class HexUtils {

	public enum HexSeparator {
		None, Space, WithOx
	}

	public enum Prefix {
		None, WithOx
	}

	/** Copies src[beg, end) to dst at pos. */
	public static void copyRange(byte[] dst, int pos, byte[] src, int beg, int end) {
		System.arraycopy(src, beg, dst, pos, end - beg);
	}

	public static void copyBytes(byte[] dst, int pos, byte[] src) {
		copyRange(dst, pos, src, 0, src.length);
	}

	public static int bytesToShort(byte low, byte high) {
		return HexInt.bytesToShort(low, high);
	}

	public static String toHex(int value) {
		return HexInt.intToHex(value, true, HexSeparator.WithOx);
	}

	public static String toHexString(byte[] data, Prefix prefix) {
		return data == null ? "" : toHexString(data, 0, data.length, prefix);
	}

	public static String toHexString(byte[] data, int beg, int end) {
		return toHexString(data, beg, end, Prefix.None);
	}

	/** Bytes of data[beg, end) as upper-case pairs joined by spaces, each after "0x" if asked. */
	public static String toHexString(byte[] data, int beg, int end, Prefix prefix) {
		StringBuilder sb = new StringBuilder();
		for (int i = beg; data != null && i < end && i < data.length; i++) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(HexInt.byteToHex(data[i], true, prefix == Prefix.WithOx ? HexSeparator.WithOx : HexSeparator.None));
		}
		return sb.toString();
	}
}
