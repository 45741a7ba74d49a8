/*
 * Plays a short beep and a vibration for a scan. load acquires a notification-stream tone
 * generator and, when the VIBRATE permission is granted, the vibrator. unload releases the tone
 * and drops both. playFeedback uses whichever of them are present and enabled, so calling it
 * before load or after unload does nothing.
 */
package com.belritra.ui.overlay;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.util.Log;

/**
 * Beeps and vibrates on a scan, as enabled. The tone is held only between load and unload.
 */
public class ScanFeedback {

    private boolean beepEnabled = true;
    private boolean vibrateEnabled = true;
    private ToneGenerator tone = null;
    private Vibrator vibrator = null;

    public ScanFeedback(Context context) {
    }

    public void load(Context context) {
        // Calling load twice keeps the existing generator instead of creating a second one.
        if (tone == null) {
            try {
                tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                Log.w("BelritraSDK", "no tone generator: " + e.getMessage());
            }
        }
        // Vibrating needs the VIBRATE permission; without it only the beep is played.
        if (context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    public void unload() {
        if (tone != null) {
            tone.release();
            tone = null;
        }
        vibrator = null;
    }

    public void playFeedback() {
        if (beepEnabled && tone != null) {
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        if (vibrateEnabled && vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(200);
        }
    }

    public void setBeepEnabled(boolean enabled) {
        beepEnabled = enabled;
    }

    public void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }
}
