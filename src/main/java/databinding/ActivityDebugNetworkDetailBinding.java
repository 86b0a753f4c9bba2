/*
 * Holds typed references to the request-detail layout's root, toolbar and list. inflate builds the
 * layout and hands its root to bind, which looks up both children by id. If either is absent, bind
 * throws with that view's resource name.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.ixmeto.debug.R;
import com.ixmeto.library.view.XsToolBar;

/**
 * The request-detail screen's views: its toolbar and the list of the request's parts.
 */
public final class ActivityDebugNetworkDetailBinding {
    public final LinearLayoutCompat rootView;
    public final XsToolBar toolbar;
    public final RecyclerView recyclerView;

    private ActivityDebugNetworkDetailBinding(LinearLayoutCompat rootView, XsToolBar toolbar, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.recyclerView = recyclerView;
    }

    public LinearLayoutCompat getRoot() {
        return rootView;
    }

    public static ActivityDebugNetworkDetailBinding inflate(LayoutInflater inflater) {
        // With no parent, the layout gets no layout parameters from one and is not attached.
        return inflate(inflater, null, false);
    }

    public static ActivityDebugNetworkDetailBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching returns the layout's own root, which bind needs, while the
        // parent still supplies layout parameters.
        View root = inflater.inflate(R.layout.activity_debug_network_detail, parent, false);
        if (attachToParent) {
            // attachToParent with a null parent throws here.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityDebugNetworkDetailBinding bind(View rootView) {
        // id is reassigned before each lookup, so on failure it names the view that was not found.
        int id = R.id.xsi_include_toolbar;
        XsToolBar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar != null) {
            id = R.id.debug_network_detail_list;
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list != null) {
                // The cast throws if the given root is not a LinearLayoutCompat.
                return new ActivityDebugNetworkDetailBinding((LinearLayoutCompat) rootView, toolbar, list);
            }
        }
        // Example: if the toolbar is found and the list is not, id holds the list's id and the
        // message names that resource.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
