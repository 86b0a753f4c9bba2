package resources;

import com.xsyxsc.hotStore.android.R;

/** The views of the scan screen's layout that XsScanActivity looks up. */
public final class ScanViewIds {
    public static final int cancelButton = R.id.scan_cancel;
    public static final int flashButton = R.id.scan_flash;
    public static final int pickImageButton = R.id.scan_album;
    public static final int resultLayout = R.id.scan_result_layout;
    public static final int resultImage = R.id.scan_result_image;
    public static final int tipText = R.id.scan_tip;
}
