/*
 * Keeps a view's layout height equal to the bottom of the window's visible frame, so it shrinks
 * when the lower window is covered. A global layout listener recomputes that bottom on every pass
 * and requests layout only when it changes, stopping self-retriggering.
 */
package app.common;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class ViewHeightAdjuster {

    public View view;
    public int lastBottom;
    public ViewGroup.LayoutParams layoutParams;

    public ViewHeightAdjuster(View root) {
        if (root == null)
            return;
        view = root;
        root.getViewTreeObserver()
                .addOnGlobalLayoutListener(this::onLayoutChanged);
        layoutParams = view.getLayoutParams();
    }

    public final int visibleBottom() {
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        return rect.bottom;
    }

    public final void onLayoutChanged() {
        int bottom = visibleBottom();
        if (bottom != lastBottom) {
            layoutParams.height = bottom;
            view.requestLayout();
            lastBottom = bottom;
        }
    }

    public static void attach(View root) {
        new ViewHeightAdjuster(root);
    }

}
