package com.tellelin.android.player.managers;

import android.content.Context;
import android.media.AudioManager;

/**
 * Mutes and unmutes the sound of the player, which plays on the music stream
 */
public class VPAudioManager {

    private static VPAudioManager mInstance;

    private final AudioManager audioManager;

    private VPAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static VPAudioManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VPAudioManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Mutes the player's stream when mute is true, unmutes it otherwise
     */
    public void toggleMutePlayer(boolean mute) {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }
}
