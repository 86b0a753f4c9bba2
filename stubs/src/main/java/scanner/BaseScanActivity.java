/*
 * Stand-in for the camera-scanning library's base scan screen (the registry does not serve the
 * library): shows the screen's layout and hands the camera's frames, through CameraScan, to the
 * screen's onScanResult.
 */
package scanner;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import barcode.BarcodeResult;
import callback.ScanCallbacks;

public abstract class BaseScanActivity extends AppCompatActivity implements ScanCallbacks.ScanResultCallback<List<BarcodeResult>> {
    private CameraScan cameraScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initViews();
        initToolbar();
    }

    public abstract int getLayoutId();

    public void initViews() {
    }

    public void initToolbar() {
    }

    public CameraScan getCameraScan() {
        if (cameraScan == null) {
            cameraScan = new CameraScan(this);
        }
        return cameraScan;
    }
}
