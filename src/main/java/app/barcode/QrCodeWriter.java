/*
 * Encodes text as a QR code with ZXing's Encoder, then scales the module grid into a BitMatrix.
 * The constructor fixes the error-correction level and the compact flag from hints. buildHints
 * adds both, plus an optional version, to the base class's margin and charset hints, and encode
 * reads MARGIN again to place the quiet zone. Exceptions thrown during encode are printed and
 * yield a result with a null matrix.
 */
package app.barcode;

import android.text.TextUtils;

import com.google.zxing.common.BitMatrix;
import app.core.BarcodeType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.QRCode;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import app.core.BarcodeContent;
import app.util.LooseBoolean;

import java.util.Map;

public final class QrCodeWriter extends BarcodeWriter {

    /**
     * Used both as the Encoder.encode argument and as the ERROR_CORRECTION hint; defaults to L.
     */
    public ErrorCorrectionLevel errorCorrectionLevel;
    /**
     * Sent as the QR_COMPACT hint.
     */
    public boolean encodingSegment;

    public QrCodeWriter(Map<String, Object> hints) {
        this(null, hints);
    }

    /**
     * An ERROR_CORRECTION hint that is a level or an Integer overrides the level argument.
     */
    public QrCodeWriter(ErrorCorrectionLevel level, Map<String, Object> hints) {
        super(hints);
        ErrorCorrectionLevel chosenLevel = level;

        if (hints != null) {
            Object obj = hints.get("ERROR_CORRECTION");
            if (obj instanceof ErrorCorrectionLevel) {
                chosenLevel = (ErrorCorrectionLevel) obj;
            } else if (obj instanceof Integer) {
                // An Integer is used as an ordinal into ErrorCorrectionLevel.values(); an out-of-range
                // value throws from the constructor.
                chosenLevel = ErrorCorrectionLevel.values()[(Integer) obj];
            }
        }

        this.errorCorrectionLevel = chosenLevel != null ? chosenLevel : ErrorCorrectionLevel.L;

        // When LooseBoolean.parse returns null, and when there is no hint map, compaction stays
        // off.
        LooseBoolean looseBoolean = hints == null ? null : LooseBoolean.parse(hints.get("ENCODING_SEGMENT"));
        if (looseBoolean == null) {
            encodingSegment = false;
        } else {
            encodingSegment = looseBoolean.value;
        }
    }

    @Override
    public final EncodeResult encode(String content, int minWidth, int minHeight) {
        final BarcodeContent barcodeContent = new BarcodeContent(BarcodeType.QR_CODE, preprocess(content));

        String value = barcodeContent.text;
        try {
            // value is already preprocessed, so the charset is chosen from the same text that gets
            // encoded.
            QRCode qrCode = Encoder.encode(value, errorCorrectionLevel, buildHints(value));
            if(qrCode == null) {
                return new EncodeResult(barcodeContent, 0, 0, 0, 0, null);
            }
            // A MARGIN hint that is not an Integer throws ClassCastException here, and the catch
            // below turns that into the empty result.
            Integer marginInt = (Integer) hints.get("MARGIN");
            int quietZone = marginInt == null ? DEF_MARGIN : marginInt;
            ByteMatrix bitMatrix = qrCode.getMatrix();
            int inputWidth = bitMatrix.getWidth();
            int inputHeight = bitMatrix.getHeight();

            // The quiet zone is added on both sides, so 21 modules with a margin of 2 give 25.
            int qrWidth = inputWidth + (quietZone << 1);
            int qrHeight = inputHeight + (quietZone << 1);

            // scale factor per module, at least 1
            int multiple = Math.max(1, Math.min(minWidth / qrWidth, minHeight / qrHeight));

            // With no size asked for (0, 0), multiple is 1 and each module maps to
            // one pixel.
            int leftPadding = quietZone * multiple;
            int topPadding = quietZone * multiple;

            // For 25 modules and a 100x100 request, multiple = min(100/25, 100/25) = 4, so the
            // matrix is 100x100 and the code starts 8 pixels in. A request smaller than 25 still
            // gets multiple 1.
            BitMatrix matrix = new BitMatrix(qrWidth * multiple, qrHeight * multiple);
            // Only dark modules are written, each as a multiple-by-multiple square; the quiet-zone
            // border stays unset.
            for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
                for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
                    if (bitMatrix.get(inputX, inputY) == 1) {
                        matrix.setRegion(outputX, outputY, multiple, multiple);
                    }
                }
            }

            return new EncodeResult(barcodeContent, 0, 0, qrWidth, qrHeight, matrix);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new EncodeResult(barcodeContent, 0, 0, 0, 0, null);
    }

    @Override
    public final String preprocess(String content) {
        // Empty or null content becomes one space, so the QR encoder always gets at least one
        // character.
        return TextUtils.isEmpty(content) ? " " : content;
    }

    @Override
    public final Map<EncodeHintType, Object> buildHints(String content) {
        Map<EncodeHintType, Object> hints = super.buildHints(content);
        // The map is keyed by EncodeHintType, so removing the String "MARGIN" leaves the MARGIN entry
        // in place.
        hints.remove("MARGIN");
        // An optional QRCODE_VERSION hint is forwarded as QR_VERSION without any type check.
        Object version = this.hints.get("QRCODE_VERSION");
        if (version != null) {
            hints.put(EncodeHintType.QR_VERSION, version);
        }
        // Set unconditionally from the fields; the base map only holds margin and charset, so
        // nothing there is overwritten.
        hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
        hints.put(EncodeHintType.QR_COMPACT, encodingSegment);
        return hints;
    }

}
