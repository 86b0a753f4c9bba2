package app.oned;

import com.google.zxing.oned.ITFWriter;

import app.core.BarcodeType;
import app.core.BarcodeContent;

/** Interleaved 2 of 5: an odd count of digits gets a leading 0. */
public class ItfEncoder extends OneDimensionalEncoder {

    public ItfEncoder() {
        this(BarcodeType.ITF);
    }

    public ItfEncoder(BarcodeType type) {
        super(type);
    }

    @Override
    public BarcodeContent createContent(String content) {
        return new BarcodeContent(type, content.length() % 2 == 1 ? "0" + content : content);
    }

    @Override
    public boolean[] encode(String content) {
        return new ITFWriter().encode(content);
    }

    /** ITF-14: thirteen digits get their GS1 check digit. */
    public static class Itf14Encoder extends ItfEncoder {
        public Itf14Encoder() {
            super(BarcodeType.ITF_14);
        }

        @Override
        public BarcodeContent createContent(String content) {
            return new BarcodeContent(type, withCheckDigit(content, 13));
        }
    }

    /** Widths of digits 0-9 in Matrix 2 of 5: three bars and three spaces each. */
    public static final String[] MATRIX_DIGITS = {"113311", "311131", "131131", "331111", "113131", "313111", "133111", "111331", "311311", "131311"};

    /** Widths of digits 0-9 in Industrial 2 of 5: five bars, narrow spaces. */
    public static final String[] INDUSTRIAL_DIGITS = {"1111313111", "3111111131", "1131111131", "3131111111", "1111311131", "3111311111", "1131311111", "1111113131", "3111113111", "1131113111"};

    /** Non-interleaved 2 of 5: start widths, each digit's widths, stop widths. */
    public static boolean[] encodeTwoOfFive(String content, String start, String[] digits, String stop) {
        if (content.isEmpty() || !content.matches("[0-9]+")) {
            throw new IllegalArgumentException("Only digits can be encoded: " + content);
        }
        StringBuilder widths = new StringBuilder(start);
        for (int i = 0; i < content.length(); i++) {
            widths.append(digits[content.charAt(i) - '0']);
        }
        return fromWidths(widths.append(stop).toString());
    }

    public static class Matrix25Encoder extends OneDimensionalEncoder {
        public Matrix25Encoder() {
            super(BarcodeType.MATRIX_25);
        }

        @Override
        public boolean[] encode(String content) {
            return encodeTwoOfFive(content, "411111", MATRIX_DIGITS, "41111");
        }
    }

    public static class Industrial25Encoder extends OneDimensionalEncoder {
        public Industrial25Encoder() {
            super(BarcodeType.INDUSTRIAL_25);
        }

        @Override
        public boolean[] encode(String content) {
            return encodeTwoOfFive(content, "313111", INDUSTRIAL_DIGITS, "31113");
        }
    }

    /** China Post 2 of 5: the Matrix 2 of 5 digits between a short start and stop. */
    public static class ChinaPostEncoder extends OneDimensionalEncoder {
        public ChinaPostEncoder() {
            super(BarcodeType.CHINA_POST);
        }

        @Override
        public boolean[] encode(String content) {
            return encodeTwoOfFive(content, "1111", MATRIX_DIGITS, "311");
        }
    }
}
