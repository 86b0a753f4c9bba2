package app.oned;

import app.core.BarcodeType;
import app.core.BarcodeContent;

/**
 * Turns a barcode's text into its modules, one boolean per module (true for a bar).
 */
public abstract class OneDimensionalEncoder {

    public final BarcodeType type;

    public OneDimensionalEncoder(BarcodeType type) {
        this.type = type;
    }

    /** The content as this symbology encodes it. */
    public BarcodeContent createContent(String content) {
        return new BarcodeContent(type, content);
    }

    /** Throws IllegalArgumentException for content the symbology cannot hold. */
    public abstract boolean[] encode(String content);

    /** GS1 mod-10 check digit of a digit string: weights 3 and 1 from the right. */
    public static char checkDigit(String digits) {
        int sum = 0;
        for (int i = digits.length() - 1, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (digits.charAt(i) - '0') * weight;
        }
        return (char) ('0' + (10 - sum % 10) % 10);
    }

    /** Appends the check digit to an all-digit content of the given length. */
    public static String withCheckDigit(String content, int length) {
        return content.length() == length && content.matches("[0-9]+") ? content + checkDigit(content) : content;
    }

    /** Modules from alternating bar and space widths, e.g. "21" gives bar, bar, space. */
    public static boolean[] fromWidths(String widths) {
        int total = 0;
        for (int i = 0; i < widths.length(); i++) total += widths.charAt(i) - '0';
        boolean[] modules = new boolean[total];
        for (int i = 0, pos = 0; i < widths.length(); i++) {
            int w = widths.charAt(i) - '0';
            for (int j = 0; j < w; j++) modules[pos++] = (i & 1) == 0;
        }
        return modules;
    }
}
