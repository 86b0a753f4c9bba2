/*
 * EAN-8 via ZXing's EAN8Writer. createContent adds the GS1 check digit only to exactly seven
 * digits, so 1234567 (weighted sum 60) becomes 12345670, and any other text passes through
 * unchanged.
 */
package app.oned;

import com.google.zxing.oned.EAN8Writer;

import app.core.BarcodeType;
import app.core.BarcodeContent;

/** EAN-8: seven digits get their check digit. */
public class Ean8Encoder extends OneDimensionalEncoder {

    public Ean8Encoder() {
        super(BarcodeType.EAN_8);
    }

    @Override
    public BarcodeContent createContent(String content) {
        return new BarcodeContent(type, withCheckDigit(content, 7));
    }

    @Override
    public boolean[] encode(String content) {
        return new EAN8Writer().encode(content);
    }
}
