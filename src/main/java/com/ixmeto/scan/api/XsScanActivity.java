/*
 * Presents a barcode scanning screen that returns one decoded value to its caller. Camera results
 * reach onScanResult, which stops analysis and draws red boxes on the frame. With one code it
 * finishes after a short delay; with several it waits for the user to tap a box. The album button
 * opens the image picker, and onActivityResult passes the picked image to decodeImageFromIntent,
 * which returns the first decoded value. Every exit goes through finishWithResult, which sets
 * result code 7 with the value under key_scan_result; cancel and back return an empty string.
 */
package com.ixmeto.scan.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import analysis.DecodeResult;

import barcode.BarcodeResult;

import callback.ScanCallbacks;

import com.ixmeto.scan.api.view.PositionedImageView;

import app.scan.bridge.ScanConfig;

import launcher.ActivityLauncher;

import java.util.List;

import listener.ScanActionListener;

import app.common.Logger2;

import resources.ScanLayouts;
import resources.ScanViewIds;

import scanner.BarcodeDecoder;
import scanner.BaseScanActivity;

/**
 * <p>简要说明：用户选择扫码界面</p>
 */
public class XsScanActivity extends BaseScanActivity {

    // 标记闪光灯状态是否为打开
    public boolean flashOn = true;
    /**
     * Shows the frame with the drawn boxes; when there are several codes, its click listener maps
     * taps to boxes.
     */
    public PositionedImageView imageView;
    public RelativeLayout rootLayout;
    /**
     * Replaced in initViews by the config passed by startScan, or by this all-true default when
     * none was passed.
     */
    public ScanConfig scanConfig = new ScanConfig(true, true, true, true);
    public TextView tipView;
    @Override
    public int getLayoutId() {
        return ScanLayouts.scanActivity;
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        // Beep and vibration are on for every scan, and the scan listener is built with this
        // activity.
        getCameraScan().setPlayBeep(true).setVibrate(true).setScanListener(new ScanActionListener(this));
    }

    @Override
    public void initViews() {
        super.initViews();
        // Reads the config that startScan stores under the same key; it is null when the activity
        // is started without one, and the check below then substitutes an all-true config.
        scanConfig = getIntent().getParcelableExtra("key_scan_config");
        AppCompatImageButton cancelBtn = findViewById(ScanViewIds.cancelButton);
        AppCompatImageButton flashBtn = findViewById(ScanViewIds.flashButton);

        AppCompatImageButton pickImageBtn = findViewById(ScanViewIds.pickImageButton);
        rootLayout = findViewById(ScanViewIds.resultLayout);
        imageView = findViewById(ScanViewIds.resultImage);
        tipView = findViewById(ScanViewIds.tipText);
        if (scanConfig == null) {
            scanConfig = new ScanConfig(true, true, true, true);
        }
        // GONE buttons take no space and cannot be clicked, so the listeners set below never fire
        // for them.
        if (!scanConfig.showFlashButton) {
            flashBtn.setVisibility(View.GONE);
        }

        if (!scanConfig.showAlbumButton) {
            pickImageBtn.setVisibility(View.GONE);
        }

        cancelBtn.setOnClickListener(this::onCancelClicked);
        flashBtn.setOnClickListener(this::onFlashClicked);
        pickImageBtn.setOnClickListener(this::onPickImageClicked);
    }

    private void onCancelClicked(View view) {
        finishWithResult("");
    }

    private void onFlashClicked(View view) {
        // flashOn holds the state to request on this click and is then inverted, so starting from
        // true the first click turns the torch on and the second turns it off.
        getCameraScan().enableTorch(flashOn);
        flashOn = !flashOn;
    }

    private void onPickImageClicked(View view) {
        // Request code 8 is the one onActivityResult checks before decoding the picked image.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 8);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // When the picker returns no Intent, nothing is decoded and the activity stays open.
        if (intent == null) {
            Logger2.debug("data is null");
            return;
        }
        // Results for any other request code are ignored.
        if (requestCode != 8) {
            return;
        }
        decodeImageFromIntent(intent);
    }

    @Override
    public void onBackPressed() {
        finishWithResult("");
        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Single exit point: the caller gets result code 7 and the text under key_scan_result, which
     * is empty on cancel or back.
     */
    public final void finishWithResult(String result) {
        Intent data = new Intent();
        data.putExtra("key_scan_result", result);
        setResult(7, data);
        finish();
    }

    /**
     * 在原有图像上绘制二维码边框
     */
    public final Bitmap drawCodeBounds(Bitmap originalBitmap, DecodeResult<List<BarcodeResult>> finalResult) {
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        // Draws onto a new ARGB_8888 bitmap of the same size, so the bitmap held by the decode
        // result is left unchanged.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(originalBitmap, 0F, 0F, null);

        Paint paint = new Paint();
        // Red 6-pixel outlines with no fill keep each code visible; results without a bounding box
        // are skipped below.
        paint.setStrokeWidth(6F);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        for (BarcodeResult result : finalResult.getResult()) {
            Rect rect = result.getBoundingBox();
            if (rect == null) {
                continue;
            }
            Logger2.debug("二维码位置: " + rect.toShortString());
            canvas.drawRect(result.getBoundingBox(), paint);
        }
        canvas.save();
        canvas.restore();
        return bitmap;

    }

    @Override
    public void onScanResult(DecodeResult<List<BarcodeResult>> finalResult) {
        // With no codes the frame is dropped and camera analysis continues.
        if (finalResult.getResult().isEmpty()) {
            Logger2.debug("未获取到识别结果");
            return;
        }

        // Stops frame analysis while the overlay shows this result.
        getCameraScan().setAnalyzeImage(false);
        rootLayout.setVisibility(View.VISIBLE);
        Bitmap originalBitmap = finalResult.getBitmap();
        Bitmap bitmap = drawCodeBounds(originalBitmap, finalResult);
        imageView.setImageBitmap(bitmap);
        // A single code finishes on its own after 200 ms, which leaves its box visible briefly;
        // several codes need a tap to choose one.
        if (finalResult.getResult().size() == 1) {
            tipView.setVisibility(View.GONE);
            new Handler().postDelayed(() -> onSingleResult(finalResult), 200L);
        } else {
            Logger2.debug("图片高度信息： width = " + originalBitmap.getWidth() + ", height = " + originalBitmap.getHeight());
            // The tap handler receives every result, and the tapped point decides which value is
            // returned.
            imageView.setOnClickListener((x, y) -> onImagePointClicked(finalResult, x, y));
        }
    }

    private void onImagePointClicked(DecodeResult<List<BarcodeResult>> finalResult, Float x, Float y) {
        Logger2.debug("点击位置：x = " + x + ", y = " + y);
        for (BarcodeResult result : finalResult.getResult()) {
            // Coordinates are truncated to int, so x = 120.7 tests column 120. The first box
            // containing the point wins, and a tap outside every box does nothing.
            if (result.getBoundingBox() != null && result.getBoundingBox().contains(x.intValue(), y.intValue())) {
                finishWithResult(result.getDisplayValue());
                break;
            }
        }
    }

    private void onSingleResult(DecodeResult<List<BarcodeResult>> finalResult) {
        BarcodeResult barcodeResult = finalResult.getResult().get(0);
        finishWithResult(barcodeResult.getDisplayValue());
    }

    public final void decodeImageFromIntent(Intent intent) {
        try {
            // Loads the picked image from its content Uri. Failures here or while starting the
            // decode land in the catch block and are shown as a toast.
            Bitmap mBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), intent.getData());
            //定义识别成功的回调
            int flags = BarcodeDecoder.FORMAT_ALL;
            // When decodeAllFormats is true, flags stays FORMAT_ALL.
            if (!scanConfig.decodeAllFormats) {
                flags |= BarcodeDecoder.FORMAT_QR_CODE;
            }
            // Unlike the camera path, a picked image with several codes returns the first one
            // without asking the user.
            BarcodeDecoder.decode(mBitmap, new ScanCallbacks.DecodeCallback<List<BarcodeResult>>() {
                @Override
                public void onFailure() {
                    Logger2.debug("onFailure");
                    Toast.makeText(XsScanActivity.this, "识别二维码失败", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(List<BarcodeResult> result) {
                    if (result.size() > 0) {
                        String contents = result.get(0).getDisplayValue();
                        Toast.makeText(XsScanActivity.this, contents, Toast.LENGTH_SHORT).show();
                        returnResult(XsScanActivity.this, contents);
                    } else {
                        // An empty list keeps the activity open, so the user can pick another
                        // image or keep scanning.
                        Logger2.debug("result is null");
                        Toast.makeText(XsScanActivity.this, "未识别到二维码", Toast.LENGTH_SHORT).show();
                    }
                }
            }, flags);

        } catch (Exception e) {
            e.printStackTrace();
            //可以在这里处理图片识别失败的料
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static helper the decode callback uses to finish the given activity with the text.
     */
    public static void returnResult(XsScanActivity activity, String text) {
        activity.finishWithResult(text);
    }


    /**
     * 启动扫码界面
     */
    public static void startScan(Activity activity, int requestCode, ScanConfig scanConfig, ActivityLauncher.ScanResultCallback scanResultCallback) {
        // The config travels under key_scan_config, the key initViews reads, and the launch goes
        // through ActivityLauncher with the caller's request code and callback.
        Intent intent = new Intent(activity, XsScanActivity.class);
        intent.putExtra("key_scan_config", scanConfig);
        new ActivityLauncher(activity).launch(intent, requestCode, scanResultCallback);
    }

    /**
     * A failed scan changes nothing on screen.
     */
    @Override
    public void onScanFailure() {}
}
