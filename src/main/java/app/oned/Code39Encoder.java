/*
 * Groups three encoders. Code 39 and its extended variant both use Code39Writer and differ only in
 * the BarcodeType they report, while Code 93 uses Code93Writer. None of them overrides
 * createContent, so each encodes its text as given.
 */
package app.oned;

import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;

import app.core.BarcodeType;

/** Code 39; its writer switches to full ASCII (extended) mode for text outside the basic set. */
public class Code39Encoder extends OneDimensionalEncoder {

    public Code39Encoder() {
        this(BarcodeType.CODE_39);
    }

    public Code39Encoder(BarcodeType type) {
        super(type);
    }

    @Override
    public boolean[] encode(String content) {
        return new Code39Writer().encode(content);
    }

    /**
     * Only the type changes; encode is inherited, so ECODE_39 yields the same modules as CODE_39
     * for the same text.
     */
    public static class ExtendedCode39Encoder extends Code39Encoder {
        public ExtendedCode39Encoder() {
            super(BarcodeType.ECODE_39);
        }
    }

    public static class Code93Encoder extends OneDimensionalEncoder {
        public Code93Encoder() {
            super(BarcodeType.CODE_93);
        }

        @Override
        public boolean[] encode(String content) {
            return new Code93Writer().encode(content);
        }
    }
}
