package com.tellelin.android.player.managers;

import android.content.Context;

public class VPAudioManager {

    private static VPAudioManager mInstance;

    public static VPAudioManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VPAudioManager();
        }
        return mInstance;
    }

    public void toggleMutePlayer(boolean mute) {
    }
}
