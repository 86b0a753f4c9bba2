/*
 * Supplies a list of Android Bitmap objects on demand through getBitmaps.
 */
package app.printer2;

import android.graphics.Bitmap;

import java.util.List;

public interface BitmapListProvider {
    List<Bitmap> getBitmaps();
}
