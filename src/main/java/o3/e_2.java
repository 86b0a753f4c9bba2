package o3;

import android.graphics.drawable.Drawable;

import d3.h_2;
import d3.j_2;

import f3.v_2;

public class e_2 implements j_2<Drawable, Drawable> {
    @Override
    public v_2<Drawable> a(Drawable source, int width, int height, h_2 options) {
        return c_2.e(source);
    }

    @Override
    public boolean b(Drawable source, h_2 options) {
        return true;
    }
}
