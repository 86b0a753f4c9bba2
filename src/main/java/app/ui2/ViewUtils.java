/*
 * Finds the first view of a given class in a view tree. Each group's children are checked in index
 * order, and the search goes depth-first.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;

import app.util.DzLogger;

public abstract class ViewUtils {

    static {
        DzLogger.getLogger("DzView");
        new NoOpClickListener();
    }

    public static <V extends View> V findViewOfType(View view, Class<V> type) {
        if (view == null || type == null) {
            return null;
        }

        // The starting view counts as a match too, including any subclass of type.
        if (type.isAssignableFrom(view.getClass())) {
            return (V) view;
        }

        return searchViewOfType(view, type, true);
    }

    /**
     * Unlike findViewOfType, this never tests view itself. With recurse false, only direct
     * children are checked.
     */
    public static <V extends View> V searchViewOfType(View view, Class<V> type, boolean recurse) {
        if (view == null || type == null) {
            return null;
        }

        if (!(view instanceof ViewGroup)) {
            return null;
        }

        ViewGroup group = (ViewGroup) view;
        int count = group.getChildCount();
        for (int index = 0; index < count; index++) {
            View child = group.getChildAt(index);
            if (child != null) {
                // The search is pre-order, so a nested match wins over later siblings. For
                // children [FrameLayout holding a TextView, TextView], searching for TextView
                // returns the nested one.
                if (type.isAssignableFrom(child.getClass())) {
                    return (V) child;
                }
                else if (recurse) {
                    V v = searchViewOfType(child, type, recurse);
                    if (v != null) {
                        return v;
                    }
                }
            }
        }

        return null;
    }
}
