/*
 * Wraps an int value that can be parsed from decimal, 0x-prefixed hexadecimal or 0b-prefixed
 * binary text, and formats ints and bytes as zero-padded hexadecimal. Equality compares the value
 * with an Integer, another HexInt, or text matching its decimal form, and hashCode is the value
 * itself.
 */
package app.util;

import android.text.TextUtils;

/**
 * Abstraction of a hex int property.
 */
public final class HexInt {

	public HexInt(int value) {
		this.value = value;
	}

	public HexInt(long value) {
		// Keeps only the low 32 bits, so parsed hex such as 0xFFFFFFFF becomes -1.
		this.value = (int) value;
	}

	public static HexInt parse(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Integer) {
			return new HexInt(((Integer) obj).intValue());
		}
		if (obj instanceof HexInt) {
			return new HexInt(((HexInt) obj).value);
		}
		String text = null;
		if (obj instanceof StringUtils) {
			obj = ((StringUtils) obj).text;
		}
		if (obj instanceof String) {
			text = ((String) obj).trim();
			if (!TextUtils.isEmpty(text)) {
				try {
					// A prefix needs at least one digit after it; "0x" alone falls through to
					// decimal parsing, which throws and yields null.
					if (text.length() > 2) {
						String header = text.substring(0, 2);
						if (header.compareToIgnoreCase("0x") == 0) {
							// Parsing as a long accepts full 32-bit hex such as "0xFFFFFFFF",
							// which Integer.parseInt with radix 16 would reject.
							return new HexInt(Long.parseLong(text.substring(2), 16));
						} else if (header.compareToIgnoreCase("0b") == 0) {
							return new HexInt(Long.parseLong(text.substring(2), 2));
						}
					}
					return new HexInt(Integer.parseInt(text));
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}

	public static int bytesToShort(byte low, byte high) {
		// Combines two bytes, low byte first, into 0..65535; low 0x34 and high 0x12 give 0x1234.
		// The masks stop sign extension of negative bytes.
		return (low & 0xFF) | ((high & 0xFF) << 8);
	}

	public static byte highByte(int value) {
		return (byte) (value >>> 8);
	}

	public static String byteToHex(byte value) {
		return byteToHex(value, false, HexUtils.HexSeparator.None);
	}

	public static String byteToHex(byte value, boolean withSeperator) {
		return byteToHex(value, true, HexUtils.HexSeparator.None);
	}

	public static String byteToHex(byte value, boolean isUpperCase, HexUtils.HexSeparator seperator) {
		return intToHex(((int) value & 0xFF), isUpperCase, seperator);
	}

	public static String intToHex(int value) {
		return intToHex(value, false, HexUtils.HexSeparator.None);
	}

	public static String intToHex(int value, boolean isUpperCase, HexUtils.HexSeparator seperator) {
		String separator = "";
		switch (seperator) {
		case Space:
			separator += " ";
			break;
		case WithOx:
			separator += "0x";
			break;
		default:
			break;
		}
		// The width grows with magnitude: 0..255 gives two digits, 256..65535 four, and anything
		// else, negatives included, eight, so -1 gives "ffffffff". The separator is only a prefix
		// and is never placed between digits.
		if (value < 65536 && value >= 0) {
			if (value >= 256) {
				return String.format(separator + "%04" + (isUpperCase ? "X" : "x"), value);
			}
			return String.format(separator + "%02" + (isUpperCase ? "X" : "x"), value);
		}
		return String.format(separator + "%08" + (isUpperCase ? "X" : "x"), value);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj instanceof Integer) {
			return value == (Integer) obj;
		}
		if (obj instanceof HexInt) {
			return value == ((HexInt) obj).value;
		}
		if (obj instanceof StringUtils) {
			return matchesString(((StringUtils) obj).text);
		}
		if (obj instanceof String) {
			return matchesString((String) obj);
		}
		return super.equals(obj);
	}

	public final boolean matchesString(String text) {
		if (TextUtils.isEmpty(text)) {
			return false;
		}
		// Only the decimal form matches, so "16" equals a HexInt of 16 but "0x10" does not.
		return toString().equals(text);
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}

	public int value;

	public HexInt() {
	}

}
