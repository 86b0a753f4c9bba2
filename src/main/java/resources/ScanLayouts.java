package resources;

import com.xsyxsc.hotStore.android.R;

/** The scan screen's layout. */
public final class ScanLayouts {
    public static final int scanActivity = R.layout.xs_scan_activity;
}
