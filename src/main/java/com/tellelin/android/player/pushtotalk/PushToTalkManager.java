package com.tellelin.android.player.pushtotalk;

import android.content.Context;

public class PushToTalkManager {

    private static PushToTalkManager mInstance;

    public static PushToTalkManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PushToTalkManager();
        }
        return mInstance;
    }

    public void initialize(long cameraId) {
    }

    public void stopRecording() {
    }
}
