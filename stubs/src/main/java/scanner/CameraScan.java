/*
 * Stand-in for the camera-scanning library's camera object (the registry does not serve the
 * library; the camera is a device): it analyses the frames a run hands it, decoding them with
 * BarcodeDecoder, and keeps the torch's state.
 */
package scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.List;

import analysis.DecodeResult;
import barcode.BarcodeResult;
import callback.ScanCallbacks;
import listener.ScanActionListener;

public class CameraScan {
    private final Context context;
    private boolean playBeep;
    private boolean vibrate;
    private boolean analyzeImage = true;
    private boolean torchEnabled;
    private ScanActionListener listener;

    public CameraScan(Context context) {
        this.context = context;
    }

    public CameraScan setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
        return this;
    }

    public CameraScan setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }

    public CameraScan setScanListener(ScanActionListener listener) {
        this.listener = listener;
        return this;
    }

    /** Off, frames are dropped undecoded. */
    public CameraScan setAnalyzeImage(boolean analyzeImage) {
        this.analyzeImage = analyzeImage;
        return this;
    }

    public void enableTorch(boolean on) {
        torchEnabled = on;
    }

    public boolean isTorchEnabled() {
        return torchEnabled;
    }

    /** A frame from the camera: decoded while analysis is on; a found code beeps and vibrates. */
    public void analyze(Bitmap frame) {
        if (!analyzeImage || listener == null) {
            return;
        }
        BarcodeDecoder.decode(frame, new ScanCallbacks.DecodeCallback<List<BarcodeResult>>() {
            @Override
            public void onSuccess(List<BarcodeResult> result) {
                if (!result.isEmpty()) {
                    feedback();
                }
                listener.onScanResult(new DecodeResult<>(frame, result));
            }

            @Override
            public void onFailure() {
                listener.onScanFailure();
            }
        }, BarcodeDecoder.FORMAT_ALL);
    }

    private void feedback() {
        if (playBeep) {
            new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        if (vibrate) {
            Vibrator vibrator = context.getSystemService(Vibrator.class);
            if (vibrator != null) {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
    }
}
