/*
 * Stand-in for the camera-scanning library's image decoder (the registry does not serve the
 * library): hands the decoding on to ZXing.
 */
package scanner;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.qrcode.detector.FinderPattern;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import barcode.BarcodeResult;
import callback.ScanCallbacks;

public final class BarcodeDecoder {
    /** Every format. */
    public static final int FORMAT_ALL = 0;
    /** QR codes only. */
    public static final int FORMAT_QR_CODE = 256;

    private BarcodeDecoder() {
    }

    /**
     * Decodes every code in the bitmap: success with the codes found (none is an empty list),
     * failure when the bitmap cannot be read.
     */
    public static void decode(Bitmap bitmap, ScanCallbacks.DecodeCallback<List<BarcodeResult>> callback, int formats) {
        List<BarcodeResult> codes = new ArrayList<>();
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            if ((formats & FORMAT_QR_CODE) != 0) {
                hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
            }
            try {
                for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(image, hints)) {
                    codes.add(new BarcodeResult(result.getText(), boundsOf(result.getResultPoints())));
                }
            } catch (NotFoundException e) {
                // No code in the image.
            }
        } catch (RuntimeException e) {
            callback.onFailure();
            return;
        }
        callback.onSuccess(codes);
    }

    /** The box around a code's points; a QR code's finder centres widen by their half size. */
    private static Rect boundsOf(ResultPoint[] points) {
        if (points == null || points.length == 0) {
            return null;
        }
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        float margin = 0;
        for (ResultPoint point : points) {
            left = Math.min(left, point.getX());
            top = Math.min(top, point.getY());
            right = Math.max(right, point.getX());
            bottom = Math.max(bottom, point.getY());
            if (point instanceof FinderPattern) {
                margin = Math.max(margin, ((FinderPattern) point).getEstimatedModuleSize() * 3.5f);
            }
        }
        return new Rect((int) (left - margin), (int) (top - margin), (int) (right + margin + 1), (int) (bottom + margin + 1));
    }
}
