/*
 * Codabar, with modules from ZXing's CodaBarWriter. createContent is not overridden, so the text
 * is encoded as given.
 */
package app.oned;

import com.google.zxing.oned.CodaBarWriter;

import app.core.BarcodeType;

public class CodabarEncoder extends OneDimensionalEncoder {

    public CodabarEncoder() {
        super(BarcodeType.CODABAR);
    }

    @Override
    public boolean[] encode(String content) {
        return new CodaBarWriter().encode(content);
    }
}
