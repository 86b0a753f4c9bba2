/*
 * Declares the drawing surface a label renderer offers, with integer results for most calls. Its
 * nested BarcodeType turns a barcode number into a symbology by its position in
 * app.core.BarcodeType's declaration order.
 */
package app.label.render;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.List;

/**
 * Draws a label's pages: text, barcodes, QR codes, images, lines and shapes. Calls that draw
 * return 0 on success, or an error code.
 */
public interface RenderApi {

    /** Barcode types by number: the order of app.core.BarcodeType. */
    final class BarcodeType {
        /** Null for an unknown number, which draws Code 128. */
        public static app.core.BarcodeType of(int code) {
            // values() returns the constants in declaration order, so reordering the enum changes
            // which number means which symbology.
            app.core.BarcodeType[] types = app.core.BarcodeType.values();
            // The bounds check keeps bad numbers from throwing. For example, 14 gives CODE_128 and
            // 15 gives QR_CODE, while 16 or -1 give null.
            return code >= 0 && code < types.length ? types[code] : null;
        }
    }

    /**
     * Unlike the other setters here, setBackgroundColor and setAttribute return nothing rather
     * than an int.
     */
    void setBackgroundColor(int color);

    int getRotation();

    void setAttribute(String key, Object value);

    int drawImageWithCaption(String text, int barcodeType, int x, int y, int w, int h, int fontSize);

    int drawImageAt(String text, int x, int y, int w, int h);

    int drawImageStream(InputStream stream, int x, int y, int w, int h);

    int decodeStreamAndDraw(InputStream stream, int x, int y, int w, int h, int dither);

    int drawImageFromSource(String stream, int x, int y, int w, int h, int dither);

    int drawStyledText(String content, int x, int y, int w, int h, int fontSize, int style, float linSpace, boolean multiline, boolean wordWrap);

    int drawTextAt(String content, int x, int y, int w, int h, int fontSize, int style);

    int fitFontSize(String text, int x, int y, int w, int h, int fontSize, float linSpace);

    int fillRect(int x, int y, int w, int h);

    int fillOval(int x, int y, int w, int h);

    int fillRoundRect(int x, int y, int w, int h, int r1, int r2);

    int drawDashedPath(int startX, int startY, int desX, int desY, int strokeWidth, int[] intervals, int patternLen);

    int drawLine(int startX, int startY, int desX, int desY, int strokeWidth);

    int drawCircle(int x, int y, int r, int strokeWidth);

    int drawOvalOutline(int x, int y, int w, int h, int strokeWidth);

    int drawRectOutline(int x, int y, int w, int h, int strokeWidth);

    int drawRoundRectOutline(int x, int y, int w, int h, int r1, int r2, int strokeWidth);

    int setRotation(int angle);

    int getHAlign();

    int setHAlign(int mode);

    int getVAlign();

    int setVAlign(int mode);

    int getStrokeMode();

    int setStrokeMode(int mode);

    int prepareCanvas(int w, int h, int margin, int orientation, int unit, String outputPath);

    int finishPage();

    /**
     * The two dashed-line overloads differ only in the pattern they take: a solid and a space
     * length here, or four segment lengths in the next overload.
     */
    int drawDashedLine(int startX, int startY, int desX, int desY, int strokeWidth, int segSolid, int segSpace);

    int drawDashedLine(int startX, int startY, int desX, int desY, int strokeWidth, int seg0, int seg1, int seg2, int seg3);

    int fillCircle(int x, int y, int r);

    int drawTextWrapped(String text, int x, int y, int w, int h, int fontSize, int style, float lineSpacing);

    int drawImageDefault(String text, int x, int y);

    int drawImageDithered(String text, int x, int y, int w, int h);

    int drawStreamDefault(InputStream stream, int x, int y);

    int drawQRCode(String text, int x, int y, int w, int h);

    int beginPage();

    int endPage();

    int reset();

    List<Bitmap> takePages();

}
