/*
 * Carries a writer's encoded BitMatrix, which the writers here set to null when encoding fails.
 */
package app.barcode;

import com.google.zxing.common.BitMatrix;
import app.core.BarcodeContent;

public final class EncodeResult {
    public final BitMatrix matrix;

    public EncodeResult(BarcodeContent content, int minWidth, int minHeight, int outputWidth, int outputHeight, BitMatrix matrix) {
        this.matrix = matrix;
    }
}
