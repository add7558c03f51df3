package com.fenvelio.sintom.classes;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.tools.Log;

/**
 * Confirms a scanned barcode with a beep and a short vibration. The beep follows the phone's
 * ringer: it is only played when the ringer mode is normal (not silent or vibrate).
 */
public final class BeepManager {

    private static final String TAG = BeepManager.class.getSimpleName();
    private static final long VIBRATE_DURATION = 200L;

    private final Activity activity;
    private boolean playBeep;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the ringer mode again; called on every resume, so a change made while the scanner was
     * in the background is followed.
     */
    public void updatePrefs() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        playBeep = audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    public void playBeepSoundAndVibrate() {
        if (playBeep) {
            // A player per beep, released when done, so nothing is left behind when the activity
            // finishes right after the scan.
            MediaPlayer mediaPlayer = MediaPlayer.create(activity, R.raw.beep);
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
            } else {
                Log.w(TAG, "Unable to play beep sound");
            }
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_DURATION, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

}
