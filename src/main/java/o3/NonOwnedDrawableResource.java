/*
 * Wraps a drawable that Glide does not own, so recycle leaves it alone. newInstance returns null
 * for a null drawable.
 */
package o3;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

public final class NonOwnedDrawableResource extends DrawableResource<Drawable> {
    public NonOwnedDrawableResource(Drawable drawable) {
        super(drawable);
    }

    public static Resource<Drawable> newInstance(Drawable drawable) {
        return drawable != null ? new NonOwnedDrawableResource(drawable) : null;
    }

    @Override
    public Class<Drawable> getResourceClass() {
        return (Class<Drawable>) this.drawable.getClass();
    }

    @Override
    public int getSize() {
        // Counts four bytes per intrinsic pixel, at least 1. For example, 10 by 20 gives 800, and
        // a width of -1 with a height of 10 gives 1.
        return Math.max(1, (this.drawable.getIntrinsicWidth() * this.drawable.getIntrinsicHeight()) * 4);
    }

    @Override
    public void recycle() {
    }
}
