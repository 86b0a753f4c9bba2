/*
 * Shared base for barcode writers: subclasses supply encode and preprocess, and buildHints turns
 * the string-keyed hint map into ZXing EncodeHintType hints, using preprocess to choose a
 * character set. The static helpers stand alone: they turn a BitMatrix into a black-and-white
 * bitmap, convert or rotate bitmaps, compute a pixel's luminance, read typed ConfigStore settings,
 * and register or unregister a broadcast receiver through reflection.
 */
package app.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import com.google.zxing.common.BitMatrix;
import app.config.ConfigStore;
import com.google.zxing.EncodeHintType;
import app.util.HexInt;
import app.util.LooseBoolean;
import app.util.Reflect;
import app.util.PrintDirection;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class BarcodeWriter {

    static final int DEF_MARGIN = 0;
    private static final String DEF_CHARSET = "ISO-8859-1";
    private static final String CHARSET = "UTF-8";
    private static final String REGEXP = "[\u0100-\uffff]";

    /**
     * Never null after construction; a caller's map is kept by reference, so later changes to it
     * are seen by encode and buildHints.
     */
    public final Map<String, Object> hints;

    public BarcodeWriter(Map<String, Object> hints) {
        this.hints = hints == null ? new HashMap<String, Object>() : hints;
    }

    public abstract EncodeResult encode(String content, int minWidth, int minHeight);

    /**
     * Maps raw content to the text that is actually encoded; buildHints calls it, so the charset
     * is chosen from the preprocessed text.
     */
    public abstract String preprocess(String content);

    /**
     * Translates the writer's string-keyed hints into EncodeHintType keys; a caller-supplied MARGIN or
     * CHARACTER_SET is passed through unchanged.
     */
    public Map<EncodeHintType, Object> buildHints(String content) {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();

        Object margin = this.hints.get("MARGIN");
        if (margin != null) {
            hints.put(EncodeHintType.MARGIN, margin);
        } else {
            /*
              去除掉四面留白区域
             */
            hints.put(EncodeHintType.MARGIN, DEF_MARGIN);
        }

        Object charset = this.hints.get("CHARACTER_SET");
        if (charset != null) {
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        } else {
            // UTF-8 only when the content has characters outside Latin-1
            String realContent = preprocess(content);
            boolean flag;
            if (TextUtils.isEmpty(realContent)) {
                flag = true;
            } else {
                Pattern pattern = Pattern.compile(REGEXP);
                flag = !pattern.matcher(realContent).find();
            }
            if (flag) {
                hints.put(EncodeHintType.CHARACTER_SET, DEF_CHARSET);
            } else {
                hints.put(EncodeHintType.CHARACTER_SET, CHARSET);
            }
        }
        return hints;
    }

    /**
     * Returns 0..255 from a weighted channel sum shifted right by 16; the three weights add up to
     * 0x10000, so opaque white gives 255. A fully transparent pixel also returns 255, and any
     * other alpha is ignored.
     */
    public static int luminance(int color) {
        final int alpha = Color.alpha(color);
        if (alpha == 0) {
            return 0xFF;
        } else {
            final int red = Color.red(color);
            final int green = Color.green(color);
            final int blue = Color.blue(color);
            return (red * 0x4CCD + green * 0x970A + blue * 0x1C29) >> 16 & 0xFF;
        }
    }

    /**
     * A null or empty stored value, or one for which HexInt.parse returns null, yields def.
     */
    public static int getIntOrDefault(int key, int def) {
        String val = ConfigStore.get(key);
        if (TextUtils.isEmpty(val)) {
            return def;
        }
        HexInt hexInt = HexInt.parse(val);
        return hexInt == null ? def : hexInt.value;
    }

    public static boolean getBooleanOrDefault(int key, boolean def) {
        String val = ConfigStore.get(key);
        return LooseBoolean.parseBoolean(val, def);
    }

    /**
     * Unlike getIntOrDefault, an empty string is returned as is, and only null yields def.
     */
    public static String getStringOrDefault(int key, String def) {
        String val = ConfigStore.get(key);
        return val == null ? def : val;
    }

    @SuppressWarnings("deprecation")
    public static Bitmap convertConfig(Bitmap bitmap, Bitmap.Config config) {
        // When the config already matches, the same instance is returned rather than a new bitmap.
        if (bitmap == null) return null;
        if (bitmap.getConfig() == config) return bitmap;
        try {
            Bitmap tempBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(false);
            paint.setSubpixelText(true);
            paint.setDither(true);
            Canvas canvas = new Canvas(tempBmp);
            // Filling with white first makes transparent parts of the source come out white in the
            // copy; any exception below is printed and gives null.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            return tempBmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, PrintDirection angle) {
        if (bitmap == null) return null;
        Matrix matrix = new Matrix();
        // Rotation is about the centre, and createBitmap sizes the result to the rotated bounds,
        // so a 100x40 bitmap turned 90 degrees becomes 40x100.
        matrix.setRotate(angle.getDegrees(), bitmap.getWidth() / 2F, bitmap.getHeight() / 2F);
        try {
            Bitmap clip = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            return clip;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are row-major, so (3, 2) in a 10-wide matrix lands at index 23; set bits
            // become black and unset bits white.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Looks up registerReceiver(BroadcastReceiver, IntentFilter) on the context's runtime class
     * and invokes it. Returns null when context or receiver is null, the method isn't found, or
     * the result isn't an Intent.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (context == null || receiver == null) {
            return null;
        }

        Method method = Reflect.findMethod(context.getClass(), "registerReceiver", BroadcastReceiver.class, IntentFilter.class);
        if (method == null) {
            return null;
        }

        Object result = Reflect.invokeMethod(method, context, receiver, filter);
        return result instanceof Intent ? (Intent) result : null;
    }

    /**
     * A null context or receiver, or no matching method, makes this a no-op.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }

        Method method = Reflect.findMethod(context.getClass(), "unregisterReceiver", BroadcastReceiver.class);
        if (method == null) {
            return;
        }

        Reflect.invokeMethod(method, context, receiver);
    }
}
