/*
 * Stand-in for the viewfinder view of the ZXing barcode scanner app (package
 * com.google.zxing.client.android). That app is no library on any package registry and its view
 * works with a device camera that cannot be had here, so this class is not the real thing: it is
 * written from this app's callers and only has what they use. It draws a plain framing rectangle
 * over the preview while the camera is open, with the last light-sensor reading below it.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.client.android.camera.CameraManager;

public final class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;
    private float lux = -1.0f;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4.0f);
        paint.setTextSize(32.0f);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        invalidate();
    }

    /** Keeps the light reading for the next drawing; the sensor reports often, so no redraw here. */
    public void setLux(float lux) {
        this.lux = lux;
    }

    public void drawViewfinder(float lux) {
        this.lux = lux;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cameraManager == null || !cameraManager.isOpen()) {
            return;
        }
        // the frame leaves an eighth of the view free on each side
        float left = getWidth() / 8.0f;
        float top = getHeight() / 8.0f;
        float right = getWidth() - left;
        float bottom = getHeight() - top;
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left, top, right, bottom, paint);
        if (lux >= 0) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(Math.round(lux) + " lux", left, bottom + paint.getTextSize() + 8.0f, paint);
        }
    }

}
