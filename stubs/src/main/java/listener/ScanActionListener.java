/*
 * Stand-in for the camera-scanning library's scan listener (the registry does not serve the
 * library): hands the live scan's answers to the scan screen.
 */
package listener;

import java.util.List;

import analysis.DecodeResult;
import barcode.BarcodeResult;
import callback.ScanCallbacks;

public class ScanActionListener implements ScanCallbacks.ScanResultCallback<List<BarcodeResult>> {
    private final ScanCallbacks.ScanResultCallback<List<BarcodeResult>> screen;

    public ScanActionListener(ScanCallbacks.ScanResultCallback<List<BarcodeResult>> screen) {
        this.screen = screen;
    }

    @Override
    public void onScanResult(DecodeResult<List<BarcodeResult>> result) {
        screen.onScanResult(result);
    }

    @Override
    public void onScanFailure() {
        screen.onScanFailure();
    }
}
