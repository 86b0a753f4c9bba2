/*
 * Holds typed references to a list screen's root linear layout, its RecyclerView and its toolbar.
 * inflate builds the layout without attaching it, adds it to the parent only when asked, and
 * passes it to bind. bind finds the list and then the toolbar by ID and throws
 * NullPointerException naming the first one missing.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.ixmeto.library.view.XsToolBar;

import com.xsyxsc.hotStore.android.R;

public final class ListBinding
{
    /**
     * The root view of the generated binding.
     */
    public final LinearLayoutCompat rootView;

    public final RecyclerView recyclerView;

    public final XsToolBar toolbar;

    public ListBinding(LinearLayoutCompat root, RecyclerView list, XsToolBar xsiIncludeToolBar)
    {
        this.rootView = root;
        this.recyclerView = list;
        this.toolbar = xsiIncludeToolBar;
    }

    public LinearLayoutCompat getRoot()
    {
        return this.rootView;
    }

    public static ListBinding inflate(LayoutInflater inflater)
    {
        return inflate(inflater, null, false);
    }

    public static ListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent)
    {
        View root = inflater.inflate(R.layout.xsi_activity_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static ListBinding bind(View rootView)
    {
        // id is reassigned before each lookup so the error message below names the view that was
        // not found. A missing list ends the search before the toolbar is checked.
        int id = R.id.xsi_binding_include_list;
        RecyclerView list = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
        if (list != null) {
            id = R.id.xsi_include_toolbar;
            XsToolBar xsiIncludeToolBar = (XsToolBar) ViewBindings.findChildViewById(rootView, id);
            if (xsiIncludeToolBar != null) {
                // The root must be a LinearLayoutCompat, or this cast throws ClassCastException.
                return new ListBinding((LinearLayoutCompat)rootView, list, xsiIncludeToolBar);
            }
        }

        String errorMessage = "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id));
        throw new NullPointerException(errorMessage);
    }
}
