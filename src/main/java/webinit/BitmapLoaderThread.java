package webinit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

import app.label.render.LabelRenderer;

/**
 * Loads an image from a URL for a label page; puts it, or null, in slot 0 of the result array
 * and notifies whoever waits on that array.
 */
public final class BitmapLoaderThread extends Thread {

    public final LabelRenderer renderer;
    public final String url;
    public final Bitmap[] result;

    public BitmapLoaderThread(LabelRenderer renderer, String url, Bitmap[] result) {
        super("LabelRenderer.BitmapLoader");
        this.renderer = renderer;
        this.url = url;
        this.result = result;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        try (InputStream in = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        synchronized (result) {
            result[0] = bitmap;
            result.notifyAll();
        }
    }
}
