package webinit;

import com.xsyxsc.hotStore.android.R;

/**
 * The view ids that the bindings look up.
 */
public final class ViewIds {
    public static final int xsi_include_toolbar = R.id.xsi_include_toolbar;
    public static final int xsi_layout_include_frame = R.id.xsi_layout_include_frame;
    public static final int xsi_layout_progress_bar = R.id.xsi_layout_progress_bar;
    public static final int xsi_binding_include_list = R.id.xsi_binding_include_list;
    public static final int xsi_editor_search = R.id.xsi_editor_search;
    public static final int xsi_editor_clear = R.id.xsi_editor_clear;
    public static final int xsi_editor_back = R.id.xsi_editor_back;
    public static final int xsi_editor_list = R.id.xsi_editor_list;
    public static final int xsi_editor_switch = R.id.xsi_editor_switch;
}
