/*
 * Encodes text as a one-dimensional barcode. The format picks an encoder, which builds the content
 * record and a row of bar/space flags, and encode copies those flags into a one-row BitMatrix. If
 * the chosen encoder throws, Code 128 is tried on the same text, and if that fails too the result
 * has a null matrix.
 */
package app.barcode;

import android.text.TextUtils;

import app.core.BarcodeType;
import com.google.zxing.common.BitMatrix;
import app.oned.CodabarEncoder;
import app.oned.Code128Encoder;
import app.oned.Code39Encoder;
import app.oned.Ean13Encoder;
import app.oned.Ean8Encoder;
import app.oned.ItfEncoder;
import app.oned.OneDimensionalEncoder;
import app.oned.UpcAEncoder;
import app.oned.UpcEncoders;
import app.core.BarcodeContent;

import java.util.Map;

public final class OneDimensionalWriter extends BarcodeWriter {

    public BarcodeType format;

    /**
     * A null format is read from the FORMAT hint, which must be a BarcodeType or the cast throws;
     * with neither, Code 128 is used.
     */
    public OneDimensionalWriter(BarcodeType format, Map<String, Object> hints) {
        super(hints);
        if (format == null && hints != null) {
            format = (BarcodeType) hints.get("FORMAT");
        }
        this.format = format != null ? format : BarcodeType.CODE_128;
    }

    @Override
    public final EncodeResult encode(String content, int minWidth, int minHeight) {
        // Each selectEncoder call makes a new encoder, so content creation and encoding use
        // separate instances of the same class.
        final BarcodeContent barcodeContent = selectEncoder().createContent(preprocess(content));

        String value = barcodeContent.text;
        boolean[] results;
        try {
            results = selectEncoder().encode(value);
        } catch (Throwable e) {
            // fall back to Code 128 when the selected encoder rejects the content
            try {
                results = new Code128Encoder().encode(value);
            } catch (Throwable e1) {
                e1.printStackTrace();
                results = null;
            }
        }

        // Null here means both the chosen encoder and Code 128 failed.
        if (results == null) {
            return new EncodeResult(barcodeContent, 0, 0, 0, 0, null);
        }

        try {
            int outputWidth = results.length;
            // Each flag becomes one module column in a single row, so 67 flags give a 67x1 matrix.
            BitMatrix matrix = new BitMatrix(outputWidth, 1);
            for (int index = 0, x = 0; index < outputWidth; index++, x++) {
                if (results[index]) {
                    matrix.setRegion(x, 0, 1, 1);
                }
            }

            return new EncodeResult(barcodeContent, 0, 0, outputWidth, 1, matrix);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new EncodeResult(barcodeContent, 0, 0, 0, 0, null);
    }

    @Override
    public final String preprocess(String content) {
        // Null becomes the empty string, so createContent never receives null.
        return TextUtils.isEmpty(content) ? "" : content;
    }

    /**
     * Builds a new encoder on each call; any type without its own case falls through to
     * Code128Encoder.
     */
    public final OneDimensionalEncoder selectEncoder() {
        switch (format) {
            case UPC_A:
                return new UpcAEncoder();
            case UPC_E:
                return new UpcEncoders.UpcEEncoder();
            case EAN_13:
                return new Ean13Encoder();
            case EAN_8:
                return new Ean8Encoder();
            case ITF:
                return new ItfEncoder();
            case ITF_14:
                return new ItfEncoder.Itf14Encoder();
            case CODE_39:
                return new Code39Encoder();
            case ECODE_39:
                return new Code39Encoder.ExtendedCode39Encoder();
            case CODE_93:
                return new Code39Encoder.Code93Encoder();
            case CODABAR:
                return new CodabarEncoder();
            case ISBN:
                return new Ean13Encoder.IsbnEncoder();
            case CHINA_POST:
                return new ItfEncoder.ChinaPostEncoder();
            case MATRIX_25:
                return new ItfEncoder.Matrix25Encoder();
            case INDUSTRIAL_25:
                return new ItfEncoder.Industrial25Encoder();
            case CODE_128:
            default:
                return new Code128Encoder();
        }
    }

}
