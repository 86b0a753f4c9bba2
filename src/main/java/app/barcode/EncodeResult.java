package app.barcode;

import app.common.ImageData;
import app.util.HexUtils;

/**
 * Only the matrix is kept; the other constructor arguments are discarded.
 */
public final class EncodeResult {
    public final ImageData matrix;

    public EncodeResult(HexUtils tagInfo, int minWidth, int minHeight, int outputWidth, int outputHeight, ImageData matrix) {
        this.matrix = matrix;
    }
}
