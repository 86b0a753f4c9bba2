/*
 * Turns recorded label elements into one CPCL print job. The add methods only store item objects
 * in per-kind lists. The draw loops then call per-item methods that format each item as command
 * text and append its bytes to dataBuffer through appendBytes, which advances dataLength. build
 * wraps that data with a header and footer chosen by rotate and senseMode, copies all three into
 * buffer and resets dataLength. A job therefore runs init, the add calls, the draw calls in the
 * order the commands should appear, then build; getLength gives the valid byte count of the
 * returned array.
 */
package app.printer;

import android.graphics.Bitmap;
import android.graphics.Paint;

import java.io.UnsupportedEncodingException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/** Maps label printing operations to CPCL printer commands. */
public class PrinterCommandBuilder {
    /**
     * Barcode settings held until drawBarcode formats them; as an inner class each instance
     * belongs to a builder, so addBarcode creates them.
     */
    public class BarcodeItem {
        public String data;
        public int left;
        public int top;
        public String readableText;
        public int height;
        public int narrowWidth;
        public boolean vertical;
    }

    /**
     * QR settings; eccLevel is written verbatim just before "A," on the data line.
     */
    public class QrCodeItem {
        public int left;
        public int top;
        public String content;
        public int cellSize;
        public String eccLevel;
        public boolean vertical;
    }

    /**
     * Bitmap and its top-left position; drawBitmap reduces it to one bit per pixel.
     */
    public class BitmapItem {
        public Bitmap bitmap;
        public int left;
        public int top;
        public boolean vertical;
    }

    /**
     * Corner coordinates and border thickness, emitted unchanged by drawBox.
     */
    public class BoxItem {
        public int x1;
        public int y1;
        public int x2;
        public int y2;
        public int thickness;
    }

    /**
     * End points and thickness; drawLine mirrors the end points when orientation is 2.
     */
    public class LineItem {
        public int x1;
        public int y1;
        public int x2;
        public int y2;
        public int thickness;
    }

    /**
     * In drawText, fontSize 1 to 7 selects font and magnification, rotation 0 to 3 selects the
     * text command, and only bold equal to 1 turns bolding on.
     */
    public class TextItem {
        public int left;
        public int top;
        public String content;
        public int fontSize;
        public int rotation;
        public int bold;
        public boolean inverseLine;
        public boolean underline;
    }

    public static List<Object> pendingCommands = new ArrayList();
    /**
     * Output of build: header, data and footer back to back. build returns this same array each
     * time, so only its first getLength() bytes belong to the latest job, and the next build
     * overwrites it.
     */
    public byte[] buffer = new byte[204800];
    public int bufferLength = 0;
    /**
     * Command bytes gathered by the draw methods. appendBytes writes at dataLength without growing
     * the array, so more than 204800 bytes in one job makes System.arraycopy throw
     * IndexOutOfBoundsException.
     */
    public byte[] dataBuffer = new byte[204800];
    public int dataLength = 0;
    public String model = "Printer";
    public String speed = "56";
    public int offset = 0;
    /**
     * Filled by setInverseLine; each call replaces the previous command, so only the latest
     * inverted text is kept.
     */
    public String inverseLineCommand = "";
    public boolean hasInverseLine = false;
    /**
     * Set by build from rotate and senseMode, and reused if a later build passes a senseMode
     * outside 0 to 3.
     */
    public String footer;
    public String header;
    /**
     * Page size in dots; build writes pageHeight into the first header line and pageWidth into
     * PAGE-WIDTH.
     */
    public int pageHeight;
    public int pageWidth;
    public Paint paint = null;
    /**
     * Element lists filled by the add methods, emptied by init and walked in insertion order by
     * the draw loops.
     */
    public List<TextItem> textItems = new ArrayList();
    public List<LineItem> lineItems = new ArrayList();
    public List<BoxItem> boxItems = new ArrayList();
    public List<BitmapItem> bitmapItems = new ArrayList();
    public List<BarcodeItem> barcodeItems = new ArrayList();
    public List<QrCodeItem> qrCodeItems = new ArrayList();

    public PrinterCommandBuilder() {
    }

    /**
     * Starts a new label: clears every item list and any undrawn data, and stores the page size.
     * bufferLength, header, footer and the inverse line state are left as they were.
     */
    public void init(int width, int height) {
        this.model = "Printer";
        this.speed = "56";
        this.offset = 0;
        this.dataLength = 0;
        this.textItems.clear();
        this.lineItems.clear();
        this.boxItems.clear();
        this.barcodeItems.clear();
        this.bitmapItems.clear();
        this.qrCodeItems.clear();
        this.pageWidth = width;
        this.pageHeight = height;
    }

    /**
     * Only records the barcode; nothing reaches dataBuffer until drawBarcodes runs.
     */
    public void addBarcode(String data, int left, int top, String readableText, int height, int narrowWidth, boolean vertical) {
        BarcodeItem item = new BarcodeItem();
        item.data = data;
        item.left = left;
        item.top = top;
        item.readableText = readableText;
        item.height = height;
        item.narrowWidth = narrowWidth;
        item.vertical = vertical;
        this.barcodeItems.add(item);
    }

    public void addQrCode(int left, int top, String content, int cellSize, String eccLevel, boolean vertical) {
        QrCodeItem item = new QrCodeItem();
        item.left = left;
        item.top = top;
        item.content = content;
        item.cellSize = cellSize;
        item.eccLevel = eccLevel;
        item.vertical = vertical;
        this.qrCodeItems.add(item);
    }

    public void addBitmap(Bitmap bitmap, int left, int top, boolean vertical) {
        BitmapItem item = new BitmapItem();
        item.bitmap = bitmap;
        item.left = left;
        item.top = top;
        item.vertical = vertical;
        this.bitmapItems.add(item);
    }

    public void addLine(int x1, int y1, int x2, int y2, int thickness) {
        LineItem item = new LineItem();
        item.x1 = x1;
        item.y1 = y1;
        item.x2 = x2;
        item.y2 = y2;
        item.thickness = thickness;
        this.lineItems.add(item);
    }

    public void addText(int left, int top, String content, int fontSize, int rotation, int bold, boolean inverseLine, boolean underline) {
        TextItem item = new TextItem();
        item.left = left;
        item.top = top;
        item.content = content;
        item.fontSize = fontSize;
        item.rotation = rotation;
        item.bold = bold;
        item.inverseLine = inverseLine;
        item.underline = underline;
        this.textItems.add(item);
    }

    public void addBox(int x1, int y1, int x2, int y2, int thickness) {
        BoxItem item = new BoxItem();
        item.x1 = x1;
        item.y1 = y1;
        item.x2 = x2;
        item.y2 = y2;
        item.thickness = thickness;
        this.boxItems.add(item);
    }

    /**
     * The header is "! 0 200 200 <pageHeight> 1" plus PAGE-WIDTH. senseMode 1, 2 and 3 add
     * GAP-SENSE, BAR-SENSE-LEFT or BAR-SENSE and put FORM before PRINT, while 0 adds neither.
     * rotate 1 puts ZPROTATE at the start of the footer. For pageHeight 400, pageWidth 576 and
     * senseMode 1 the header is "! 0 200 200 400 1\r\nPAGE-WIDTH 576 \r\nGAP-SENSE\r\n". Any other
     * senseMode keeps the previous header and footer; on a first build they are still null, so
     * header.length() throws NullPointerException.
     */
    public byte[] build(int rotate, int senseMode) {
        if (rotate == 1) {
            if (senseMode == 0) {
                this.header = String.format("! 0 200 200 %d 1\r\nPAGE-WIDTH %d \r\n",
                        this.pageHeight, this.pageWidth);
                this.footer = String.format("ZPROTATE\r\nPRINT\r\n");
            }

            if (senseMode == 1) {
                this.header = String.format("! 0 200 200 %d 1\r\nPAGE-WIDTH %d \r\nGAP-SENSE\r\n",
                        this.pageHeight, this.pageWidth);
                this.footer = String.format("ZPROTATE\r\nFORM\r\nPRINT\r\n");
            }

            if (senseMode == 2) {
                this.header = String.format("! 0 200 200 %d 1\r\nPAGE-WIDTH %d \r\nBAR-SENSE-LEFT\r\n",
                        this.pageHeight, this.pageWidth);
                this.footer = String.format("ZPROTATE\r\nFORM\r\nPRINT\r\n");
            }

            if (senseMode == 3) {
                this.header = String.format("! 0 200 200 %d 1\r\nPAGE-WIDTH %d \r\nBAR-SENSE\r\n",
                        this.pageHeight, this.pageWidth);
                this.footer = String.format("ZPROTATE\r\nFORM\r\nPRINT\r\n");
            }
        } else {
            if (senseMode == 0) {
                this.header = String.format("! 0 200 200 %d 1\r\nPAGE-WIDTH %d \r\n",
                        this.pageHeight, this.pageWidth);
                this.footer = String.format("PRINT\r\n");
            }

            if (senseMode == 1) {
                this.header = String.format("! 0 200 200 %d 1\r\nPAGE-WIDTH %d \r\nGAP-SENSE\r\n",
                        this.pageHeight, this.pageWidth);
                this.footer = String.format("FORM\r\nPRINT\r\n");
            }

            if (senseMode == 2) {
                this.header = String.format("! 0 200 200 %d 1\r\nPAGE-WIDTH %d \r\nBAR-SENSE-LEFT\r\n",
                        this.pageHeight, this.pageWidth);
                this.footer = String.format("FORM\r\nPRINT\r\n");
            }

            if (senseMode == 3) {
                this.header = String.format("! 0 200 200 %d 1\r\nPAGE-WIDTH %d \r\nBAR-SENSE\r\n",
                        this.pageHeight, this.pageWidth);
                this.footer = String.format("FORM\r\nPRINT\r\n");
            }
        }

        // String lengths serve as byte counts here, which holds because header and footer contain
        // only ASCII characters.
        this.bufferLength = this.header.length() + this.dataLength + this.footer.length();
        System.arraycopy(this.header.getBytes(), 0, this.buffer, 0, this.header.length());
        int dataStart = 0 + this.header.length();
        System.arraycopy(this.dataBuffer, 0, this.buffer, dataStart, this.dataLength);
        int footerStart = dataStart + this.dataLength;
        System.arraycopy(this.footer.getBytes(), 0, this.buffer, footerStart, this.footer.length());
        // Clearing dataLength lets the next label's draw calls start at the front of dataBuffer,
        // while bufferLength keeps this job's size for getLength.
        this.dataLength = 0;
        return this.buffer;
    }

    /**
     * Formats the INVERSE-LINE command and raises hasInverseLine; the command is kept in a field
     * rather than appended to dataBuffer.
     */
    public void setInverseLine(int x1, int y1, int x2, int y2, int thickness) {
        this.inverseLineCommand = String.format("INVERSE-LINE %d %d %d %d %d\r\n", x1, y1, x2, y2, thickness);
        this.hasInverseLine = true;
    }

    /**
     * Copies the whole array to the current end of dataBuffer; a null argument makes arraycopy
     * throw NullPointerException.
     */
    public void appendBytes(byte[] bytes) {
        System.arraycopy(bytes, 0, this.dataBuffer, this.dataLength, bytes.length);
        this.dataLength += bytes.length;
    }

    /**
     * Byte count of the last job built, to be used with the array build returns.
     */
    public int getLength() {
        return this.bufferLength;
    }

    /**
     * The draw loops share one signature, but only drawLine reads width, height and orientation.
     * The order in which the loops are called fixes the order of commands in the job.
     */
    public void drawBarcodes(int width, int height, int orientation) {
        for (int i = 0; i < this.barcodeItems.size(); ++i) {
            this.drawBarcode(width, height, orientation, this.barcodeItems.get(i));
        }

    }

    public void drawQrCodes(int width, int height, int orientation) {
        for (int i = 0; i < this.qrCodeItems.size(); ++i) {
            this.drawQrCode(width, height, orientation, this.qrCodeItems.get(i));
        }

    }

    public void drawBitmaps(int width, int height, int orientation) {
        for (int i = 0; i < this.bitmapItems.size(); ++i) {
            this.drawBitmap(width, height, orientation, this.bitmapItems.get(i));
        }

    }

    public void drawBoxes(int width, int height, int orientation) {
        for (int i = 0; i < this.boxItems.size(); ++i) {
            this.drawBox(width, height, orientation, this.boxItems.get(i));
        }

    }

    public void drawLines(int width, int height, int orientation) {
        for (int i = 0; i < this.lineItems.size(); ++i) {
            this.drawLine(width, height, orientation, this.lineItems.get(i));
        }

    }

    public void drawTexts(int width, int height, int orientation) {
        for (int i = 0; i < this.textItems.size(); ++i) {
            this.drawText(width, height, orientation, this.textItems.get(i));
        }

    }

    /**
     * Emits a three-part QR block. For left 10, top 20, cellSize 6, eccLevel "M" and content "hi"
     * the bytes are "BARCODE QR 10 20 M 2 U 6\r\n", "MA,", "hi" and "\r\nENDQR\r\n"; vertical
     * switches the first word to VBARCODE.
     */
    public final void drawQrCode(int width, int height, int orientation, QrCodeItem item) {
        int left = item.left;
        int top = item.top;
        String content = item.content;
        int cellSize = item.cellSize;
        String eccLevel = item.eccLevel;
        String command;
        if (item.vertical) {
            command = "VBARCODE";
        } else {
            command = "BARCODE";
        }

        command = String.format("%s QR %d %d M 2 U %d\r\n", command, left, top, cellSize);
        this.appendBytes(command.getBytes());
        this.appendBytes((String.format("%sA,", eccLevel)).getBytes());

        byte[] contentBytes = null;
        try {
            // Every Java runtime must support UTF-8, so this call does not throw and contentBytes
            // is set.
            contentBytes = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        if (contentBytes != null) {
            this.appendBytes(contentBytes);
        }

        this.appendBytes("\r\nENDQR\r\n".getBytes());
    }

    /**
     * Writes one line whose fields come in this order: item.data, height minus one, a fixed 1,
     * narrowWidth, left, top, readableText. data "128", height 50, narrowWidth 2, left 0, top 10
     * and text "A1" give "BARCODE 128 49 1 2 0 10 A1\r\n".
     */
    public final void drawBarcode(int width, int height, int orientation, BarcodeItem item) {
        String data = item.data;
        int left = item.left;
        int top = item.top;
        String readableText = item.readableText;
        int barHeight = item.height;
        int narrowWidth = item.narrowWidth;
        String command;
        if (item.vertical) {
            command = "VBARCODE";
        } else {
            command = "BARCODE";
        }

        command = String.format("%s %s %d 1 %d %d %d %s\r\n", command, data, barHeight - 1, narrowWidth, left, top, readableText);
        this.appendBytes(command.getBytes());
    }

    /**
     * Thresholds the bitmap to one bit per pixel, with set bits printing black, and sends it as CG
     * graphics commands placed at left and top.
     */
    public final void drawBitmap(int width, int height, int orientation, BitmapItem item) {
        Bitmap bitmap = item.bitmap;
        int left = item.left;
        int top = item.top;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // Rounds up to whole bytes: a 100-pixel-wide image needs 13 bytes per row, and the last 4
        // bits of each row stay 0 (white).
        int bytesPerRow = (bitmapWidth + 7) / 8;
        int[] pixels = new int[bitmapWidth * bitmapHeight];
        bitmap.copyPixelsToBuffer(IntBuffer.wrap(pixels));

        // Send the image as bands of at most 128 rows, one CG command per band
        int row = 0;
        while (row < bitmapHeight) {
            // A 300-row image yields bands of 128, 128 and 44 rows, placed at top, top+128 and
            // top+256.
            int bandHeight = bitmapHeight - row;
            if (bandHeight > 128) {
                bandHeight = 128;
            }

            // A fresh array for each band, so every pixel starts white and only dark ones set
            // bits.
            byte[] band = new byte[bytesPerRow * bandHeight];

            for (int y = row; y < row + bandHeight; ++y) {
                for (int x = 0; x < bitmapWidth; ++x) {
                    int pixel = pixels[y * bitmapWidth + x];
                    int red = pixel >> 16 & 255;
                    int green = pixel >> 8 & 255;
                    int blue = pixel >> 0 & 255;
                    // Weighted grey with rounding: pure red (255,0,0) gives 77, below 128, so it
                    // prints black. The paper shows through what alpha lacks: transparent is white.
                    int luminance = (red * 30 + green * 59 + blue * 11 + 50) / 100 + 255 - (pixel >>> 24);
                    if (luminance < 128) {
                        // Bits fill each byte from the most significant end: x = 10 lands in byte
                        // 1 with mask 128 >> 2 = 0x20.
                        int index = (y - row) * bytesPerRow + x / 8;
                        band[index] |= (byte) (128 >> x % 8);
                    }
                }
            }

            // The fields are bytes per row, rows in this band, x and y; the raw band bytes follow
            // right after this line.
            String command = String.format("%s %d %d %d %d \n", "CG", bytesPerRow, bandHeight, left, row + top);
            this.appendBytes(command.getBytes());
            this.appendBytes(band);
            row = row + bandHeight;
        }

    }

    /**
     * Orientation and page size are not applied to boxes, unlike lines.
     */
    public final void drawBox(int width, int height, int orientation, BoxItem item) {
        int x1 = item.x1;
        int y1 = item.y1;
        int x2 = item.x2;
        int y2 = item.y2;
        int thickness = item.thickness;
        String command = String.format("BOX %d %d %d %d %d\r\n",
                x1, y1, x2, y2, thickness);
        this.appendBytes(command.getBytes());
    }

    public final void drawLine(int width, int height, int orientation, LineItem item) {
        int x1 = item.x1;
        int y1 = item.y1;
        int x2 = item.x2;
        int y2 = item.y2;
        int thickness = item.thickness;
        // Turned by 180 degrees: mirror both end points on the page
        if (orientation == 2) {
            // With width 576 and height 400, the point (10, 20) becomes (566, 380).
            x1 = width - x1;
            y1 = height - y1;
            x2 = width - x2;
            y2 = height - y2;
        }

        String command = String.format("LINE %d %d %d %d %d\r\n", x1, y1, x2, y2, thickness);
        this.appendBytes(command.getBytes());
    }

    /**
     * Each text item emits UNDERLINE ON or OFF, an optional SETMAG, SETBOLD, the text command and
     * a SETMAG 0 0 reset. Each text therefore starts from its own settings, and magnification does
     * not carry over to the next command.
     */
    public final void drawText(int width, int height, int orientation, TextItem item) {
        int left = item.left;
        int top = item.top;
        String content = item.content;
        int fontSize = item.fontSize;
        int rotation = item.rotation;
        int bold = item.bold;
        boolean inverseLine = item.inverseLine;
        if (item.underline) {
            this.appendBytes("UNDERLINE ON\r\n".getBytes());
        } else {
            this.appendBytes("UNDERLINE OFF\r\n".getBytes());
        }

        // fontSize picks the font number and a nominal height. 1 gives font 55 at 16; 2 and
        // unlisted sizes give font 24 at 24; 3 gives font 56 at 32. Sizes 4 to 7 add SETMAG 2, 2,
        // 3 or 4, with heights 48, 64, 72 and 96. The height is used only to size the inverse
        // line.
        int font;
        int charHeight;
        if (fontSize == 1) {
            font = 55;
            charHeight = 16;
        } else {
            font = 24;
            charHeight = 24;
        }

        if (fontSize == 2) {
            font = 24;
            charHeight = 24;
        }

        if (fontSize == 3) {
            font = 56;
            charHeight = 32;
        }

        if (fontSize == 4) {
            String magCommand = String.format("SETMAG %d %d\r\n", 2, 2);
            this.appendBytes(magCommand.getBytes());
            font = 24;
            charHeight = 48;
        }

        if (fontSize == 5) {
            String magCommand = String.format("SETMAG %d %d\r\n", 2, 2);
            this.appendBytes(magCommand.getBytes());
            font = 56;
            charHeight = 64;
        }

        if (fontSize == 6) {
            String magCommand = String.format("SETMAG %d %d\r\n", 3, 3);
            this.appendBytes(magCommand.getBytes());
            font = 24;
            charHeight = 72;
        }

        if (fontSize == 7) {
            String magCommand = String.format("SETMAG %d %d\r\n", 4, 4);
            this.appendBytes(magCommand.getBytes());
            font = 32;
            charHeight = 96;
        }

        if (bold == 1) {
            this.appendBytes("SETBOLD 1\r\n".getBytes());
        } else {
            this.appendBytes("SETBOLD 0\r\n".getBytes());
        }

        // rotation 3, 2 and 1 choose T270, T180 and VT; any other value prints upright with T.
        String command;
        if (rotation == 3) {
            command = "T270";
        } else if (rotation == 2) {
            command = "T180";
        } else if (rotation == 1) {
            command = "VT";
        } else {
            command = "T";
        }

        // The size field is fixed at 0, and content is placed as given at the end of the line.
        command = String.format("%s %s %s %d %d %s\r\n", command, font, 0, left, top, content);
        byte[] bytes = null;

        try {
            // GBK encodes the whole command, so Chinese characters reach the printer as two bytes
            // each. If GBK is unavailable the text line is dropped, while the SETMAG reset still
            // goes out.
            bytes = command.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            bytes = null;
        }

        if (bytes != null) {
            this.appendBytes(bytes);
        }

        this.appendBytes("SETMAG 0 0 \r\n".getBytes());
        if (inverseLine) {
            try {
                // The inverse line's length is estimated from the GBK byte count, with each byte
                // counting as half the character height.
                bytes = content.getBytes("gbk");
            } catch (UnsupportedEncodingException e) {
                bytes = null;
            }

            if (bytes == null) {
                return;
            }

            // For content "AB中" (4 GBK bytes) at fontSize 2, the line runs from left to left + 4 *
            // 12 = left + 48, with thickness 24.
            this.setInverseLine(left, top, left + bytes.length * (charHeight / 2), top, charHeight);
        }

    }
}
