/*
 * Holds typed references to a web screen's root linear layout, a content frame, a progress view
 * and a toolbar. inflate builds the layout unattached, adds it to the parent only when asked, and
 * passes it to bind. bind looks up the frame, the progress view and the toolbar in that order and
 * throws NullPointerException naming the first ID it cannot find.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.ixmeto.library.view.WebProgress;
import com.ixmeto.library.view.XsToolBar;

import com.xsyxsc.hotStore.android.R;

public final class WebBinding
{
    /**
     * The root view of the generated binding.
     */
    public final LinearLayout rootView;

    public final FrameLayout contentFrame;

    public final WebProgress progressBar;

    public final XsToolBar xsToolbar;

    public WebBinding(final LinearLayout linearRoot, final FrameLayout layoutFrame, final WebProgress layoutProgress, final XsToolBar layoutToolbar) {
        this.rootView = linearRoot;
        this.contentFrame = layoutFrame;
        this.progressBar = layoutProgress;
        this.xsToolbar = layoutToolbar;
    }
    
    public static WebBinding inflate(final LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }
    
    public static WebBinding inflate(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final boolean attachToParent) {
        // With attachToParent true the parent must be non-null, because the view is added to it
        // right after inflation.
        final View inflate = layoutInflater.inflate(R.layout.xsi_activity_web, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }
    
    public static WebBinding bind(final View view) {
        // If the frame is found but the progress view is missing, id is left at the progress
        // view's ID and the thrown message names it.
        int id = R.id.xsi_layout_include_frame;
        final FrameLayout frameLayout = (FrameLayout)ViewBindings.findChildViewById(view, id);
        if (frameLayout != null) {
            id = R.id.xsi_layout_progress_bar;
            final WebProgress layoutProgress = (WebProgress)ViewBindings.findChildViewById(view, id);
            if (layoutProgress != null) {
                id = R.id.xsi_include_toolbar;
                final XsToolBar layoutToolbar = (XsToolBar)ViewBindings.findChildViewById(view, id);
                if (layoutToolbar != null) {
                    // The root view must be a LinearLayout, or this cast throws
                    // ClassCastException.
                    return new WebBinding((LinearLayout)view, frameLayout, layoutProgress, layoutToolbar);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
    
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
