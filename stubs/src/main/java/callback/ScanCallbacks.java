/*
 * Stand-in for the camera-scanning library's callbacks (the registry does not serve the library).
 */
package callback;

import analysis.DecodeResult;

public interface ScanCallbacks {

    /** The answer of a decode of one image. */
    interface DecodeCallback<T> {
        void onSuccess(T result);

        void onFailure();
    }

    /** The answers of the live scan, one per analysed frame. */
    interface ScanResultCallback<T> {
        void onScanResult(DecodeResult<T> result);

        void onScanFailure();
    }
}
