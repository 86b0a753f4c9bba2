package app.util;

/**
 * A boolean read loosely from Boolean, a number or text ("true"/"false", "yes"/"no", "1"/"0").
 */
public final class LooseBoolean {

	public final boolean value;

	public LooseBoolean(boolean value) {
		this.value = value;
	}

	/** Null when the value cannot be read as a boolean. */
	public static LooseBoolean parse(Object obj) {
		if (obj instanceof Boolean) return new LooseBoolean((Boolean) obj);
		if (obj instanceof Number) return new LooseBoolean(((Number) obj).intValue() != 0);
		if (obj == null) return null;
		String s = obj.toString().trim().toLowerCase();
		if (s.equals("true") || s.equals("yes") || s.equals("on")) return new LooseBoolean(true);
		if (s.equals("false") || s.equals("no") || s.equals("off")) return new LooseBoolean(false);
		HexInt number = HexInt.parse(s);
		return number == null ? null : new LooseBoolean(number.value != 0);
	}

	public static boolean parseBoolean(String text, boolean def) {
		LooseBoolean b = parse(text);
		return b == null ? def : b.value;
	}
}
