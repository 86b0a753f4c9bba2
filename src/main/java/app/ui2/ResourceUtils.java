/*
 * Looks up string resources through the application context, then formats or styles them. It
 * returns null instead of throwing when a resource is missing, is not a string, or fails to
 * format.
 */
package app.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;

import app.util.DzApplication;

public abstract class ResourceUtils {

    /**
     * One TypedValue is reused by every lookup, and getString fills it only while holding its
     * lock.
     */
    public static TypedValue typedValue = new TypedValue();

    public static String getString(int id) {
        if (id == Resources.ID_NULL) return null;

        synchronized (typedValue) {
            try {
                Context context = DzApplication.getContext();
                Resources res = context == null ? null : context.getResources();
                // With no context, res is null. The exception that follows is caught below and
                // becomes null.
                res.getValue(id, typedValue, true);
                // Any other resource type, such as an integer or a color, falls through to null.
                if (typedValue.type == TypedValue.TYPE_STRING) {
                    CharSequence text = typedValue.string;
                    return text == null ? null : text.toString();
                }
            }
            catch (Throwable ignore) {
                return null;
            }
        }

        return null;
    }

    public static String getFormattedString(int id, Object... args) {
        try {
            String text = getString(id);
            // A format mismatch, such as %d given a string, is caught and yields null.
            return text == null ? null : String.format(text, args);
        }
        catch (Throwable ignore) {
        }

        return null;
    }

    /** The text in the given text appearance; plain when there is no context. */
    public static CharSequence applyStyle(int styleId, String text) {
        Context context = DzApplication.getContext();
        if (context == null || text == null) {
            return text;
        }
        SpannableString styled = new SpannableString(text);
        // The span covers the whole text, from 0 to its length.
        styled.setSpan(new TextAppearanceSpan(context, styleId), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }
}
