package com.fenvelio.sintom.classes;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.fenvelio.sintom.activities.CaptureBarcodeActivity;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Drives the scan loop of CaptureBarcodeActivity: starts a DecodeHandler on its own thread, feeds
 * it one camera preview frame at a time and hands the first decoded barcode to the activity.
 */
public final class CaptureHandler extends Handler {

    private final CaptureBarcodeActivity activity;
    private final CameraManager cameraManager;
    private final DecodeHandler decodeHandler;

    public CaptureHandler(Looper looper, CaptureBarcodeActivity activity, CameraManager cameraManager) {
        super(looper);
        this.activity = activity;
        this.cameraManager = cameraManager;

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF,
                BarcodeFormat.CODABAR, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED,
                BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC, BarcodeFormat.PDF_417));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        HandlerThread decodeThread = new HandlerThread("DecodeThread");
        decodeThread.start();
        decodeHandler = new DecodeHandler(decodeThread.getLooper(), activity, hints);

        activity.drawViewfinder();
        // 3 = decode request, the frame goes straight to the decode thread
        cameraManager.requestPreviewFrame(decodeHandler, 3);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == 1) {
            // 1 = decode succeeded: scanning is over, so the decode thread is stopped (4 = quit)
            decodeHandler.sendEmptyMessage(4);
            activity.handleDecode((Result) message.obj);
        } else if (message.what == 2) {
            // 2 = decode failed: try the next frame, or stop the decode thread once the camera is closed
            if (cameraManager.isOpen()) {
                cameraManager.requestPreviewFrame(decodeHandler, 3);
            } else {
                decodeHandler.sendEmptyMessage(4);
            }
        }
    }

}
