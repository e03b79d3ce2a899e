/*
 * Saves the music stream volume when constructed, raises that stream to its maximum in soundUp and
 * restores the saved level in soundBack, so the restore returns to the construction-time level
 * rather than the level just before soundUp.
 */
package com.torvato.guncamera.util;

import android.content.Context;
import android.media.AudioManager;

public class SoundProvider {

    private int originalVolume;

    private AudioManager mAudioManager;

    private Context context;

    public SoundProvider(Context context) {
        this.context = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void soundUp() {
        try {
            DebugLogger.log("volume was = " + originalVolume);
            // The flags argument 0 changes the volume without showing the system volume UI or
            // playing a sound.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            DebugLogger.log("volume set = " + originalVolume);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void soundBack() {
        try {
            DebugLogger.log( "volume back = " + originalVolume);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
