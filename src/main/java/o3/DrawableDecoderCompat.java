/*
 * Loads a drawable by resource id from a context that may belong to another package. The AppCompat
 * path comes first, with any theme applied through a ContextThemeWrapper; the ResourcesCompat path
 * is the fallback, using the given theme or the other context's own. The shared volatile flag
 * switches the AppCompat path off for the rest of the process once its classes turn out to be
 * missing.
 */
package o3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

public final class DrawableDecoderCompat {
    public static Drawable getDrawable(Context context, int resId, Resources.Theme theme) {
        return getDrawable(context, context, resId, theme);
    }

    public static Drawable getDrawable(Context context, Context otherContext, int resId) {
        return getDrawable(context, otherContext, resId, null);
    }

    public static Drawable getDrawable(Context context, Context otherContext, int resId, Resources.Theme theme) {
        Drawable drawable;
        try {
            if (shouldCallAppCompatResources) {
                return loadDrawableV7(otherContext, resId, theme);
            }
        } catch (NoClassDefFoundError e) {
            shouldCallAppCompatResources = false;
        } catch (IllegalStateException e) {
            // For the app's own package the IllegalStateException is rethrown. For another
            // package's context, the drawable is loaded through ContextCompat with no theme.
            if (context.getPackageName().equals(otherContext.getPackageName())) {
                throw e;
            }
            drawable = androidx.core.content.ContextCompat.getDrawable(otherContext, resId);
            return drawable;
        } catch (Resources.NotFoundException e) {
            // falls back to loading from the resources below
        }
        // This point is reached when the flag is off, when AppCompat classes are missing, or on
        // NotFoundException. A null theme then takes the other context's own theme.
        if (theme == null) {
            theme = otherContext.getTheme();
        }
        return loadDrawableV4(otherContext, resId, theme);
    }

    public static Drawable loadDrawableV4(Context context, int resId, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), resId, theme);
    }

    public static Drawable loadDrawableV7(Context context, int resId, Resources.Theme theme) {
        if (theme != null) {
            context = new androidx.appcompat.view.ContextThemeWrapper(context, theme);
        }
        return androidx.appcompat.content.res.AppCompatResources.getDrawable(context, resId);
    }

    public static volatile boolean shouldCallAppCompatResources = true;
}
