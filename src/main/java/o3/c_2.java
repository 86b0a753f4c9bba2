package o3;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

public final class c_2 extends b_2<Drawable> {
    public c_2(Drawable drawable) {
        super(drawable);
    }

    public static Resource<Drawable> e(Drawable drawable) {
        return drawable != null ? new c_2(drawable) : null;
    }

    @Override
    public Class<Drawable> getResourceClass() {
        return (Class<Drawable>) this.a.getClass();
    }

    @Override
    public int getSize() {
        return Math.max(1, (this.a.getIntrinsicWidth() * this.a.getIntrinsicHeight()) * 4);
    }

    @Override
    public void recycle() {
    }
}
