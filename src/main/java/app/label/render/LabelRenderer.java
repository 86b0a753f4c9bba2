/*
 * Draws label content (wrapped and styled text, one-dimensional barcodes with captions, QR codes,
 * decoded images and outlined or filled shapes) onto ARGB page bitmaps, and keeps all drawing
 * state in public fields. initPage, reached through prepareCanvas or lazily through beginPage,
 * sets the resolution, unit mode, page size and a fresh Canvas, Paint and page list. Each draw
 * call goes through checkReady, which attaches a new page bitmap when none is ready, then converts
 * its integer coordinates with toPixels. Text and scaled images are laid out in a scratch bitmap,
 * rotated by rotateBitmap and placed by drawBitmapAligned using the current rotation and
 * alignment. endPage turns the finished pages by the orientation and clears the drawing flag;
 * takePages then hands the bitmaps out and marks them as sent, so recyclePages leaves them alone.
 * Public methods report 0 on success and a nonzero code otherwise.
 */
package app.label.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import app.barcode.BarcodeWriter;
import app.barcode.EncodeResult;
import app.barcode.OneDimensionalWriter;
import app.barcode.QrCodeWriter;
import app.printer2.DeviceHolder;
import app.util.DzLogger;
import app.util.AssetCopier;
import app.util.LooseBoolean;
import printer.core.PrinterDefaults;
import webinit.BitmapLoaderThread;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 标签打印图形渲染器
 */
public final class LabelRenderer implements RenderApi {

    static {
        // Only the side effect of this call matters, because the returned logger is not stored.
        DzLogger.getLogger("LPAPI");
    }

    /**
     * 打印机设备信息
     */
    public final DeviceHolder device;

    /**
     * 打印机分辨率（dpi）
     */
    public int dpi;

    /**
     * 已绘制的页面
     */
    public LinkedList<Bitmap> pages = null;

    /**
     * 页面已交给调用方，回收时不再 recycle
     */
    public boolean pagesSent = false;

    /**
     * 由 prepareCanvas 初始化画布后置为 true
     */
    public boolean pendingReset = false;
    /**
     * Set true by beginPage once a new page bitmap is attached to the canvas, and cleared by
     * finishPage, endPage and recyclePages; checkReady skips beginPage only while this is true and
     * pages is non-empty.
     */
    public boolean pageReady = false;

    /**
     * True from a successful initPage until endPage or recyclePages; beginPage reinitialises when
     * it is false, and collectPages refuses with 8 while it is true.
     */
    public boolean drawing = false;

    /**
     * This initializer also assigns dpi, because dpi is declared earlier and is set inside the
     * expression; 25.4 is millimetres per inch, so at 203 dpi this gives about 7.992 pixels per
     * millimetre. initPage recomputes both values.
     */
    public float dotsPerMm = (dpi = BarcodeWriter.getIntOrDefault(PrinterDefaults.resolution, 203)) / 25.4f;

    public float pageHeight = 0x320;
    public float pageWidth = 0x320;

    /**
     * -1 is opaque white as a packed ARGB int; beginPage fills each new page bitmap with this
     * colour.
     */
    public int backgroundColor = -1;

    /**
     * Degrees, kept to 0, 90, 180 or 270 by setRotation; it decides how scratch bitmaps are turned
     * and which of w and h acts as the layout width.
     */
    public int rotation = 0;
    /**
     * 0, 1 or 2; 1 centres, while the side chosen for 0 and 2 depends on the rotation in
     * hAlignOffset and vAlignOffset.
     */
    public int hAlign = 0;
    public int vAlign = 0;
    /**
     * 0 or 1; when nonzero, outlines are inset by half the stroke and sloped lines are shifted
     * sideways by half the stroke.
     */
    public int strokeMode = 1;
    /**
     * Set by setHAlign(3) and never cleared in this class; while true, drawImageWithCaption keeps
     * the caller's alignment for the caption instead of forcing it to centre.
     */
    public boolean alignExtended = false;

    /**
     * Degrees after initPage; endPage turns every finished page by this angle, using -90 for 270.
     */
    public int orientation = 0;
    /**
     * 1 means coordinates are hundredths of a millimetre converted through dotsPerMm, 0 means they
     * are already pixels.
     */
    public int unitMode = 1;

    /**
     * 边界
     */
    public float margin = 0.0f;
    /**
     * Stored by initPage and handed back to initPage when beginPage reinitialises.
     */
    public String outputPath = null;
    /**
     * One canvas is shared by all draw calls and is retargeted to each new page bitmap by
     * beginPage; it is null after recyclePages.
     */
    public Canvas canvas = null;
    /**
     * Shared paint: fill methods switch it to FILL and back to STROKE, text methods change its
     * size, colour and style, and it is rebuilt when FONT_NAME changes.
     */
    public Paint paint = null;
    /**
     * The keys read here are FONT_NAME, FONT_ANTI_COLOR and FONT_WRAP; the whole map is also
     * passed to the barcode and QR writers.
     */
    public Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * @param holder device info of the print
     */
    public LabelRenderer(DeviceHolder holder) {
        // holder may be null, in which case initPage falls back to the default resolution.
        this.device = holder;
    }

    public static Bitmap rotateBitmap(Bitmap img, int rotation) {

        // A null input gives null, as does running out of memory while rotating.
        if (img == null) {
            return null;
        }
        Bitmap rtnImg = null;
        Matrix matrix;
        // Rotation is about the centre with filtering, and the result takes the rotated bounding
        // box, so a 100x40 bitmap turned 90 degrees becomes 40x100.
        if (rotation != 0) {
            matrix = new Matrix();
            matrix.setRotate(rotation, img.getWidth() / 2f, img.getHeight() / 2f);
            try {
                img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {

                return null;
            }

            // Both branches end with a fresh ARGB_8888 bitmap of the current size with the image
            // drawn into it; the input bitmap is not recycled here.
            rtnImg = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rtnImg);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            canvas.drawBitmap(img, 0f, 0f, paint);
        } else {
            rtnImg = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rtnImg);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            canvas.drawBitmap(img, 0f, 0f, paint);
        }
        return rtnImg;
    }

    /**
     * 水平对齐偏移量，未居中时依旋转角度决定是否靠向另一侧
     */
    public final float hAlignOffset(float imgSize, float boundingSize) {
        // Returns where an image of imgSize starts inside boundingSize: mode 1 centres it, mode 2
        // pushes it to the far side only at rotation 0 or 90, and mode 0 pushes it to the far side
        // only at 180 or 270. Example: mode 0, rotation 180, image 30 in box 100 gives 70.
        if (this.hAlign == 1) {
            return (boundingSize - imgSize) / 2f;
        }
        if (this.hAlign == 2) {
            if (this.rotation != 0 && this.rotation != 90) {
                return 0f;
            }
        } else if (this.rotation != 180 && this.rotation != 270) {
            return 0f;
        }
        return boundingSize - imgSize;
    }

    /**
     * 垂直对齐偏移量，未居中时依旋转角度决定是否靠向另一侧
     */
    public final float vAlignOffset(float imgSize, float boundingSize) {
        // Same rule on the other axis: mode 2 goes to the far side at rotation 0 or 270, and mode
        // 0 goes to the far side at 90 or 180; otherwise it returns 0, or the centring offset for
        // mode 1.
        if (this.vAlign == 1) {
            return (boundingSize - imgSize) / 2f;
        }
        if (this.vAlign == 2) {
            if (this.rotation != 0 && this.rotation != 270) {
                return 0f;
            }
        } else if (this.rotation != 90 && this.rotation != 180) {
            return 0f;
        }
        return boundingSize - imgSize;
    }

    @Override
    public final void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    @Override
    public final int getRotation() {
        return this.rotation;
    }

    /**
     * Inverse of toPixels; in unit mode 1 pixels are divided by dotsPerMm and multiplied by 100,
     * then rounded up. At 203 dpi, 79.92 px gives 1000, and any fraction goes up, so a round trip
     * can gain one unit.
     */
    public final int toDots(float value) {
        float dots = 0f;
        if (this.unitMode == 1) {
            dots = (float) Math.ceil(value / this.dotsPerMm * 100f);
        } else {
            dots = (float) Math.ceil(value);
        }

        return Math.round(dots);
    }

    /**
     * In unit mode 1 the value is hundredths of a millimetre: at 203 dpi, 1000 becomes 10 x 7.992
     * = 79.92 px. The division is done in float, so no fraction is lost.
     */
    public final float toPixels(int dots) {
        float pixels = 0;
        if (this.unitMode == 1) {
            pixels = ((float) dots / 100) * this.dotsPerMm;
        } else {
            pixels = (float) dots;
        }

        return pixels;
    }


    @Override
    public final void setAttribute(String key, Object value) {
        // A null or empty key is ignored. A FONT_NAME change rebuilds the paint only after
        // initPage, and the rebuilt paint starts again as black STROKE with no text size or style
        // carried over.
        if (TextUtils.isEmpty(key))
            return;
        attributes.put(key, value);
        if (this.paint != null) {
            if ("FONT_NAME".equals(key)) {
                this.paint = createPaint();
            }
        }
    }

    /**
     * Fits text into a w by h box: rows are split, the font shrinks until the rows fit, the rows
     * are drawn into a transparent scratch bitmap, and that bitmap is rotated and aligned onto the
     * page. single turns on a "key:" column, and multiLine wraps rows to the width.
     */
    public final int drawTextBlock(String text, int x, int y, int w, int h, int fontSize, float lineSpacing, boolean single, boolean multiLine) {
        // May start or initialise a page; a nonzero result is passed straight back.
        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }

        // Negative spacing is clamped to zero here, so rows are never packed tighter than the
        // font's own height.
        float lineSpacingRatio = lineSpacing < 0f ? 0f : lineSpacing;//行间距系数
        // A missing font size takes the box height; if h is also 0, the check below rejects the
        // call with 1.
        fontSize = fontSize <= 0 ? h : fontSize;
        //参数校验
        if (TextUtils.isEmpty(text) || w < 0 || h < 0 || fontSize <= 0)
            return 1;
        //单位转换
        float rw = toPixels(w);
        float rh = toPixels(h);
        float rfontSize = toPixels(fontSize);

        //考虑横竖屏的画布大小
        float canvasWidth = pickWidth(rw, rh, rotation);
        // With rotation 90 or 270 the text is laid out in an h-wide, w-tall area, because the
        // scratch bitmap is turned afterwards.
        float canvasHeight = pickHeight(rw, rh, rotation);

        // Glyphs need FILL; the shared paint goes back to STROKE at the end of the method.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(rfontSize);

        // Row height is the ascent-to-descent span times (1 + spacing). multiLine rows come from
        // splitColumns wrapped to canvasWidth; otherwise there is one row per '\n' line with no
        // width limit, split into key and body only when single is set.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;//文字高度
        float lineHeight = textHeight + textHeight * lineSpacingRatio;//加上行间距的行高 ，lineSpacingRatio取负值可以压缩行间距

        //切割为Nx2的矩阵，第二列应用换行逻辑
        List<String[]> lineList = multiLine ? splitColumns(text, canvasWidth, paint, single) : splitLines(text, paint, Float.MAX_VALUE, single);
        //1， 调整字体大小，使得文字总高度不超过高度
        while (canvasHeight > 0 && (lineList.size() * lineHeight) > canvasHeight) {
            // Each pass shrinks the font by 5% and splits the text again until rows x lineHeight
            // fit; with a 0 height the loop is skipped. Example: 10 rows of 30 px in a 200 px box
            // need 8 passes (0.95^8 is about 0.66) if the row count stays at 10.
            rfontSize *= 0.95f;//每次减小5%
            paint.setTextSize(rfontSize);
            metrics = paint.getFontMetrics();
            textHeight = metrics.descent - metrics.ascent;//文字高度
            lineHeight = textHeight + textHeight * lineSpacingRatio;//加上行间距的行高
            lineList = multiLine ? splitColumns(text, canvasWidth, paint, single) : splitLines(text, paint, Float.MAX_VALUE, single);
        }

        //2,根据调整后的fontsize决定分列宽度
        float separatorWidth = single ? measureKeyWidth(text, paint, canvasWidth) : 0f;
        // When no width was given, the canvas widens to the widest body plus the key column.
        if (canvasWidth <= 0) {//未定义宽度
            for (String[] groups : lineList) {
                float lineWidth = (TextUtils.isEmpty(groups[1]) ? 0f : paint.measureText(groups[1])) + separatorWidth;
                if (lineWidth > canvasWidth)
                    canvasWidth = lineWidth;

            }
        }

        // Width left for the text after the key column; with no key column it is the whole canvas
        // width.
        float bodyWidth = canvasWidth - separatorWidth;
        //生成假定大小的位图
        if (canvasHeight <= 0 || (lineList.size() * lineHeight) < canvasHeight)
            canvasHeight = lineList.size() * lineHeight;
        // canvasHeight has just been cut to rows x lineHeight when the text is shorter or no
        // height was given, so the scratch bitmap is no taller than the text.
        Bitmap bitmap = createBlankBitmap(Math.round((float) Math.ceil(canvasWidth)), Math.round((float) Math.ceil(canvasHeight)), Bitmap.Config.ARGB_8888, Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);

        // Unwrapped text that is too wide is squeezed horizontally instead of wrapped; measured
        // 300 against a 200 box scales x by about 0.667.
        if (!multiLine) {
            float measuredWidth = measureColumnsWidth(lineList, paint);
            if (measuredWidth > canvasWidth) {
                canvas.scale(canvasWidth / measuredWidth, 1f);
            }
        }
        // Row n's baseline sits at n x lineHeight minus the (negative) ascent, so each row's top
        // lines up with its slot.
        for (int line = 0; line < lineList.size(); line++) {
            String[] subLine = lineList.get(line);
            String key = subLine[0];
            String val = subLine[1];

            float keyWidth = TextUtils.isEmpty(key) ? 0f : paint.measureText(key);
            float textWidth = paint.measureText(val);

            //计算段落偏移量, 确保水平方向上两侧不超
            float separatorLeft = 0;
            float bodyLeft = separatorWidth;
            // With a key column only the key is aligned inside that column and the body stays at
            // separatorWidth; without one the body is aligned inside bodyWidth. Example: centred,
            // bodyWidth 200, text 120 gives bodyLeft 40.
            if (hAlign == 1) {
                if (separatorWidth > 0) {
                    separatorLeft = (separatorWidth - keyWidth) / 2;
                } else {
                    bodyLeft = (bodyWidth - textWidth) / 2 + separatorWidth;
                }
            } else if (hAlign == 2) {
                if (separatorWidth > 0) {
                    separatorLeft = separatorWidth - keyWidth;
                } else {
                    bodyLeft = separatorWidth + bodyWidth - textWidth;
                }
            }

            // Text wider than its slot starts at the left edge instead of a negative offset.
            separatorLeft = separatorLeft < 0 ? 0 : separatorLeft;
            bodyLeft = bodyLeft < 0 ? 0 : bodyLeft;

            if (!TextUtils.isEmpty(subLine[0])) {

                canvas.drawText(subLine[0], separatorLeft,
                        (line * lineHeight) - metrics.ascent,
                        paint);
            }
            if (!TextUtils.isEmpty(subLine[1])) {

                canvas.drawText(subLine[1], bodyLeft,
                        (line * lineHeight) - metrics.ascent,
                        paint);
            }

        }
        // The scratch bitmap is placed in the box at x, y in page pixels, after rotation and the
        // alignment offsets.
        drawBitmapAligned(bitmap,
                toPixels(x), toPixels(y), rw, rh,
                paint);

        paint.setStyle(Paint.Style.STROKE);

        return 0;
    }

    /**
     * 绘制带文字说明的条码图片
     *
     * @param text
     * @param barcodeType
     * @param x
     * @param y
     * @param w
     * @param h
     * @param fontSize
     * @return
     */
    @Override
    public final int drawImageWithCaption(String text, int barcodeType, int x, int y, int w, int h, int fontSize) {
        // Draws a one-dimensional barcode of text in the box with text as a caption strip along
        // one side; a zero fontSize draws only the barcode.
        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }
        // A zero font size is allowed and means no caption; a negative one is rejected.
        if (TextUtils.isEmpty(text) || w <= 0 || h <= 0 || fontSize < 0) {
            return 1;
        }
        //单位换算
        float rx = toPixels(x);
        float ry = toPixels(y);
        float rw = toPixels(w);
        float rh = toPixels(h);
        float rfsize = toPixels(fontSize);

        // The caption must be thinner than the box along the layout height, which is the box width
        // at 90 or 270 degrees; otherwise 1.
        if (pickHeight(rw, rh, this.rotation) <= rfsize) {
            return 1;
        }
        // Encoding or conversion failure gives 2.
        Bitmap bmp = loadLocalBitmap(text, barcodeType);
        if (bmp == null) {
            return 2;
        }
        // The unrotated barcode width is the shortest length the barcode is allowed along its run.
        float bw = bmp.getWidth();

        // The box is in page coordinates, so for 90 or 270 the barcode's run lies along rh, which
        // is why the branches below swap the axes.
        bmp = rotateBitmap(bmp, rotation);

        float sideSpace;
        if (rotation != 90 && rotation != 270) {
            rw = rw < bw ? bw : rw;
            rh = rh < rfsize + 2 ? rfsize + 2 : rh;//最小高度保护
            // The box is grown to the barcode's width and to caption height plus 2 px. Below twice
            // the barcode width the spare length is split evenly on both sides and the barcode
            // keeps its width; from twice upward sideSpace is 0 and the barcode stretches.
            // Example: width 100, box 150 gives 25 each side; box 250 gives a 250-wide barcode.
            sideSpace = rw - (rw >= bw * 2 ? rw : bw);
        } else {
            rh = rh < bw ? bw : rh;
            rw = rw < rfsize + 2 ? rfsize + 2 : rw;//最小高度保护
            sideSpace = rh - (rh >= bw * 2 ? rh : bw);
        }

        float sideSpace2 = sideSpace / 2;
        RectF dstImage = new RectF(rx, ry, rx + rw, ry + rh);
        RectF dstText = new RectF(rx, ry, rx + rw, ry + rh);
        // The caption strip, fontSize thick, goes at the bottom for 0, the top for 180, the left
        // for 90 and the right for 270; the image takes what is left, less the side space.
        switch (rotation) {
            case 90: {
                dstImage.top += sideSpace2;
                dstImage.bottom -= sideSpace2;
                dstImage.left += rfsize;
                dstText.right = dstText.left + rfsize;
                break;
            }
            case 180: {
                dstImage.left += sideSpace2;
                dstImage.right -= sideSpace2;
                dstImage.top += rfsize;
                dstText.bottom = dstText.top + rfsize;
                break;
            }
            case 270: {
                dstImage.top += sideSpace2;
                dstImage.bottom -= sideSpace2;
                dstImage.right -= rfsize;
                dstText.left = dstText.right - rfsize;
                break;
            }
            default: {
                dstImage.left += sideSpace2;
                dstImage.right -= sideSpace2;
                dstImage.bottom -= rfsize;
                dstText.top = dstText.bottom - rfsize;
                break;
            }

        }

        // The barcode is stretched into its rectangle and does not use the alignment offsets.
        canvas.drawBitmap(bmp, null, dstImage, paint);
        int result = 0;
        if (fontSize > 0) {

            // Alignment is saved and forced to centre unless alignExtended is set, then restored
            // after the caption is drawn.
            int halign = this.hAlign;
            int valign = this.vAlign;
            if (!this.alignExtended) {
                this.setHAlign(1);
                this.setVAlign(1);
            }

            if (fontSize > 0)
                result = drawTextBlock(text, toDots(dstText.left), toDots(dstText.top), toDots(dstText.width()), toDots(dstText.height()), fontSize, 0f, false, false);
            this.setHAlign(halign);
            this.setVAlign(valign);
        }

        return result;
    }

    @Override
    public final int drawImageAt(String text, int x, int y, int w, int h) {
        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }
        // drawQRCodeImage runs checkReady again, which returns 0 at once now that a page is ready.
        return drawQRCodeImage(text, x, y, w, h);
    }

    /**
     * 直接调用BitmapFactory打印位图
     *
     * @param stream
     * @param x
     * @param y
     * @param w
     * @param h
     * @return
     */
    @Override
    public final int drawImageStream(InputStream stream, int x, int y, int w, int h) {
        // 192 is the gray threshold: pixels whose weighted gray is at least 192 become white and
        // the rest black.
        return decodeStreamAndDraw(stream, x, y, w, h, 192);
    }

    /**
     * 编码为图片后绘制
     *
     * @param value
     * @param x
     * @param y
     * @param w
     * @param h
     * @return
     */
    public final int drawQRCodeImage(String value, int x, int y, int w, int h) {
        // Encodes value as a QR code and draws it as a square within the box, aligned by hAlign
        // and vAlign.
        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }
        // An empty value, a negative side or both sides 0 gives 1.
        if (TextUtils.isEmpty(value) || w < 0 || h < 0 || (w == 0 && h == 0)) {
            return 1;
        }
        // If one side is 0 the square takes the other side, so w=0, h=500 becomes 500 by 500.
        if (w <= 0 || h <= 0) {
            w = Math.max(w, h);
            h = w;
        }

        //单位转换
        float rx = toPixels(x);
        float ry = toPixels(y);
        float rw = toPixels(w);
        float rh = toPixels(h);

        // Encoding failure gives 2.
        Bitmap img = loadQRBitmap(value);
        if (img == null) {
            return 2;
        }

        // The encoded bitmap's width is the reference size for both sides, and the box is grown to
        // at least that on each side.
        float hei = img.getWidth();
        rw = rw < hei ? hei : rw;
        rh = rh < hei ? hei : rh;//h并不以Width为准

        // Each side is snapped: under twice the reference it stays at 1x, under 2.5x it becomes
        // 2x, otherwise it takes the box size. Example: reference 100 and box 230 give 200, while
        // 260 gives 260. The smaller side is then used for both.
        float drawW = rw < 2 * hei ? hei : (rw < 2.5 * hei ? 2 * hei : rw);
        float drawH = rh < 2 * hei ? hei : (rh < 2.5 * hei ? 2 * hei : rh);

        //取相对较小的一边
        float size = drawW < drawH ? drawW : drawH;

        // vAlign 0 keeps the top, 2 moves to the bottom and 1 centres, and hAlign does the same
        // across; unlike drawBitmapAligned, this does not depend on the rotation.
        ry = vAlign == 0 ? ry : (vAlign == 2 ? ry + (rh - size) : ry + (rh - size) / 2);
        rx = hAlign == 0 ? rx : (hAlign == 2 ? rx + (rw - size) : rx + (rw - size) / 2);

        // The rotated code is stretched into the size-by-size square.
        img = rotateBitmap(img, this.rotation);
        RectF ri = new RectF(rx, ry, rx + size, ry + size);
        canvas.drawBitmap(img, null, ri, paint);
        return 0;
    }

    /**
     * 旋转，对齐与绘制
     *
     * @param bmp
     * @param x
     * @param y
     * @param w
     * @param h
     */
    public final void drawBitmapAligned(Bitmap bmp, float x, float y, float w, float h, Paint paint) {
        // A null bitmap draws nothing.
        if (bmp == null) {
            return;
        }
        // With a zero box, the centre and far-side offsets come out negative, so the image is
        // centred on, or ends at, the given x or y instead of starting there.
        if (w <= 0) {
            w = 0;
        }
        if (h <= 0) {
            h = 0;
        }
        //先旋转
        bmp = rotateBitmap(bmp, rotation);
        //后对齐

        switch (rotation) {
            // At 90 and 270 the x offset comes from vAlignOffset and the y offset from
            // hAlignOffset, because the content's own horizontal axis runs vertically on the page.
            case 90: {
                float ix = x + vAlignOffset(bmp.getWidth(), w);
                float iy = y + hAlignOffset(bmp.getHeight(), h);
                canvas.drawBitmap(bmp, ix, iy, paint);
                break;
            }
            case 180: {
                float ix = x + hAlignOffset(bmp.getWidth(), w);
                float iy = y + vAlignOffset(bmp.getHeight(), h);
                canvas.drawBitmap(bmp, ix, iy, paint);
                break;
            }
            case 270: {
                float ix = x + vAlignOffset(bmp.getWidth(), w);
                float iy = y + hAlignOffset(bmp.getHeight(), h);
                canvas.drawBitmap(bmp, ix, iy, paint);
                break;
            }
            default: {
                float ix = x + hAlignOffset(bmp.getWidth(), w);
                float iy = y + vAlignOffset(bmp.getHeight(), h);
                canvas.drawBitmap(bmp, ix, iy, paint);
                break;
            }
        }
    }

    /**
     * 一维码，二维码等
     *
     * @param value
     * @return
     */
    public final Bitmap loadLocalBitmap(String value, int barcodeType) {
        // Builds a barcode of the type mapped from barcodeType with the shared attributes, and
        // returns null when there is no result or no matrix.
        OneDimensionalWriter writer = new OneDimensionalWriter(RenderApi.BarcodeType.of(barcodeType), attributes);
        EncodeResult encodeResult = writer.encode(value, 0, 0);
        if (encodeResult != null && encodeResult.matrix != null) {

            return BarcodeWriter.toBitmap(encodeResult.matrix);
        }
        return null;
    }

    /**
     * Same as loadLocalBitmap, but for a QR code.
     */
    public final Bitmap loadQRBitmap(String value) {
        QrCodeWriter writer = new QrCodeWriter(attributes);
        EncodeResult encodeResult = writer.encode(value, 0, 0);
        if (encodeResult != null && encodeResult.matrix != null) {

            return BarcodeWriter.toBitmap(encodeResult.matrix);
        }
        return null;
    }

    public final Bitmap loadRemoteBitmap(String url) {
        // The one-element array is both the result slot and the lock that the loader thread
        // notifies through.
        final Bitmap[] rtnVal = new Bitmap[1];
        BitmapLoaderThread imgThread = new BitmapLoaderThread(this, url, rtnVal);
        try {
            // wait is called on the same array that the loader thread is given, so the notify must
            // come from that thread while it holds this lock; it starts under the lock, so it
            // cannot notify before the wait.
            synchronized (rtnVal) {
                imgThread.start();
                rtnVal.wait();
            }

        } catch (Exception e) {

            // Any exception, interruption included, is printed and the slot is read as it stands,
            // which is null if the loader has not filled it.
            e.printStackTrace();
        }
        return rtnVal[0];
    }

    /**
     * 从InputStream加载图片
     *
     * @param stream
     * @param x
     * @param y
     * @param w
     * @param h
     * @param dither 257 - 原图, 256 - 灰度, 其余为黑白阈值
     * @return
     */
    @Override
    public final int decodeStreamAndDraw(InputStream stream, int x, int y, int w, int h, int dither) {
        // Decodes the stream with BitmapFactory and draws it through drawBitmapScaled; the stream
        // is not closed here, so the caller keeps ownership of it.
        if (stream == null) {

            return 1;
        }

        Bitmap bmp = null;
        int resultCode = 0;
        try {

            // A stream that cannot be decoded, or any exception, gives 7.
            bmp = BitmapFactory.decodeStream(stream);
            if (bmp != null) {
                resultCode = drawBitmapScaled(bmp, x, y, w, h, dither);

            } else {
                resultCode = 7;
            }

        } catch (Exception ex) {

            ex.printStackTrace();
            resultCode = 7;
        } finally {
            // The decoded bitmap is recycled whatever drawBitmapScaled returned.
            if (bmp != null) {

                bmp.recycle();
            }
        }

        return resultCode;
    }

    /**
     * Bitmap 图片绘制到画板
     *
     * @param bmp
     * @param x
     * @param y
     * @param w
     * @param h
     * @param dither 257: 原图
     *               256: 灰度图
     *               其余: 黑白阈值
     * @return
     */
    public final int drawBitmapScaled(Bitmap bmp, int x, int y, int w, int h, int dither) {
        // Scales bmp to the box, converts it according to dither, then places it with
        // drawBitmapAligned.
        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }
        // dither must be 0 to 257: 257 keeps colour, 256 gives gray, and any other value is a
        // black and white threshold.
        if (bmp == null || w < 0 || h < 0 || dither > 257 || dither < 0) {
            return 1;
        }
        float rw = toPixels(w);
        float rh = toPixels(h);

        if (rw < 0 || rh < 0) {
            return 1;
        }

        // At 90 or 270 the scaled image is h wide and w tall, because it is turned afterwards.
        float canvasWidth = pickWidth(rw, rh, rotation);
        float canvasHeight = pickHeight(rw, rh, rotation);
        if (canvasWidth < 0 || canvasHeight < 0) {
            return 1;
        }

        //缩放
        canvasWidth = canvasWidth <= 0 ? bmp.getWidth() : canvasWidth;
        // A zero side falls back to the bitmap's own size, so w=h=0 draws a 300x120 image at
        // 300x120.
        canvasHeight = canvasHeight <= 0 ? bmp.getHeight() : canvasHeight;
        // Sizes are rounded up and scaled without filtering; a missing or empty result gives 2.
        bmp = Bitmap.createScaledBitmap(bmp, Math.round((float) Math.ceil(canvasWidth)), Math.round((float) Math.ceil(canvasHeight)), false);
        if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            return 2;
        }
        if (dither == 257) {//原图
            drawBitmapAligned(bmp, toPixels(x), toPixels(y), rw, rh, paint);
        } else if (dither == 256) {//灰度图
            // A saturation-0 colour matrix removes colour, and the result is drawn into an RGB_565
            // bitmap.
            Paint grayPaint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            grayPaint.setColorFilter(new ColorMatrixColorFilter(cm));

            Bitmap bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.RGB_565);
            Canvas blackCanvas = new Canvas(bitmap);
            blackCanvas.drawBitmap(bmp, 0, 0, grayPaint);
            drawBitmapAligned(bitmap, toPixels(x), toPixels(y), rw, rh, paint);
        } else {
            // Returns null only for an empty bitmap, which gives 2.
            Bitmap blackBmp = toThresholdBitmap(bmp, dither);
            if (blackBmp == null) {
                return 2;
            }
            drawBitmapAligned(blackBmp, toPixels(x), toPixels(y), rw, rh, paint);
        }
        return 0;
    }

    /**
     * 将彩色图转换成对应的黑白图片
     *
     * @param bitmap
     * @param threshold
     * @return
     */
    public static Bitmap toThresholdBitmap(Bitmap bitmap, int threshold) {
        // Null or empty input gives null; the result is a new RGB_565 bitmap of the same size
        // holding only white and black.
        if (bitmap == null || bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0)
            return null;

        int iY;
        int iX;

        int[] pixels = null;

        int width = bitmap.getWidth();

        int height = bitmap.getHeight();

        Bitmap bmpBW = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        pixels = new int[width * height];

        int pixColor = 0;
        for (iY = 0; iY < height; iY++) {

            for (iX = 0; iX < width; iX++) {
                pixColor = bitmap.getPixel(iX, iY);
                //通过彩色图的灰度计算

                int r = Color.red(pixColor);

                int g = Color.green(pixColor);

                int b = Color.blue(pixColor);

                // Weighted gray: (200,200,200) gives 200, white at threshold 192, while
                // (180,190,200) gives 54 + 112.1 + 22 = 188.1, black. Alpha is not consulted, so a
                // transparent pixel is judged by its RGB alone, and threshold 0 turns every pixel
                // white.
                double gray = r * 0.3 + g * 0.59 + b * 0.11;

                pixels[width * iY + iX] = gray >= threshold ?
                        Color.WHITE : Color.BLACK;

            }

        }

        // Writes all pixels at once from the row-major array, whose row stride is width.
        bmpBW.setPixels(pixels, 0, width, 0, 0, width, height);


        return bmpBW;

    }

    /**
     * 从文件或网络加载图片并绘制
     */
    @Override
    public final int drawImageFromSource(String stream, int x, int y, int w, int h, int dither) {
        // A null or empty source gives 1.
        if (TextUtils.isEmpty(stream)) {
            return 1;
        }
        // A "://" after the first character marks a remote source, loaded on a helper thread; no
        // image gives 7, and the image is recycled after drawing.
        if (stream.indexOf("://") > 0) {
            Bitmap img = loadRemoteBitmap(stream);
            if (img == null) {
                return 7;
            }
            try {
                return drawBitmapScaled(img, x, y, w, h, dither);
            } finally {
                img.recycle();
            }

        }

        // Anything else is treated as a file path: a missing file gives 7, other exceptions give
        // 2, and the file stream is closed whatever happens.
        FileInputStream cs = null;
        try {
            cs = new FileInputStream(stream);
            return decodeStreamAndDraw(cs, x, y, w, h, dither);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 7;
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 按样式绘制文本
     *
     * @param content
     * @param x       rx
     * @param y       ry
     * @param w       width
     * @param h       height
     * @return
     */
    @Override
    public final int drawStyledText(String content, int x, int y, int w, int h, int fontSize, int style, float linSpace, boolean multiline, boolean wordWrap) {

        // Blank content is rejected before checkReady, so no page is started for it.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(content.trim()))
            return 1;

        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }
        // A missing or unparsable FONT_ANTI_COLOR value counts as off.
        LooseBoolean fontAntiColor = LooseBoolean.parse(attributes.get("FONT_ANTI_COLOR"));
        // Inverted text fills the box in the current colour first, then draws the text in white.
        // Afterwards the paint turns black again for later calls.
        if (fontAntiColor != null && fontAntiColor.value) {
            fillRect(x, y, w, h);
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(Color.BLACK);
        }
        // 1 is bold, 2 italic (skew -0.6), 3 both, 4 underline, 8 strikethrough and 0 plain, with
        // each flag turned off again afterwards; any other style gives 1. multiline reaches
        // drawTextBlock's single (key column) parameter and wordWrap its multiLine (wrapping)
        // parameter.
        switch (style) {
            case 1: {
                paint.setFakeBoldText(true);
                errCode = drawTextBlock(content, x, y, w, h, fontSize, linSpace, multiline, wordWrap);
                paint.setFakeBoldText(false);
                break;
            }
            case 2: {
                paint.setTextSkewX(-0.6f);
                errCode = drawTextBlock(content, x, y, w, h, fontSize, linSpace, multiline, wordWrap);
                paint.setTextSkewX(0f);
                break;
            }
            case 3: {
                paint.setFakeBoldText(true);
                paint.setTextSkewX(-0.6f);
                errCode = drawTextBlock(content, x, y, w, h, fontSize, linSpace, multiline, wordWrap);
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0f);
                break;
            }
            case 4: {
                paint.setUnderlineText(true);
                errCode = drawTextBlock(content, x, y, w, h, fontSize, linSpace, multiline, wordWrap);
                paint.setUnderlineText(false);

                break;
            }
            case 8: {
                paint.setStrikeThruText(true);
                errCode = drawTextBlock(content, x, y, w, h, fontSize, linSpace, multiline, wordWrap);
                paint.setStrikeThruText(false);
                break;

            }
            case 0: {
                errCode = drawTextBlock(content, x, y, w, h, fontSize, linSpace, multiline, wordWrap);
                break;
            }
            default: {
                errCode = 1;
                break;
            }
        }
        // Reset on every path, including an unknown style, so later calls draw in black.
        paint.setColor(Color.BLACK);

        return errCode;
    }

    /**
     * 逐字符绘制文本，支持以反斜杠开头的样式转义（如 \b, \i, \r）
     *
     * @param content
     * @param x
     * @param y
     * @param w
     * @param h
     * @param style
     * @return
     */
    @Override
    public final int drawTextAt(String content, int x, int y, int w, int h, int fontSize, int style) {
        // Draws text one character at a time so that backslash escapes in the text can switch
        // style partway through a line; lines come from wrapText.
        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }
        // Works on a copy, so neither the style set here nor the inline escapes change the shared
        // paint.
        Paint newP = new Paint(this.paint);
        switch (style) {
            case 1: {
                newP.setTextSkewX(0f);
                newP.setStrikeThruText(false);
                newP.setUnderlineText(false);
                newP.setFakeBoldText(true);
                break;
            }
            case 2: {
                newP.setFakeBoldText(false);
                newP.setStrikeThruText(false);
                newP.setUnderlineText(false);
                newP.setTextSkewX(-0.6f);
                break;
            }
            case 3: {
                newP.setStrikeThruText(false);
                newP.setUnderlineText(false);
                newP.setFakeBoldText(true);
                newP.setTextSkewX(-0.6f);

                break;
            }
            case 4: {
                newP.setFakeBoldText(false);
                newP.setTextSkewX(0f);
                newP.setStrikeThruText(false);
                newP.setUnderlineText(true);
                break;
            }
            case 8: {
                newP.setFakeBoldText(false);
                newP.setTextSkewX(0f);
                newP.setUnderlineText(false);
                newP.setStrikeThruText(true);

                break;

            }
            default: {
                newP.setFakeBoldText(false);
                newP.setTextSkewX(0f);
                newP.setStrikeThruText(false);
                newP.setUnderlineText(false);
                break;
            }
        }

        // Checked only after the copied paint is styled; the copy is thrown away, so the order has
        // no effect on shared state.
        if (content == null || w < 0 || h < 0 || fontSize < 0) {

            return 1;
        }
        // Whitespace-only content draws nothing and still returns 0.
        if (content.trim() == null || content.trim().equalsIgnoreCase("")) {

            return 0;
        }

        //字体高度为0时以高度为准
        if (fontSize <= 0) {
            // A zero font size takes the box height; if that is 0 too, the call fails with 1.
            if (h <= 0) {
                return 1;
            }
            fontSize = h;
        }
        //单位转换
        float rw = toPixels(w);
        // The unit conversion can also give 0, so the same fallback is applied again in pixels.
        float rh = toPixels(h);
        float rfontSize = toPixels(fontSize);
        if (rw < 0 || rh < 0 || rfontSize < 0) {
            return 1;
        }
        if (rfontSize <= 0) {
            if (rh <= 0) {
                return 1;
            }
            rfontSize = rh;
        }

        // At 90 or 270 the layout swaps width and height, as in drawTextBlock.
        float canvasWidth = pickWidth(rw, rh, rotation);
        float canvasHeight = pickHeight(rw, rh, rotation);

        if (canvasWidth < 0 || canvasHeight < 0) {
            return 1;
        }

        newP.setStyle(Paint.Style.FILL);
        newP.setTextSize(rfontSize);
        // With no width the lines break only at '\n'; the escapes stay in the lines so they can be
        // applied again while drawing.
        List<String> lines = wrapText(content, canvasWidth <= 0 ? Float.MAX_VALUE : canvasWidth, new Paint(newP));
        if (lines == null || lines.size() <= 0) {
            return 2;
        }

        // measureLineWidth applies each escape to mPaint itself, so styles carry from one measured
        // line to the next, as they do while drawing.
        Paint mPaint = new Paint(newP);
        float maxWidth = 0;
        for (String line : lines) {//获取实际绘制的最大宽度
            float charWidth = measureLineWidth(line, mPaint);
            if (charWidth > maxWidth) {
                maxWidth = charWidth;
            }
        }
        float textHei;
        float textWid;
        textWid = maxWidth;
        // The scratch bitmap is as wide as the widest line and as tall as all lines, each capped
        // to the box.
        textWid = canvasWidth > 0 && textWid > canvasWidth ? canvasWidth : textWid;

        Paint.FontMetrics fm = newP.getFontMetrics();
        float lineHei = fm.descent - fm.ascent;
        textHei = lines.size() * lineHei + 0.1f;

        textHei = canvasHeight > 0 && textHei > canvasHeight ? canvasHeight : textHei;

        Bitmap bitmap = createBlankBitmap(Math.round((float) Math.ceil(textWid)), Math.round((float) Math.ceil(textHei)), Bitmap.Config.ARGB_8888, Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        int h2 = (int) (textHei / lineHei + (textHei % lineHei > rfontSize ? 1 : 0));
        h2 = h2 <= 0 ? 1 : h2;
        h2 = h2 > lines.size() ? lines.size() : h2;

        float startW = 0;//起点偏移量
        float lineWidth = 0;
        float[] charWidths = new float[1];
        // Escapes change newP itself, so a style turned on in one line stays on in later lines
        // until \r.
        for (int j = 0; j < h2; j++) {

            mPaint = new Paint(newP);
            //实际宽度
            lineWidth = measureLineWidth(lines.get(j), mPaint);
            // Per-line alignment inside textWid; a line wider than textWid starts at 0.
            if (hAlign == 1) {
                startW = (textWid - lineWidth) / 2;
            } else if (hAlign == 2) {
                startW = textWid - lineWidth;
            } else {
                startW = 0;
            }

            if (startW < 0) {
                startW = 0;
            }

            String txt = lines.get(j);
            boolean escaped = false;
            char ch = ' ';
            float charWidth = 0;
            mPaint = new Paint(newP);
            float skewX = 0;
            float offset = 0;//行内偏移宽度

            // A backslash starts an escape. A style letter changes newP and is not drawn; any
            // other escaped character is drawn without its backslash, so "\x" shows x and a
            // doubled backslash shows one.
            for (char charVal : txt.toCharArray()) {

                if (charVal == '\\' && !escaped) {
                    escaped = true;
                    continue;
                }
                if (escaped) {
                    escaped = false;
                    if (isStyleCode(charVal)) {
                        // When \r ends italics, the last glyph's advance is replaced by its
                        // slanted bounds width, so the next character does not overlap it.
                        if (skewX < 0 && ch != ' '
                                && ((charVal == 'r') || (charVal == 'R'))) {//样式恢复则算上最后一个文字的斜体宽度
                            Rect rect = new Rect();
                            mPaint.getTextBounds(ch + "", 0, 1, rect);
                            offset = offset - charWidth + rect.width();
                            ch = ' ';
                        }
                        applyStyleCode(charVal, newP);
                        continue;
                    }

                    //非识别样式
                }

                // Baseline of line j is -ascent + j x line height.
                canvas.drawText(charVal + "", startW + offset, 0f - fm.ascent + j * lineHei, newP);
                // Each character's advance comes from the current style and moves the pen for the
                // next character.
                charWidths[0] = 0;
                newP.getTextWidths(charVal + "", charWidths);
                charWidth = charWidths[0];

                offset = offset + charWidth;
                skewX = newP.getTextSkewX();
                mPaint = new Paint(newP);
                ch = charVal;
            }

        }

        // Placed with whatever style newP had at the end of the text.
        drawBitmapAligned(bitmap, toPixels(x), toPixels(y), rw, rh, newP);

        return 0;
    }

    /**
     * 判断是 r R b B i I s S u U
     *
     * @param c
     * @return
     */
    public static boolean isStyleCode(final char c) {
        // Style letters: b bold, i italic, s strikethrough, u underline, r reset, in either case.
        return c == 'r' || c == 'R' || c == 'b' || c == 'B' || c == 'i' || c == 'I' || c == 's' || c == 'S'
                || c == 'u' || c == 'U';
    }

    public static void applyStyleCode(char charCode, Paint paint) {
        // Effects add up on the given paint until r, which clears all four; any other character
        // leaves it unchanged.
        switch (charCode) {
            case 'B':
            case 'b': {
                paint.setFakeBoldText(true);
                break;
            }
            case 'I':
            case 'i': {
                paint.setTextSkewX(-0.6f);
                break;
            }
            case 'R':
            case 'r': {
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0f);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
                break;
            }
            case 'S':
            case 's': {
                paint.setStrikeThruText(true);
                break;
            }
            case 'U':
            case 'u': {
                paint.setUnderlineText(true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 按最大宽度拆分为多行，保留样式转义字符
     *
     * @param text
     * @param maxWidth
     * @param paint
     * @return
     */
    public static List<String> wrapText(String text, float maxWidth, Paint paint) {
        // Breaks text at '\n' and wherever the next character would pass maxWidth. The escapes
        // stay in the output and take no width; null text gives null.
        if (text == null) {
            return null;
        }
        // Measured on a copy, so escape styles do not change the caller's paint.
        Paint mPaint = new Paint(paint);
        List<String> lines = new ArrayList<>();
        boolean lineStart = true;
        float lineWidth = 0f;
        String line = "";
        boolean escaped = false;
        for (int index = 0; index < text.length(); index++) {
            char charVal = text.charAt(index);
            // An empty line is kept only at the start of a line: "a\n\nb" gives a, "", b and "\na"
            // gives "", a, while "a\n" gives just a.
            if (charVal == '\n') {
                if (line != null && !line.equalsIgnoreCase("") || lineStart) {
                    lines.add(line);
                }
                lineStart = true;
                lineWidth = 0f;
                line = "";
            } else {
                // The backslash is kept in the line with no width, and the next character decides
                // whether it was a style escape.
                if (charVal == '\\' && !escaped) {
                    line = line + charVal;
                    escaped = true;
                } else {
                    if (escaped) {
                        if (isStyleCode(charVal)) {
                            line = line + charVal;
                            //样式恢复时加上斜体的额外宽度
                            if (mPaint.getTextSkewX() < 0f && (charVal == 'r' || charVal == 'R')) {
                                // Ending italics adds the slant overhang, text size x |skew|; size
                                // 20 at skew -0.6 adds 12.
                                lineWidth += mPaint.getTextSize() * Math.abs(mPaint.getTextSkewX());
                            }
                            applyStyleCode(charVal, mPaint);
                            escaped = false;
                            lineStart = false;
                            continue;
                        }
                        escaped = false;
                    }
                    // A character wider than maxWidth on an empty line is still placed alone on
                    // that line, because an empty line is never emitted.
                    float[] charWidths = {0f};
                    mPaint.getTextWidths(String.valueOf(charVal), charWidths);
                    if (charWidths[0] + lineWidth > maxWidth) {
                        if (line != null && !line.equalsIgnoreCase("")) {
                            lines.add(line);
                        }
                        lineWidth = 0f;
                        line = "";
                    }
                    line = line + charVal;
                    lineWidth += charWidths[0];
                }
                lineStart = false;
            }
        }
        // The last line is added only if non-empty.
        if (line != null && !line.equalsIgnoreCase("")) {
            lines.add(line);
        }
        return lines;
    }

    /**
     * 计算每行的实际宽度，不简单依赖paint.measureText（）
     *
     * @param line
     * @param paint
     * @return
     */
    public static float measureLineWidth(String line, Paint paint) {
        // Sums character advances, skipping escapes; where italics end, mid-line or at the end,
        // the last glyph's advance is replaced by its bounds width, plus 1 px at the end.
        if (line == null)
            return 0;
        float wid = 0f;

        float charWidth = 0;
        // mPaint is a snapshot taken before each style change, so the last glyph is measured with
        // the style it was drawn in.
        Paint mPaint = new Paint(paint);
        boolean escaped = false;
        char ch = ' ';
        float skewX = 0;
        for (char charVal : line.toCharArray()) {

            if (charVal == '\\' && !escaped) {
                escaped = true;
                continue;
            }

            if (escaped) {
                escaped = false;
                if (isStyleCode(charVal)) {
                    if (skewX < 0 && ch != ' '
                            && ((charVal == 'r') || (charVal == 'R'))) {//样式恢复则算上最后一个文字的斜体宽度
                        Rect rect = new Rect();
                        mPaint.getTextBounds(ch + "", 0, 1, rect);
                        wid = wid - charWidth + rect.width();
                        ch = ' ';

                    }
                    // Escapes are applied to the paint argument itself, so after the call it
                    // carries the line's final style.
                    applyStyleCode(charVal, paint);
                    continue;
                }
            }

            float[] charWidths = new float[1];
            paint.getTextWidths(charVal + "", charWidths);
            charWidth = charWidths[0];

            wid = wid + charWidth;
            skewX = paint.getTextSkewX();
            mPaint = new Paint(paint);
            ch = charVal;

        }
        //最后个文字包含斜体时，使用最后一个字符的边界宽度
        if (skewX < 0 && ch != ' ') {
            // A line that ends in italics uses the last glyph's bounds width plus 1 instead of its
            // advance.
            Rect rect = new Rect();
            paint.getTextBounds(ch + "", 0, 1, rect);
            wid = wid - charWidth + (rect.width() + 1);

        }
        return wid;
    }

    public static float pickWidth(float width, float height, int rotation) {
        // 90 and 270 swap the axes: a 300x100 box at 90 degrees is laid out 100 wide and 300 tall.
        float result = width;
        if (rotation == 90 || rotation == 270) {
            result = height;
        }
        return result;
    }

    public static float pickHeight(float width, float height, int rotation) {
        // Counterpart of pickWidth for the layout height.
        float result = height;
        if (rotation == 90 || rotation == 270) {
            result = width;
        }
        return result;
    }

    @Override
    public final int fitFontSize(String text, int x, int y, int w, int h, int fontSize, float linSpace) {
        // Returns, in units, the font size that drawTextBlock's shrink loop would reach for this
        // box; invalid input returns fontSize unchanged. It does not start a page and works before
        // initPage.
        if (TextUtils.isEmpty(text) || w < 0 || h < 0 || fontSize <= 0) {
            return fontSize;
        }
        float rw = toPixels(w);
        float rh = toPixels(h);
        float rfontSize = toPixels(fontSize);

        float canvasWidth = pickWidth(rw, rh, rotation);
        float canvasHeight = pickHeight(rw, rh, rotation);

        // A fresh paint from the attributes leaves the shared paint's size and style alone.
        Paint paint = createPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(rfontSize);

        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;//文字高度
        float lineHeight = textHeight + textHeight * linSpace;//加上行间距的行高

        // Always wraps with no key column, and linSpace is not clamped here as it is in
        // drawTextBlock.
        List<String[]> lineList = splitColumns(text, canvasWidth, paint, false);

        // Shrinks by 5% per pass until the rows fit, as in drawTextBlock; with no height the size
        // is returned unchanged.
        while ((canvasHeight > 0) && (lineList.size() * lineHeight > canvasHeight)) {
            rfontSize *= 0.95f;//每次减小5%
            paint.setTextSize(rfontSize);
            metrics = paint.getFontMetrics();
            textHeight = metrics.descent - metrics.ascent;//文字高度
            lineHeight = textHeight + textHeight * linSpace;//加上行间距的行高
            lineList = splitColumns(text, canvasWidth, paint, false);
        }

        if (unitMode == 1) {
            rfontSize = (float) Math.ceil(rfontSize / dotsPerMm * 100f);
        } else {
            rfontSize = (float) Math.ceil(rfontSize);
        }


        return (int) rfontSize;
    }

    public static float measureKeyWidth(String text, Paint paint, float canvasWidth) {
        // Returns the widest "key:" prefix among the lines; lines without a key count as 0.
        if (TextUtils.isEmpty(text))
            return 0f;
        List<String[]> split = splitLines(text, paint, canvasWidth, true);
        float maxWidth = 0f;

        float lineWidth = 0f;
        for (String[] subLine : split) {
            lineWidth = paint.measureText(subLine[0]);
            if (lineWidth > maxWidth)
                maxWidth = lineWidth;
        }
        return maxWidth;
    }

    public static Bitmap createBlankBitmap(int w, int h, Bitmap.Config config, int defaultColor) {
        // The bitmap is cleared to transparent.
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        return bitmap;
    }

    public static List<String[]> splitLines(String text, Paint paint, float canvasWidth, boolean key) {

        // Each row is {key, body}; the key stays empty unless key is set and a colon is found.
        List<String[]> list = new ArrayList<String[]>();
        if (TextUtils.isEmpty(text))
            return list;
        // String.split drops trailing empty strings, so trailing newlines make no rows.
        String[] lines = text.split("\n");
        String prefix = null;//key
        for (String line : lines) {
            String[] subLine = new String[]{"", line};
            if (key) {
                // The key ends at the earlier of an ASCII ':' or a full-width '：', and must start
                // after position 0; "Name:Bob" gives "Name:" and "Bob".
                int idx0 = line.indexOf(':');
                int idx1 = line.indexOf('：');
                int idx = idx0 > 0 && idx1 > 0 ? (idx0 > idx1 ? idx1 : idx0) : (idx0 > 0 ? idx0 : idx1);
                if (idx > 0) {

                    prefix = line.substring(0, idx + 1);
                    // A key as wide as the width or wider is not split off, and the whole line
                    // stays in the body.
                    if (canvasWidth <= 0 || paint.measureText(prefix) < canvasWidth) {
                        subLine[0] = line.substring(0, idx + 1);
                        subLine[1] = line.substring(idx + 1);
                    }
                }
            }
            list.add(subLine);
        }

        return list;
    }

    public static List<String[]> splitColumns(String text, float canvasWidth, Paint paint, boolean single) {
        // Rows are wrapped character by character to the body width; returns null for empty text,
        // and a zero width means unlimited.
        if (TextUtils.isEmpty(text))
            return null;
        if (canvasWidth <= 0) {
            canvasWidth = Float.MAX_VALUE;
        }
        // With single, the body width is what is left after the widest key.
        float separatorWidth = measureKeyWidth(text, paint, canvasWidth);
        float bodyWidth = single ? canvasWidth - separatorWidth : canvasWidth;

        float width = 0f;
        List<String[]> lineList = splitLines(text, paint, canvasWidth, single);
        String key;
        String val;
        List<String[]> newLineList = new ArrayList<>();
        for (String[] lines : lineList) {
            int pos = 0;
            key = lines[0];
            val = lines[1];

            for (int i = 0; i < val.length(); i++) {


                // Measures from the row start to the current character; when that goes past the
                // body width, the row ends just before it, and continuation rows get an empty key
                // so they stay in the body column. With 20 px characters and a 50 px body, "abcde"
                // gives "ab", "cd", "e".
                width = paint.measureText(val.substring(pos, i + 1));
                if (width > bodyWidth) {
                    newLineList.add(new String[]{key, val.substring(pos, i)});
                    //reset
                    pos = i;
                    key = "";
                }
            }
            newLineList.add(new String[]{key, val.substring(pos)});
        }

        return newLineList;
    }

    /**
     * 两列排版宽度测量方法
     *
     * @param lineList
     * @param paint
     * @return
     */
    public static float measureColumnsWidth(Iterable<String[]> lineList, Paint paint) {
        // Widest key plus body over all rows; null rows are skipped and missing entries count as
        // empty.
        if (lineList == null)
            return 0;
        float maxWidth = 0;
        float width = 0;
        float separatorWidth = 0;
        float bodyWidth = 0;
        for (String[] lines : lineList) {
            if (lines == null)
                continue;
            String key = lines.length > 0 ? lines[0] : "";

            String val = lines.length > 1 ? lines[1] : "";

            separatorWidth = TextUtils.isEmpty(key) ? 0 : paint.measureText(key);
            bodyWidth = TextUtils.isEmpty(val) ? 0 : paint.measureText(val);

            width = separatorWidth + bodyWidth;
            if (width > maxWidth) {
                maxWidth = width;
            }

        }

        return maxWidth;
    }

    /**
     * 当前页可绘制时返回0，否则开始新页
     *
     * @return
     */
    public final int checkReady() {

        // A ready page with at least one bitmap means nothing to do; otherwise beginPage may
        // initialise as well.
        return ((pages != null && pages.size() > 0) && this.pageReady) ? 0 : beginPage();
    }

    @Override
    public final int fillRect(int x, int y, int w, int h) {
        // The edges are x to x+w and y to y+h, in units, each converted to pixels; the fill uses
        // the paint's current colour.
        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }

        if (w < 0 || h < 0) {
            return 1;
        }

        // The paint goes back to STROKE afterwards, which the shared paint holds by default.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(toPixels(x), toPixels(y), toPixels(w + x), toPixels(h + y), paint);
        paint.setStyle(Paint.Style.STROKE);
        return 0;
    }

    @Override
    public final int fillOval(int x, int y, int w, int h) {
        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }

        if (w < 0 || h < 0) {
            return 1;
        }

        paint.setStyle(Paint.Style.FILL);
        // The oval fills its bounding box, with x, y as the top-left corner.
        canvas.drawOval(new RectF(toPixels(x), toPixels(y), toPixels(x + w), toPixels(y + h)), paint);
        paint.setStyle(Paint.Style.STROKE);
        return 0;
    }

    @Override
    public final int fillRoundRect(int x, int y, int w, int h, int r1, int r2) {
        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }

        if (w < 0 || h < 0 || r1 < 0 || r2 < 0) {
            return 1;
        }

        paint.setStyle(Paint.Style.FILL);
        RectF rect = new RectF(toPixels(x), toPixels(y), toPixels(w + (x)), toPixels(h + (y)));
        // r1 and r2 are the horizontal and vertical corner radii, converted like any other length.
        canvas.drawRoundRect(rect, toPixels(r1), toPixels(r2), paint);
        paint.setStyle(Paint.Style.STROKE);
        return 0;
    }

    @Override
    public final int drawDashedPath(int startX, int startY, int desX, int desY, int strokeWidth, int[] intervals, int patternLen) {

        // Draws a dashed line by cycling the first patternLen intervals (dash, gap, dash, ...)
        // along the segment; even-indexed pieces are drawn through drawStrokedLine.
        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }
        if (intervals == null || intervals.length <= 0 || patternLen <= 0 || strokeWidth < 0) {
            return 1;
        }

        // The stroke width is set here and passed to each dash as well.
        float stePx = toPixels(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stePx);
        float ox;
        float oy;
        float rx;
        float ry;

        // The endpoints are ordered so the path runs from the smaller x; with equal x it starts
        // from the destination point.
        if (startX < desX) {
            ox = toPixels(startX);
            oy = toPixels(startY);
            rx = toPixels(desX);
            ry = toPixels(desY);
        } else {

            ox = toPixels(desX);
            oy = toPixels(desY);
            rx = toPixels(startX);
            ry = toPixels(startY);
        }

        //计算原线段长度
        double lineLength = Math.sqrt(Math.pow(ox - rx, 2) + Math.pow(oy - ry, 2));

        //间隔不能为负，且至少有一个为正
        boolean valid = intervals.length > 0 && patternLen > 0 && !(lineLength <= 0);
        // A zero-length line, or intervals without a positive entry, gives 1, and any negative
        // interval also gives 1.
        if (valid) {
            valid = false;
            for (int interval : intervals) {
                if (interval < 0)
                    return 1;
                if (interval > 0)
                    valid = true;
            }
        }

        if (!valid)
            return 1;
        //循环使用间隔，直到覆盖整条线段
        List<Float> vals = new ArrayList<>();
        // patternLen is capped at the number of intervals. Both drawDashedLine overloads pass
        // the full array length.
        if (intervals.length < patternLen) {
            patternLen = intervals.length;
        }
        int next;
        double dashLen = 0;
        // Cycles the intervals until their sum reaches the line length. Example: intervals [30,
        // 10] px on a 100 px line give 30, 10, 30, 10, 30, a sum of 110, so the last piece is
        // trimmed to 20.
        for (int lenIndex = 0; dashLen < lineLength && lenIndex < patternLen; lenIndex = next) {
            next = lenIndex + 1;
            float val = toPixels(intervals[lenIndex]);
            if (val < 0)
                return 1;
            dashLen += val;
            vals.add(val);
            if (next >= patternLen) {
                next = 0;
            }
        }

        if (dashLen > lineLength && vals.size() > 0) {
            //最后一段虚线不能超过长度
            int tail = vals.size() - 1;
            float trimmed = (float) (vals.get(tail) - (dashLen - lineLength));
            vals.set(tail, trimmed < 0 ? 0f : trimmed);
        }
        if (vals.size() > 0) {
            // Vertical lines give an infinite slope: negative infinity means the end is below, so
            // y grows, and positive infinity means it is above.
            double slope = slopeOf(ox, oy, rx, ry);
            boolean show = true; // 实线段与空白段交替
            float[] linePoints = new float[]{ox, oy, 0f, 0f};
            for (float val : vals) {

                //计算点位置
                double sx = linePoints[0];
                double sy = linePoints[1];
                double ex;
                double ey;

                // Each step moves val along the unit direction (1, |s|) / sqrt(s²+1), with y
                // rising or falling by the sign of the slope, toward the end point.
                if (slope == Double.NEGATIVE_INFINITY) {//垂直
                    ex = sx;
                    ey = sy + val;
                } else if (slope == Double.POSITIVE_INFINITY) {//垂直
                    ex = sx;
                    ey = sy - val;
                } else if (slope >= 0) {

                    ex = sx + Math.sqrt(1f / (Math.pow(slope, 2) + 1)) * val;
                    ey = sy + val * Math.sqrt(Math.pow(slope, 2) / (Math.pow(slope, 2) + 1));
                } else if (slope < 0) {
                    ex = sx + Math.sqrt(1f / (Math.pow(slope, 2) + 1)) * val;
                    ey = sy - val * Math.sqrt(Math.pow(slope, 2) / (Math.pow(slope, 2) + 1));
                } else {
                    ex = 0;
                    ey = 0;
                }

                linePoints[2] = (float) ex;
                linePoints[3] = (float) ey;
                //绘制
                if (show) {
                    // A failure while drawing a dash stops the line and returns its code.
                    int resultCode = drawStrokedLine(linePoints[0], linePoints[1], linePoints[2], linePoints[3], stePx);
                    if (resultCode != 0) {
                        return resultCode;
                    }
                }

                //更新点
                show = !show;
                // The next piece starts where this one ended, whether it was drawn or skipped.
                linePoints[0] = linePoints[2];//sx = ex
                linePoints[1] = linePoints[3];//sy = ey
            }
            return 0;
        }

        return 1;
    }


    public static double slopeOf(double sx, float sy, double ex, double ey) {
        // dy/dx computed in double; equal x gives an infinity whose sign follows dy.
        return (sy - ey) / (sx - ex);
    }

    @Override
    public final int drawLine(int startX, int startY, int desX, int desY, int strokeWidth) {
        // Converts to pixels and hands the work to drawStrokedLine, which uses strokeMode.
        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }
        if (strokeWidth < 0) {
            return 1;
        }


        float ox, oy, rx, ry;
        ox = toPixels(startX);
        oy = toPixels(startY);
        rx = toPixels(desX);
        ry = toPixels(desY);
        float rfs = toPixels(strokeWidth);

        return drawStrokedLine(ox, oy, rx, ry, rfs);

    }

    public final int drawStrokedLine(float ox, float oy, float rx, float ry, float stePx) {
        // The caller must have a ready page; unlike the public draw methods this does not call
        // checkReady.
        if (stePx < 0)
            return 1;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stePx);
        if (strokeMode != 0) {
            // Vertical lines are drawn unshifted in both modes.
            if (ox == rx) {
                canvas.drawLine(ox, oy, rx, ry, paint);
            } else {
                double slope = slopeOf(ox, oy, rx, ry);
                float[] linePoint = new float[]{ox, oy, rx, ry};
                double moreX = 0;
                double moreY = 0;
                // In mode 1 a sloped or horizontal line is moved by half the stroke along the
                // normal (-s, 1) / sqrt(s²+1), so the stroke lies on one side of the given line. A
                // horizontal 4 px line at y=10 is drawn centred at 12 and covers 10 to 14.
                stePx /= 2;
                if (slope > 0) {

                    moreY = (1d / Math.sqrt((Math.pow(slope, 2)) + 1)) * stePx;
                    moreX = slope * moreY;
                    linePoint[0] = (float) (linePoint[0] - moreX);
                    linePoint[1] = (float) (linePoint[1] + moreY);
                    linePoint[2] = (float) (linePoint[2] - moreX);
                    linePoint[3] = (float) (linePoint[3] + moreY);
                } else if (slope < 0) {
                    moreY = (1d / Math.sqrt((Math.pow(slope, 2)) + 1)) * stePx;
                    moreX = Math.abs(slope) * moreY;
                    linePoint[0] = (float) (linePoint[0] + moreX);
                    linePoint[1] = (float) (linePoint[1] + moreY);
                    linePoint[2] = (float) (linePoint[2] + moreX);
                    linePoint[3] = (float) (linePoint[3] + moreY);
                } else {
                    linePoint[1] = linePoint[1] + stePx;
                    linePoint[3] = linePoint[3] + stePx;
                }

                canvas.drawLine(linePoint[0], linePoint[1], linePoint[2], linePoint[3], paint);


            }
        } else {//外
            canvas.drawLine(ox, oy, rx, ry, paint);
        }
        return 0;
    }

    @Override
    public final int drawCircle(int x, int y, int r, int strokeWidth) {
        // r serves as both width and height of the bounding box, whose top-left is x, y.
        return drawOvalOutline(x, y, r, r, strokeWidth);
    }

    /**
     * 以水平垂直方向为边界画椭圆
     *
     * @param x
     * @param y
     * @param w
     * @param h
     * @return
     */
    @Override
    public final int drawOvalOutline(int x, int y, int w, int h, int strokeWidth) {
        // Strokes the oval inside the box x..x+w, y..y+h, inset by strokeHalfWidth and
        // strokeOffset.
        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }
        if (strokeWidth < 0 || w < 0 || h < 0) {
            return 1;
        }
        paint.setStyle(Paint.Style.STROKE);
        float rfs = toPixels(strokeWidth);
        paint.setStrokeWidth(rfs);
        // Mode 1 insets every side by half the stroke, so stroke 20 on 0..100 draws the path at
        // 10..90 and the paint covers 0..100. Mode 0 leaves left and top and pulls right and
        // bottom in by the whole stroke.
        int offsetX = strokeHalfWidth(strokeWidth);
        int offsetY = strokeHalfWidth(strokeWidth);
        int offX = strokeOffset(strokeWidth);
        int offY = strokeOffset(strokeWidth);
        canvas.drawOval(new RectF(toPixels(x + offsetX), toPixels(y + offsetY), toPixels(x + w + offX), toPixels(y + h + offY)), paint);
        return 0;
    }


    public final int strokeHalfWidth(int strokeWidth) {
        // Integer division in units: stroke 3 gives 1.
        return strokeMode != 0 ? strokeWidth / 2 : 0;
    }

    public final int strokeOffset(int strokeWidth) {
        // Offset for the right and bottom edges: -stroke/2 in mode 1, the whole -stroke in mode 0.
        return strokeMode != 0 ? -(strokeWidth / 2) : -strokeWidth;
    }

    @Override
    public final int drawRectOutline(int x, int y, int w, int h, int strokeWidth) {
        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }

        if (strokeWidth < 0 || w < 0 || h < 0) {
            return 1;
        }
        paint.setStyle(Paint.Style.STROKE);
        float rfs = toPixels(strokeWidth);
        paint.setStrokeWidth(rfs);
        // Same insets as drawOvalOutline, worked out in units before conversion.
        int l = x + strokeHalfWidth(strokeWidth);
        int t = y + strokeHalfWidth(strokeWidth);
        int r = x + w + strokeOffset(strokeWidth);
        int b = y + h + strokeOffset(strokeWidth);
        canvas.drawRect(toPixels(l), toPixels(t), toPixels(r), toPixels(b), paint);
        return 0;
    }

    @Override
    public final int drawRoundRectOutline(int x, int y, int w, int h, int r1, int r2, int strokeWidth) {
        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }
        if (strokeWidth < 0 || w < 0 || h < 0 || r1 < 0 || r2 < 0) {
            return 1;
        }
        paint.setStyle(Paint.Style.STROKE);
        float rfs = toPixels(strokeWidth);
        paint.setStrokeWidth(rfs);
        int l = x + strokeHalfWidth(strokeWidth);
        int t = y + strokeHalfWidth(strokeWidth);
        int r = x + w + strokeOffset(strokeWidth);
        int b = y + h + strokeOffset(strokeWidth);
        canvas.drawRoundRect(new RectF(toPixels(l), toPixels(t), toPixels(r), toPixels(b)), toPixels(r1), toPixels(r2), paint);
        return 0;
    }

    @Override
    public final int setRotation(int angle) {

        // 1 to 3 are quarter turns and 0, 90, 180 and 270 are degrees; anything else gives 1 and
        // leaves the rotation as it was.
        if (angle == 1 || angle == 2 || angle == 3) {
            this.rotation = angle * 90;
        } else if (angle == 0 || angle == 90 || angle == 180 || angle == 270) {
            this.rotation = angle;
        } else {
            return 1;
        }
        return 0;
    }

    @Override
    public final int getHAlign() {
        return hAlign;
    }

    @Override
    public final int setHAlign(int mode) {
        if (mode == 0 || mode == 1 || mode == 2) {
            this.hAlign = mode;
        } else if (mode == 3) {
            // Mode 3 leaves hAlign as it is and only turns on alignExtended.
            this.alignExtended = true;
        } else {
            return 1;
        }
        return 0;
    }

    @Override
    public final int getVAlign() {
        return vAlign;
    }

    @Override
    public final int setVAlign(int mode) {
        // Only 0, 1 and 2 are accepted; there is no extended mode here.
        if (mode == 0 || mode == 1 || mode == 2) {
            this.vAlign = mode;
        } else {
            return 1;
        }
        return 0;
    }

    @Override
    public final int getStrokeMode() {
        return this.strokeMode;
    }

    @Override
    public final int setStrokeMode(int mode) {
        // Only 0 and 1 are accepted.
        if (mode == 0 || mode == 1) {
            this.strokeMode = mode;
        } else {
            return 1;
        }
        return 0;
    }

    @Override
    public final int prepareCanvas(int w, int h, int margin, int orientation, int unit, String outputPath) {
        // The page bitmap itself is created by the first draw call through checkReady.
        int result = initPage(w, h, margin, orientation, unit, outputPath);
        if (result == 0) {
            // Marks that the job was opened here, so finishPage only closes the current page and
            // leaves the rest to endPage.
            this.pendingReset = true;
        }
        return result;
    }

    @Override
    public final int finishPage() {

        // Without pendingReset, for example after beginPage had to reinitialise, finishPage ends
        // the whole job.
        if (!this.pendingReset) {
            return this.endPage();
        }

        // Clearing pageReady makes the next draw start a new page bitmap in the same job.
        this.pageReady = false;
        return 0;
    }

    @Override
    public final int drawDashedLine(int startX, int startY, int desX, int desY, int strokeWidth, int segSolid, int segSpace) {
        // One dash and one gap, repeated.
        return drawDashedPath(startX, startY, desX, desY, strokeWidth, new int[]{segSolid, segSpace}, 0x2);
    }

    @Override
    public final int drawDashedLine(int startX, int startY, int desX, int desY, int strokeWidth, int seg0, int seg1, int seg2, int seg3) {
        // Two dash and gap pairs, repeated.
        return drawDashedPath(startX, startY, desX, desY, strokeWidth, new int[]{seg0, seg1, seg2, seg3}, 4);
    }

    @Override
    public final int fillCircle(int x, int y, int r) {
        // A filled oval of size r by r.
        return fillOval(x, y, r, r);
    }

    @Override
    public final int drawTextWrapped(String text, int x, int y, int w, int h, int fontSize, int style, float lineSpacing) {
        // A missing or unparsable FONT_WRAP value means wrap.
        LooseBoolean wordWrap = LooseBoolean.parse(attributes.get("FONT_WRAP"));

        return drawStyledText(text, x, y, w, h, fontSize, style, lineSpacing, false, wordWrap == null || wordWrap.value);
    }

    @Override
    public final int drawImageDefault(String text, int x, int y) {
        // Zero size draws the image at its own size, with threshold 192.
        return drawImageDithered(text, x, y, 0, 0);
    }

    @Override
    public final int drawImageDithered(String text, int x, int y, int w, int h) {
        return drawImageFromSource(text, x, y, w, h, 192);
    }

    @Override
    public final int drawStreamDefault(InputStream stream, int x, int y) {
        // Zero size keeps the decoded image's own size.
        return drawImageStream(stream, x, y, 0, 0);
    }

    @Override
    public final int drawQRCode(String text, int x, int y, int w, int h) {
        // Same flow as drawImageAt.
        int errCode = checkReady();
        if (errCode != 0) {
            return errCode;
        }
        return drawQRCodeImage(text, x, y, w, h);
    }

    /**
     * Initialize the params.
     *
     * @param pageWidth
     * @param pageHeight
     * @param margin
     * @param orientation
     * @param unit
     * @param path
     * @return
     */
    public final int initPage(int pageWidth, int pageHeight, int margin, int orientation, int unit, String path) {
        // Orientation 0 to 3 counts quarter turns and 90, 180 and 270 are degrees; all checks run
        // before recyclePages, so a rejected call leaves the current pages as they were.
        if (orientation == 0 || orientation == 1 || orientation == 2 || orientation == 3) {
            orientation *= 90;
        } else if (orientation != 90 && orientation != 180 && orientation != 270) {
            return 1;
        }

        if (pageWidth <= 0 || pageHeight <= 0 || margin < 0) {
            return 1;
        }

        if (unit != 1 && unit != 0) {
            return 1;
        }

        // Earlier pages are recycled unless takePages already handed them out.
        recyclePages();

        // The resolution comes from the device's info when a device is set, otherwise from the
        // configured default or 203.
        if (device != null) {
            this.dpi = device.getPrinterInfo().deviceDPI;
        } else {
            this.dpi = BarcodeWriter.getIntOrDefault(PrinterDefaults.resolution, 203);
        }
        // dotsPerMm and unitMode must be set before the toPixels calls below. Example: 5000 x 3000
        // units at 203 dpi give 399.6 x 239.8 px, and beginPage truncates that to a 399x239
        // bitmap.
        this.dotsPerMm = this.dpi / 25.4f;
        unitMode = unit;
        this.pageHeight = toPixels(pageHeight);
        this.pageWidth = toPixels(pageWidth);

        this.orientation = orientation;
        this.outputPath = path;

        // A new canvas, paint and empty page list; no page bitmap exists until beginPage.
        canvas = new Canvas();
        paint = createPaint();
        pages = new LinkedList<Bitmap>();
        this.margin = toPixels(margin);
        this.drawing = true;
        return 0;
    }

    public final Paint createPaint() {
        // The font is FONT_NAME (".ttf" added when it has no dot), then the fallbacks in order,
        // then Typeface.DEFAULT.
        Paint paint = new Paint();

        Typeface font = null;

        String fontName = (String) attributes.get("FONT_NAME");
        if (!TextUtils.isEmpty(fontName)) {
            if (fontName.indexOf('.') < 0)
                fontName += ".ttf";
            font = loadTypeface(fontName);
        }
        if (font == null) {
            font = loadTypeface("黑体.ttf");
        }
        if (font == null) {
            font = loadTypeface("SIMHEI.ttf");
        }
        if (font == null) {
            font = loadTypeface("FONT.ttf");
        }
        // Black, STROKE, anti-aliased and dithered, with bitmap filtering off.
        paint.setTypeface(font == null ? Typeface.DEFAULT : font);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(false);
        paint.setSubpixelText(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    public static Typeface loadTypeface(String fontName) {
        // Returns null when the font file is not found or cannot be loaded, so createPaint moves
        // on to the next font.
        String fontPath = AssetCopier.getFontFile(fontName, 5601);
        if (fontPath != null) {

            try {
                return Typeface.createFromFile(fontPath);

            } catch (Throwable e) {
                return null;
            }

        }
        return null;
    }

    @Override
    public final int beginPage() {
        //画板状态检查
        if (this.canvas == null || this.paint == null || this.pages == null || !this.drawing) {
            // Missing state or a finished job triggers initPage, using the stored size converted
            // back to units (rounding up can add one unit) and the stored margin, orientation,
            // unit and path.
            int result = initPage(toDots(this.pageWidth), toDots(this.pageHeight), toDots(this.margin), this.orientation, unitMode, this.outputPath);
            // Cleared even after a successful reinit, so finishPage then ends the job through
            // endPage.
            this.pendingReset = false;
            if (result != 0) {
                return result;
            }
        }

        // A ready page that already exists is reused instead of adding another one.
        if ((this.pages.size() > 0 && this.pageReady)) {//当存在已创建，但未被写入的页...
            return 0;
        }
        //创建新页
        Bitmap bitmap = Bitmap.createBitmap((int) this.pageWidth, (int) this.pageHeight, Bitmap.Config.ARGB_8888);
        this.pages.add(bitmap);
        canvas.setBitmap(bitmap);
        canvas.drawColor(this.backgroundColor);
        pageReady = true;
        return 0;

    }

    @Override
    public final int endPage() {
        // With no pages all state is dropped and 5 is returned.
        if (this.pages == null || this.pages.size() <= 0) {
            resetState();
            return 5;
        }
        if (drawing && this.pages != null) {

            int tempAngle = 0;
            // Quarter-turn codes 1 to 3 are accepted as well as degrees; 270 is applied as -90.
            switch (this.orientation) {
                case 1:
                case 90:
                    tempAngle = 90;
                    break;
                case 2:
                case 180:
                    tempAngle = 180;
                    break;
                case 3:
                case 270:
                    tempAngle = -90;
                    break;
                default:
                    break;
            }
            if (tempAngle != 0) {
                for (int i = 0; i < pages.size(); i++) {
                    if (pages.get(i) == null)
                        continue;
                    Matrix matrix = new Matrix();
                    matrix.setRotate(tempAngle, pages.get(i).getWidth() / 2f, pages.get(i).getHeight() / 2f);
                    // If memory runs out, that page stays unrotated and the others are still
                    // turned.
                    try {
                        Bitmap tempBitmap = Bitmap.createBitmap(pages.get(i), 0, 0, pages.get(i).getWidth(), pages.get(i).getHeight(), matrix, true);
                        pages.set(i, tempBitmap);
                    } catch (OutOfMemoryError e) {
                        //内存不足时保留未旋转的页面
                    }

                }
            }
        }


        // The pages are kept for takePages; the job is closed, so the next draw reinitialises.
        this.pageReady = false;
        this.drawing = false;
        this.pendingReset = false;
        return 0;
    }

    public final void recyclePages() {
        if (pages != null) {
            // Pages already handed out belong to the caller and are not recycled, only dropped.
            if (!pagesSent) {
                for (Bitmap bmp : pages) {
                    bmp.recycle();
                }
            }
            this.pages = null;
        }
        pagesSent = false;
        // The canvas and paint are dropped as well, so the next draw goes through initPage again.
        canvas = null;
        paint = null;
        pageReady = false;
        drawing = false;
    }

    @Override
    public final int reset() {
        // Always returns 0, whether or not pages existed.
        this.resetState();
        return 0;
    }

    public final void resetState() {
        // Also clears pendingReset, so a later finishPage does not treat the old job as open.
        recyclePages();
        this.pendingReset = false;
    }

    /**
     * Returns the page list, or null if no pages are available
     *
     * @return
     */
    @Override
    public final List<Bitmap> takePages() {
        // Any nonzero code from collectPages, such as still drawing or no pages, gives null.
        ArrayList<Bitmap> out = new ArrayList<Bitmap>();
        int success = collectPages(out);

        return success == 0 ? out : null;
    }

    public final int collectPages(List<Bitmap> out) {
        // A null list gives 1.
        if (out == null)
            return 1;
        // Pages are only handed out after endPage; until then this gives 8.
        if (this.drawing)
            return 8;

        if (this.pages != null && pages.size() > 0) {
            // The pages are marked as sent so a later initPage or reset drops the list without
            // recycling the caller's bitmaps; an empty list gives 5.
            pagesSent = true;
            for (Bitmap bmp : pages) {
                out.add(bmp);
            }
        } else {
            return 5;
        }

        return 0;
    }

}
