/*
 * Wraps a frame layout screen whose root is the only view it exposes. bind checks the view for
 * null, casts it to FrameLayout and stores that same object in both fields, so no child lookup
 * happens and no missing-view error can occur.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Objects;

import com.xsyxsc.hotStore.android.R;

public final class FrameBinding {
    public final FrameLayout contentFrame;
    public final FrameLayout framePanel;
    
    public FrameBinding(final FrameLayout frameRoot, final FrameLayout framePanel) {
        this.contentFrame = frameRoot;
        this.framePanel = framePanel;
    }
    
    public static FrameBinding bind(final View rootView) {
        Objects.requireNonNull(rootView, "rootView");
        final FrameLayout framePanel = (FrameLayout)rootView;
        return new FrameBinding(framePanel, framePanel);
    }
    
    public static FrameBinding inflate(final LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }
    
    public static FrameBinding inflate(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final boolean attachToParent) {
        // The parent must be non-null when attachToParent is true, since the inflated view is then
        // added to it.
        final View inflate = layoutInflater.inflate(R.layout.xsi_activity_frame, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }
    
    public FrameLayout getRoot() {
        return this.contentFrame;
    }
}
