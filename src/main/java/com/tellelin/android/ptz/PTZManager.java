package com.tellelin.android.ptz;

import android.app.Activity;
import android.content.Context;

import com.tellelin.android.data.CameraTO;
import com.tellelin.android.player.ZoomableTextureView;

public class PTZManager {

    private static PTZManager mInstance;

    public static PTZManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PTZManager();
        }
        return mInstance;
    }

    public void addPTZGestureDetector(Activity activity, ZoomableTextureView textureView, CameraTO camera) {
    }

    public void removePTZGestureDetector() {
    }

    public void setVideoWidth(int videoWidth) {
    }

    public void setVideoHeight(int videoHeight) {
    }
}
