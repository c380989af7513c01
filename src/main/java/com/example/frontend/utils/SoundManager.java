package com.example.frontend.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Short system tones for sent and received messages. Callable from any thread.
 */
public final class SoundManager {

    private static final String TAG = "SoundManager";
    private static final int DURATION_MS = 120;

    private SoundManager() {
    }

    public static void playSent(Context context) {
        play(ToneGenerator.TONE_PROP_ACK);
    }

    public static void playReceived(Context context) {
        play(ToneGenerator.TONE_PROP_BEEP2);
    }

    private static void play(int tone) {
        try {
            ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            generator.startTone(tone, DURATION_MS);
            // Released on the main thread once the tone is over.
            new Handler(Looper.getMainLooper()).postDelayed(generator::release, DURATION_MS + 50);
        } catch (RuntimeException e) {
            // The device may refuse a tone generator; a missing sound is not an error.
            Log.w(TAG, "Could not play tone", e);
        }
    }
}
