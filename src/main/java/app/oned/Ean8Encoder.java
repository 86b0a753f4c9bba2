package app.oned;

import com.google.zxing.oned.EAN8Writer;

import app.core.BarcodeType;
import app.util.HexUtils;

/** EAN-8: seven digits get their check digit. */
public class Ean8Encoder extends OneDimensionalEncoder {

    public Ean8Encoder() {
        super(BarcodeType.EAN_8);
    }

    @Override
    public HexUtils createContent(String content) {
        return new HexUtils(type, withCheckDigit(content, 7));
    }

    @Override
    public boolean[] encode(String content) {
        return new EAN8Writer().encode(content);
    }
}
