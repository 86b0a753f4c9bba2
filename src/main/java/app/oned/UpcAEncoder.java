package app.oned;

import com.google.zxing.oned.EAN13Writer;

import app.core.BarcodeType;
import app.core.BarcodeContent;

/** UPC-A is the EAN-13 with a leading 0: eleven digits get their check digit. */
public class UpcAEncoder extends OneDimensionalEncoder {

    public UpcAEncoder() {
        super(BarcodeType.UPC_A);
    }

    @Override
    public BarcodeContent createContent(String content) {
        return new BarcodeContent(type, withCheckDigit(content, 11));
    }

    @Override
    public boolean[] encode(String content) {
        return new EAN13Writer().encode("0" + content);
    }
}
