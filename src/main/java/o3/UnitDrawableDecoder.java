/*
 * A Glide decoder that accepts every drawable source and returns it unchanged as a non-owned
 * resource, ignoring width, height and options.
 */
package o3;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

public class UnitDrawableDecoder implements ResourceDecoder<Drawable, Drawable> {
    @Override
    public Resource<Drawable> decode(Drawable source, int width, int height, Options options) {
        return NonOwnedDrawableResource.newInstance(source);
    }

    @Override
    public boolean handles(Drawable source, Options options) {
        return true;
    }
}
