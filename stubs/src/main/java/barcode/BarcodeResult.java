/*
 * Stand-in for the camera-scanning library's barcode (the registry does not serve the library):
 * a decoded code's text and where it lies in the frame.
 */
package barcode;

import android.graphics.Rect;

public class BarcodeResult {
    private final String displayValue;
    private final Rect boundingBox;

    public BarcodeResult(String displayValue, Rect boundingBox) {
        this.displayValue = displayValue;
        this.boundingBox = boundingBox;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    /** In the frame's pixels; null when the decoder gave no position. */
    public Rect getBoundingBox() {
        return boundingBox;
    }
}
