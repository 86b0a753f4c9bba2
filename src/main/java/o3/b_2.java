package o3;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import f3.r_2;
import f3.v_2;

import z3.j_2;

public abstract class b_2<T extends Drawable> implements v_2<T>, r_2 {
    public final T a;

    public b_2(T drawable) {
        this.a = (T) j_2.d(drawable);
    }

    @Override
    public void b() {
        if (this.a instanceof BitmapDrawable) {
            ((BitmapDrawable) this.a).getBitmap().prepareToDraw();
        } else if (this.a instanceof q3.c_2) {
            ((q3.c_2) this.a).e().prepareToDraw();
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
