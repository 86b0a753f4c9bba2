package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmeto.library.view.XsToolBar;

import webinit.BitmapLoaderThread;
import webinit.ViewIds;

public final class EditorBinding
{
    /**
     * The root view of the generated binding.
     */
    public final LinearLayoutCompat rootView;

    public final AppCompatEditText xsi_editor_search;

    public final AppCompatImageView xsi_editor_clear;

    public final AppCompatImageView xsi_editor_back;

    public final RecyclerView xsi_editor_list;

    public final SwitchCompat xsi_editor_switch;

    public final XsToolBar xsi_include_toolbar;

    public EditorBinding(LinearLayoutCompat root, AppCompatEditText editText, AppCompatImageView clearButton, AppCompatImageView backButton, RecyclerView list, SwitchCompat editorSwitch, XsToolBar toolbar)
    {
        this.rootView = root;
        this.xsi_editor_search = editText;
        this.xsi_editor_clear = clearButton;
        this.xsi_editor_back = backButton;
        this.xsi_editor_list = list;
        this.xsi_editor_switch = editorSwitch;
        this.xsi_include_toolbar = toolbar;
    }

    public LinearLayoutCompat getRoot()
    {
        return this.rootView;
    }

    public static EditorBinding inflate(LayoutInflater inflater)
    {
        return inflate(inflater, null, false);
    }

    public static EditorBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
    {
        View root = inflater.inflate(BitmapLoaderThread.editorLayout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static EditorBinding bind(View rootView)
    {
        int id = ViewIds.xsi_editor_search;
        AppCompatEditText editSearch = (AppCompatEditText) l2.a_2.a(rootView, id);
        if (editSearch != null) {
            id = ViewIds.xsi_editor_clear;
            AppCompatImageView clearButton = (AppCompatImageView) l2.a_2.a(rootView, id);
            if (clearButton != null) {
                id = ViewIds.xsi_editor_back;
                AppCompatImageView backButton = (AppCompatImageView) l2.a_2.a(rootView, id);
                if (backButton != null) {
                    id = ViewIds.xsi_editor_list;
                    RecyclerView list = (RecyclerView) l2.a_2.a(rootView, id);
                    if (list != null) {
                        id = ViewIds.xsi_editor_switch;
                        SwitchCompat editorSwitch = (SwitchCompat) l2.a_2.a(rootView, id);
                        if (editorSwitch != null) {
                            id = ViewIds.xsi_include_toolbar;
                            XsToolBar toolbar = (XsToolBar) l2.a_2.a(rootView, id);
                            if (toolbar != null) {
                                return new EditorBinding((LinearLayoutCompat) rootView, editSearch, clearButton, backButton, list, editorSwitch, toolbar);
                            }
                        }
                    }
                }
            }
        }

        String errorMessage = "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id));
        throw new NullPointerException(errorMessage);
    }
}
