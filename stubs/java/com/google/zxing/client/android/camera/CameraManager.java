/*
 * Stand-in for the camera manager of the ZXing barcode scanner app (package
 * com.google.zxing.client.android.camera). That app is no library on any package registry, and
 * the device camera it drives cannot be had where this project is built and tested, so this class
 * is not the real thing: it is written from this app's callers and only has what they use.
 * Instead of a camera it reads a picture file named by the system property "sintom.camera.image"
 * (a PNG or JPEG, read with javax.imageio, so it works on a desktop JVM, e.g. under Robolectric,
 * not on a device) and delivers its luminance as preview frames the way the back camera of a
 * phone held upright does: the sensor frame is landscape, i.e. the picture turned a quarter turn
 * counter-clockwise. With no picture set, or one that cannot be read, the camera cannot be opened.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class CameraManager {

    private static final String IMAGE_PROPERTY = "sintom.camera.image";

    // the luminance (Y) plane of the sensor frame; null while the camera is closed
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;

    public CameraManager(Context context) {
        // nothing to set up until the camera is opened
    }

    /**
     * Opens the camera: reads the picture and builds the sensor frame from it. There is no real
     * preview, so the surface holder is not drawn on.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null) {
            throw new IOException("Camera could not be opened: " + IMAGE_PROPERTY + " is not set");
        }
        BufferedImage image = ImageIO.read(new File(path));
        if (image == null) {
            throw new IOException("Camera could not be opened: " + path + " is no PNG or JPEG picture");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
        // The frame is height wide and width high: picture pixel (x, y) lands at column y, row
        // width-1-x, so the picture's right edge becomes the frame's top row.
        byte[] data = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                data[(width - 1 - x) * height + y] = (byte) luminance(argb[y * width + x]);
            }
        }
        frameWidth = height;
        frameHeight = width;
        frame = data;
    }

    /** Y = 0.299 R + 0.587 G + 0.114 B; transparent parts count as white paper. */
    private static int luminance(int argb) {
        int alpha = (argb >>> 24) & 0xff;
        int red = (argb >> 16) & 0xff;
        int green = (argb >> 8) & 0xff;
        int blue = argb & 0xff;
        int y = (299 * red + 587 * green + 114 * blue) / 1000;
        return (y * alpha + 255 * (255 - alpha)) / 255;
    }

    public void closeDriver() {
        frame = null;
    }

    public boolean isOpen() {
        return frame != null;
    }

    public void setTorch(boolean newSetting) {
        // the picture has no light to switch, so the torch setting has no effect here
    }

    /**
     * Sends the next preview frame to the handler as message what, with arg1 = frame width,
     * arg2 = frame height and obj = the frame's bytes. A closed camera delivers nothing.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (frame != null && handler != null) {
            handler.obtainMessage(what, frameWidth, frameHeight, frame).sendToTarget();
        }
    }

    /** A luminance source over the whole frame, not cropped to the viewfinder. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }

}
