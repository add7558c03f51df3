/*
 * Runs a camera preview for barcode scanning: onResume builds a new CameraManager and either opens
 * it at once, when the preview surface still exists, or waits for surfaceCreated to open it. A
 * light-sensor listener registered on resume turns the torch on in low light and off in bright
 * light, with a gap between two thresholds where readings change nothing. handleDecode returns the
 * barcode text and the caller's requestCode with RESULT_OK, while back returns RESULT_CANCELED
 * with the same requestCode. onPause undoes the resume steps: torch off, camera closed, surface
 * callback and sensor listener removed.
 */
package com.fenvelio.sintom.activities;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.google.zxing.Result;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.classes.BeepManager;
import com.fenvelio.sintom.classes.CaptureHandler;
import com.fenvelio.sintom.lib.trace.ExceptionHandler;
import com.fenvelio.sintom.tools.Log;

import java.io.IOException;

// This activity opens the camera to scan a barcode. It draws a viewfinder to help the user place
// the barcode correctly, switches the torch depending on the light sensor, and returns the decoded
// barcode as the activity result.

public class CaptureBarcodeActivity extends ComponentActivity implements SurfaceHolder.Callback {

    private static final String TAG = CaptureBarcodeActivity.class.getSimpleName();

    /**
     * True while the preview surface exists; onResume uses it to decide whether the camera can
     * open right away, and onPause to decide whether the surface callback must be removed.
     */
    private boolean mHasSurface = false;
    private CaptureHandler mHandler;
    private CameraManager mCameraManager = null;
    private BeepManager mBeepManager;

    private ViewfinderView mViewFinderView = null;

    private SensorManager mSensorManager;
    private Sensor mLightSensor;
    private SensorEventListener mSensorListener;
    /**
     * Stays -1 until the first light reading arrives; it is the value drawViewfinder passes to the
     * viewfinder.
     */
    private float mLux = -1.0f;
    private int mMinLux, mMaxLux;
    /**
     * The torch state last set through torchEnable, which the light-sensor logic compares against.
     */
    private boolean mTorch = false;

    /**
     * Echoed back in every result Intent so the caller can tell which request it was; stays -1
     * when no extra was supplied.
     */
    private int requestCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //hide screen timeout
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The thresholds arrive as floats and are truncated to int, so 59.9 becomes 59;
            // without extras the defaults are 60 and 150 lux.
            mMinLux = (int) extras.getFloat("MIN_LUX", 60.0f);
            mMaxLux = (int) extras.getFloat("MAX_LUX", 150.0f);
            requestCode = extras.getInt("requestCode", -1);
        } else {
            mMinLux = 60;
            mMaxLux = 150;
        }

        setContentView(R.layout.activity_capturebarcode);

        mHasSurface = false;

        mBeepManager = new BeepManager(this);

        // check if device has an light-sensor
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_CANCELED, new Intent().putExtra("requestCode", requestCode));
                finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onPause() {

        // The torch is forced off before closeDriver, because torchEnable only acts while the
        // camera is open.
        torchEnable(false, true);

        if (mCameraManager != null) {
            mCameraManager.closeDriver();
        }

        // The callback was only added in onResume when no surface existed, so it is removed only
        // in that case.
        if (!mHasSurface) {
            SurfaceView surfaceView = findViewById(R.id.capture_preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }

        unregisterListeners();

        ExceptionHandler.updateCurrentActivity(getClass().getSimpleName(), true);

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        ExceptionHandler.updateCurrentActivity(getClass().getSimpleName(), false);

        // A fresh CameraManager is made on each resume, after onPause closed the previous driver,
        // and the viewfinder is pointed at the new one.
        mCameraManager = new CameraManager(getApplicationContext());

        mViewFinderView = findViewById(R.id.viewfinder_view);
        mViewFinderView.setCameraManager(mCameraManager);

        mBeepManager.updatePrefs();

        SurfaceView surfaceView = findViewById(R.id.capture_preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (mHasSurface) {
            // the activity was paused but not stopped, so the surface still exists.
            // Therefore, surfaceCreated() wont be called, SO call here to initialize the camera.
            initializeCamera(surfaceHolder);
            if (mTorch) {
                torchEnable(true, true);
            }
        } else {
            // install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
        }

        registerListeners();
    }

    /**
     * Enable torch.
     *
     * @param enable      flag to enable or disable torch
     * @param forceUpdate ignore local mTorch variable
     */
    private void torchEnable(boolean enable, boolean forceUpdate) {

        // check for update, prevent to flood log every time onSensorChanged is called
        if ((!forceUpdate) && ((mTorch && enable) || (!mTorch && !enable))) {
            // Without forceUpdate, a request for the state mTorch already holds ends here, for
            // example enable true while mTorch is true.
            return;
        }

        // If the camera is not open nothing changes, mTorch included, so a later call with the
        // same value is not skipped.
        if ((mCameraManager != null) && (mCameraManager.isOpen())) {
            Log.i(TAG, "Enable torch = " + enable);
            mTorch = enable;
            mCameraManager.setTorch(enable);
        }

    }

    private void registerListeners() {

        mSensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {

                // The light sensor returns a single value.
                // Many sensors return 3 values, one for each axis.
                if (event.values.length > 0) {
                    mLux = event.values[0];
                    if (mViewFinderView != null) {
                        mViewFinderView.setLux(mLux);
                    }
                    // With the defaults, 40 lux turns the torch on, a rise to 100 keeps it on, and
                    // only a reading above 150 turns it off again.
                    if (mLux < mMinLux && !mTorch) {
                        torchEnable(true, false);
                    } else if (mLux > mMaxLux && mTorch) {
                        torchEnable(false, false);
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        // registerListener returns false when the sensor cannot be registered, for example when
        // getDefaultSensor found no light sensor and returned null; scanning then runs without
        // automatic torch.
        boolean sensorEnabled = mSensorManager.registerListener(mSensorListener, mLightSensor, SensorManager.SENSOR_DELAY_UI);
        if (sensorEnabled) {
            Log.i(TAG, "Light sensor succesfully enabled");
        } else {
            Log.i(TAG, "Unable to enable light sensor");
        }

    }

    private void unregisterListeners() {
        // Removes the listener made by the latest registerListeners call, since each resume
        // creates a new one.
        mSensorManager.unregisterListener(mSensorListener);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    // consume the camera and focus buttons
    // volume buttons toggle the flashlight
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                // Handle these events so they don't launch the Camera app
                return true;
            // Use volume up/down to turn on light
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // These call setTorch directly and leave mTorch unchanged, so the light-sensor
                // logic keeps comparing against the last state it set itself.
                mCameraManager.setTorch(false);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                mCameraManager.setTorch(true);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!mHasSurface) {
            mHasSurface = true;
            initializeCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume installs the callback and waits for a new surface.
        mHasSurface = false;
    }

    private void initializeCamera(SurfaceHolder surfaceHolder) {

        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // A second open on the same manager is skipped with a warning, which covers a surface
        // callback arriving after onResume already opened the camera.
        if (mCameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            mCameraManager.openDriver(surfaceHolder);
            // Created once, on the main looper, and kept for later resumes because nothing in this
            // class sets it back to null.
            if (mHandler == null) {
                mHandler = new CaptureHandler(Looper.getMainLooper(), this, mCameraManager);
            }
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
        }

    }

    public ViewfinderView getViewfinderView() {
        return mViewFinderView;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    /**
     * A null result is ignored and the activity stays open; otherwise the string form of the
     * Result goes into the barcode extra, the beep plays, and the activity finishes with
     * RESULT_OK.
     */
    public void handleDecode(Result rawResult) {
        if (rawResult != null) {

            Bundle bundle = new Bundle();
            bundle.putString("barcode", rawResult.toString());

            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.putExtra("requestCode", requestCode);

            mBeepManager.playBeepSoundAndVibrate();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public void drawViewfinder() {
        mViewFinderView.drawViewfinder(mLux);
    }

}
