/*
 * Code 128 via ZXing's Code128Writer. createContent is not overridden, so the text reaches the
 * writer unchanged.
 */
package app.oned;

import com.google.zxing.oned.Code128Writer;

import app.core.BarcodeType;

public class Code128Encoder extends OneDimensionalEncoder {

    public Code128Encoder() {
        super(BarcodeType.CODE_128);
    }

    @Override
    public boolean[] encode(String content) {
        return new Code128Writer().encode(content);
    }
}
