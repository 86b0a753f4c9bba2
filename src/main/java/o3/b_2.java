package o3;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.Preconditions;

public abstract class b_2<T extends Drawable> implements Resource<T>, Initializable {
    public final T a;

    public b_2(T drawable) {
        this.a = (T) Preconditions.checkNotNull(drawable);
    }

    @Override
    public void initialize() {
        if (this.a instanceof BitmapDrawable) {
            ((BitmapDrawable) this.a).getBitmap().prepareToDraw();
        } else if (this.a instanceof GifDrawable) {
            ((GifDrawable) this.a).getFirstFrame().prepareToDraw();
        }
    }

    @Override
    public final T get() {
        // Hand out a fresh copy when the drawable can be duplicated
        Drawable.ConstantState constantState = this.a.getConstantState();
        if (constantState == null) {
            return this.a;
        }
        return (T) constantState.newDrawable();
    }
}
