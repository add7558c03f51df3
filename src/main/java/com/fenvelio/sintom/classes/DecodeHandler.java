/*
 * Decodes camera preview frames into barcodes on a looper thread and reports each outcome back to
 * the capture activity's handler. A decode request carries the frame bytes and its width and
 * height. If the display was upright when the handler was built, the frame is first rotated. It is
 * then turned into a binary bitmap and passed through one shared reader. The outcome goes back as
 * a success or failure message, and a quit request stops the looper and turns any later messages
 * into no-ops.
 */
package com.fenvelio.sintom.classes;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.fenvelio.sintom.activities.CaptureBarcodeActivity;
import com.fenvelio.sintom.tools.Log;

import java.util.Map;

public final class DecodeHandler extends Handler {

    private static final String TAG = DecodeHandler.class.getSimpleName();
    private final CaptureBarcodeActivity activity;
    /**
     * Cleared by the quit request so that messages still queued when the looper stops are ignored.
     */
    private boolean running = true;
    /**
     * Shared by all frames: its hints are set once in the constructor and its state is reset after
     * every decode attempt.
     */
    private final MultiFormatReader multiFormatReader;
    private boolean isPortraitMode = false;

    public DecodeHandler(Looper looper, CaptureBarcodeActivity activity,
            Map<DecodeHintType, Object> hints) {
    super(looper);
    multiFormatReader = new MultiFormatReader();
    multiFormatReader.setHints(hints);
    this.activity = activity;

    WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    // Sampled only once here, so a later change of display rotation is not picked up by this
    // handler.
    if(display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
        isPortraitMode = true;
    }
}

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        // 3 = decode request, 4 = quit request
        if (message.what == 3) {
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == 4) {
            running = false;
            getLooper().quit();
        }
    }

    /**
     * Sends one message to the activity handler per frame, success with the result or failure,
     * unless that handler is null.
     */
    private void decode(byte[] data, int width, int height) {
        long start = System.currentTimeMillis();
        Result rawResult = null;
        PlanarYUVLuminanceSource source;

        if (this.isPortraitMode) {
            byte[] rotatedData = new byte[data.length];
            // Rotates the luminance plane 90 degrees clockwise: pixel (x, y) lands at row x,
            // column height - 1 - y of an image that is height wide. For example, with width 4 and
            // height 2, pixel x=1, y=0 at index 1 goes to 1*2 + 2 - 0 - 1 = 3. Only the first
            // width*height bytes are copied, so any later bytes stay zero.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++)
                    rotatedData[x * height + height - y - 1] = data[x + y * width];
            }
            // Width and height are swapped to match the rotated buffer.
            source = activity.getCameraManager().buildLuminanceSource(rotatedData, height, width);
        } else {
            source = activity.getCameraManager().buildLuminanceSource(data, width, height);
        }
        // A null source skips decoding, and the frame is reported as failed.
        if (source != null) {
            try {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                // A ReaderException here means no barcode was found in this frame; it leaves
                // rawResult null, which is reported as a failure below.
                rawResult = multiFormatReader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // continue
            } finally {
                // Clears the state kept by decodeWithState so the next frame starts fresh, whether
                // or not this one decoded.
                multiFormatReader.reset();
            }
        }

        // The activity handler may be null, and then the outcome is dropped without any message.
        Handler handler = activity.getHandler();
        if (rawResult != null) {
            long end = System.currentTimeMillis();
            Log.d(TAG, "Found barcode in " + (end - start) + " ms");
            if (handler != null) {
                // 1 = decode succeeded
                Message message = Message.obtain(handler, 1, rawResult);
                Bundle bundle = new Bundle();
                // The result text is also passed in the bundle under "barcode", alongside the
                // Result object in obj.
                bundle.putString("barcode", rawResult.toString());
                message.setData(bundle);
                message.sendToTarget();
            }
        } else {
            if (handler != null) {
                // 2 = decode failed
                Message message = Message.obtain(handler, 2);
                message.sendToTarget();
            }
        }
    }

}
