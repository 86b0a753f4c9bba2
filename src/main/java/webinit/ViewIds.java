package webinit;

import com.xsyxsc.hotStore.android.R;

/**
 * The view ids that the bindings look up.
 */
public final class ViewIds {
    public static final int xsi_include_toolbar = R.id.xsi_include_toolbar;
    public static final int xsi_layout_include_frame = R.id.xsi_layout_include_frame;
    public static final int xsi_layout_progress_bar = R.id.xsi_layout_progress_bar;
}
