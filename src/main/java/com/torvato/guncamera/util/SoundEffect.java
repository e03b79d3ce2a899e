package com.torvato.guncamera.util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one raw sound once; the player is released when it completes.
 */
public class SoundEffect {

    private Context context;
    private int rawResource;

    public SoundEffect(Context context, int rawResource) {
        this.context = context;
        this.rawResource = rawResource;
    }

    /**
     * MediaPlayer.create returns null when the device can't play the resource; then nothing plays.
     */
    public void playSound() {
        MediaPlayer player = MediaPlayer.create(context, rawResource);
        if (player == null) {
            DebugLogger.log("can't play sound " + rawResource);
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
