package o3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import z0.f_2;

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
            drawable = x0.a_2.d(otherContext, resId);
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
        return f_2.d(context.getResources(), resId, theme);
    }

    public static Drawable e(Context context, int resId, Resources.Theme theme) {
        if (theme != null) {
            context = new k.d_2(context, theme);
        }
        return g.a_2.d(context, resId);
    }

    public static volatile boolean a = true;
}
