package app.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Null-safe string helpers; an instance wraps a text value.
 */
public final class StringUtils {

	public final String text;

	public StringUtils(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	public static boolean equalsNullSafe(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCaseNullSafe(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** Nulls sort first. */
	public static int compareIgnoreCaseNullSafe(String a, String b) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		return a.compareToIgnoreCase(b);
	}

	public static String toUpperCaseSafe(String s) {
		return s == null ? null : s.toUpperCase(Locale.ROOT);
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static StringBuilder newBuilder(String s) {
		return new StringBuilder(nullToEmpty(s));
	}

	public static int indexOfAny(String s, String chars) {
		for (int i = 0; s != null && i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) >= 0) return i;
		}
		return -1;
	}

	/** s[beg, end), cut to the string's length; null for null. */
	public static String extractSegment(String s, int beg, int end) {
		if (s == null) return null;
		end = Math.min(end, s.length());
		return beg >= end ? "" : s.substring(beg, end);
	}

	/** Splits on ';', ',' and line breaks. */
	public static String[] splitDelimiters(String s) {
		return s == null ? null : s.split("[;,\\r\\n]");
	}

	public static String[] splitBySemicolon(String s, char delimiter) {
		return s == null ? null : s.split(java.util.regex.Pattern.quote(String.valueOf(delimiter)));
	}

	/** UTF-8 text of data[beg, end) up to the first NUL; null for no data or a bad range. */
	public static String readCString(byte[] data, int beg, int end) {
		if (data == null || beg < 0 || end > data.length || beg > end) return null;
		int stop = beg;
		while (stop < end && data[stop] != 0) stop++;
		return new String(data, beg, stop - beg, StandardCharsets.UTF_8);
	}

	/** Reads a NUL-ended string at pos and moves pos past it; defVal when nothing is left. */
	public static String readCStringAt(byte[] data, HexInt pos, int end, String defVal) {
		if (data == null || pos.value >= end) return defVal;
		String s = readCString(data, pos.value, end);
		pos.value = Math.min(end, pos.value + s.getBytes(StandardCharsets.UTF_8).length + 1);
		return s;
	}
}
