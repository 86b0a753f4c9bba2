package o3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

public final class a_2 {
    public static Drawable a(Context context, int resId, Resources.Theme theme) {
        return c(context, context, resId, theme);
    }

    public static Drawable b(Context context, Context otherContext, int resId) {
        return c(context, otherContext, resId, null);
    }

    public static Drawable c(Context context, Context otherContext, int resId, Resources.Theme theme) {
        Drawable drawable;
        try {
            if (a) {
                return e(otherContext, resId, theme);
            }
        } catch (NoClassDefFoundError e) {
            a = false;
        } catch (IllegalStateException e) {
            if (context.getPackageName().equals(otherContext.getPackageName())) {
                throw e;
            }
            drawable = androidx.core.content.ContextCompat.getDrawable(otherContext, resId);
            return drawable;
        } catch (Resources.NotFoundException e) {
            // falls back to loading from the resources below
        }
        if (theme == null) {
            theme = otherContext.getTheme();
        }
        return d(otherContext, resId, theme);
    }

    public static Drawable d(Context context, int resId, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), resId, theme);
    }

    public static Drawable e(Context context, int resId, Resources.Theme theme) {
        if (theme != null) {
            context = new androidx.appcompat.view.ContextThemeWrapper(context, theme);
        }
        return androidx.appcompat.content.res.AppCompatResources.getDrawable(context, resId);
    }

    public static volatile boolean a = true;
}
