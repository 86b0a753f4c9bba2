package app.oned;

import com.google.zxing.oned.EAN13Writer;

import app.core.BarcodeType;
import app.core.BarcodeContent;

/** EAN-13: twelve digits get their check digit. */
public class Ean13Encoder extends OneDimensionalEncoder {

    public Ean13Encoder() {
        this(BarcodeType.EAN_13);
    }

    public Ean13Encoder(BarcodeType type) {
        super(type);
    }

    @Override
    public BarcodeContent createContent(String content) {
        return new BarcodeContent(type, withCheckDigit(content, 12));
    }

    @Override
    public boolean[] encode(String content) {
        return new EAN13Writer().encode(content);
    }

    /** ISBN as the EAN-13 of the Bookland prefix 978: dashes and spaces are dropped, and an ISBN-10 loses its own check character. */
    public static class IsbnEncoder extends Ean13Encoder {
        public IsbnEncoder() {
            super(BarcodeType.ISBN);
        }

        @Override
        public BarcodeContent createContent(String content) {
            String isbn = content.replaceAll("[- ]", "");
            if (isbn.length() == 10) {
                isbn = "978" + isbn.substring(0, 9);
            }
            return super.createContent(isbn);
        }
    }
}
