/*
 * Stand-in for ML Kit's TextRecognizer (ML Kit's text recognition is not served, and its recogniser
 * cannot run on the JVM): hands the recognition on to Tesseract (Debian's tesseract-ocr with its
 * language data, through tess4j), on a thread of its own, and answers through a Task as ML Kit does.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Builds ML Kit-style Text from Tesseract's text lines: each non-blank line goes under every
 * Tesseract block whose box holds the line's centre, and blocks left with no line are dropped.
 * Unlike ML Kit's TextRecognizer, which is a Closeable interface, this is a plain class with no
 * close(); each process call builds a fresh Tesseract, so nothing is held between calls.
 */
public class TextRecognizer {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private final String language;

    TextRecognizer(String language) {
        this.language = language;
    }

    public Task<Text> process(InputImage image) {
        return Tasks.call(EXECUTOR, () -> recognise(toImage(image.getBitmapInternal())));
    }

    private Text recognise(BufferedImage image) {
        Tesseract tesseract = new Tesseract();
        tesseract.setDatapath(dataPath());
        tesseract.setLanguage(language);
        tesseract.setVariable("preserve_interword_spaces", "1");
        List<Word> lines = tesseract.getWords(image, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE);
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (Word block : tesseract.getWords(image, ITessAPI.TessPageIteratorLevel.RIL_BLOCK)) {
            List<Text.Line> blockLines = new ArrayList<>();
            for (Word line : lines) {
                java.awt.Rectangle box = line.getBoundingBox();
                String text = line.getText().trim();
                if (!text.isEmpty() && block.getBoundingBox().contains(box.getCenterX(), box.getCenterY())) {
                    blockLines.add(new Text.Line(text, new Rect(box.x, box.y, box.x + box.width, box.y + box.height)));
                }
            }
            if (!blockLines.isEmpty()) {
                blocks.add(new Text.TextBlock(blockLines));
            }
        }
        return new Text(blocks);
    }

    /** The bitmap's pixels over white, as Tesseract reads them. */
    private static BufferedImage toImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage argb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        argb.setRGB(0, 0, width, height, pixels, 0, width);
        BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = rgb.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(argb, 0, 0, null);
        graphics.dispose();
        return rgb;
    }

    /** TESSDATA_PREFIX, else the folder of Debian's tesseract-ocr that holds the language's data. */
    private String dataPath() {
        String prefix = System.getenv("TESSDATA_PREFIX");
        if (prefix != null) {
            return prefix;
        }
        File[] versions = new File("/usr/share/tesseract-ocr").listFiles();
        if (versions != null) {
            for (File version : versions) {
                File data = new File(version, "tessdata");
                if (new File(data, language + ".traineddata").exists()) {
                    return data.getPath();
                }
            }
        }
        return "/usr/share/tesseract-ocr/tessdata";
    }
}
