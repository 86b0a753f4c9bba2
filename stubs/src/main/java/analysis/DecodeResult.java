/*
 * Stand-in for the camera-scanning library's analysis result (the registry does not serve the
 * library): the frame and what was decoded from it.
 */
package analysis;

import android.graphics.Bitmap;

public class DecodeResult<T> {
    private final Bitmap bitmap;
    private final T result;

    public DecodeResult(Bitmap bitmap, T result) {
        this.bitmap = bitmap;
        this.result = result;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public T getResult() {
        return result;
    }
}
