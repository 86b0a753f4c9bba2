/*
 * Holds typed references to the editor screen's views: the root linear layout, a text field, two
 * image buttons, a list, a switch and a toolbar. inflate builds the layout and hands it to bind,
 * which looks up each child by ID in a fixed order. The binding is built only when all six are
 * found, and otherwise bind throws NullPointerException naming the first missing ID.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.ixmeto.library.view.XsToolBar;

import com.xsyxsc.hotStore.android.R;

public final class EditorBinding
{
    /**
     * The root view of the generated binding.
     */
    public final LinearLayoutCompat rootView;

    public final AppCompatEditText etLog;

    public final AppCompatImageView clearButton;

    public final AppCompatImageView backButton;

    public final RecyclerView recyclerView;

    public final SwitchCompat switchView;

    public final XsToolBar toolbar;

    public EditorBinding(LinearLayoutCompat root, AppCompatEditText editText, AppCompatImageView clearButton, AppCompatImageView backButton, RecyclerView list, SwitchCompat editorSwitch, XsToolBar toolbar)
    {
        this.rootView = root;
        this.etLog = editText;
        this.clearButton = clearButton;
        this.backButton = backButton;
        this.recyclerView = list;
        this.switchView = editorSwitch;
        this.toolbar = toolbar;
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
        // Inflating with attachToRoot false keeps the layout's own root as the result, and the
        // parent only supplies layout parameters before the optional addView below. The parent
        // must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.xsi_activity_editor, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static EditorBinding bind(View rootView)
    {
        // id is overwritten before each lookup, so when a lookup fails it still holds the ID that
        // was not found.
        int id = R.id.xsi_editor_search;
        AppCompatEditText editSearch = (AppCompatEditText) ViewBindings.findChildViewById(rootView, id);
        if (editSearch != null) {
            id = R.id.xsi_editor_clear;
            AppCompatImageView clearButton = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
            if (clearButton != null) {
                id = R.id.xsi_editor_back;
                AppCompatImageView backButton = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
                if (backButton != null) {
                    id = R.id.xsi_editor_list;
                    RecyclerView list = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                    if (list != null) {
                        id = R.id.xsi_editor_switch;
                        SwitchCompat editorSwitch = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
                        if (editorSwitch != null) {
                            id = R.id.xsi_include_toolbar;
                            XsToolBar toolbar = (XsToolBar) ViewBindings.findChildViewById(rootView, id);
                            if (toolbar != null) {
                                // rootView must itself be a LinearLayoutCompat, or this cast
                                // throws ClassCastException.
                                return new EditorBinding((LinearLayoutCompat) rootView, editSearch, clearButton, backButton, list, editorSwitch, toolbar);
                            }
                        }
                    }
                }
            }
        }

        // If the text field and clear button are found but the back button is not, id is still the
        // back button's ID and the message names that resource.
        String errorMessage = "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id));
        throw new NullPointerException(errorMessage);
    }
}
