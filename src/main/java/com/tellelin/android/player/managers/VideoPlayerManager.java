package com.tellelin.android.player.managers;

import android.content.Context;

import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.player.PlayerFragment;
import com.tellelin.android.player.ZoomableTextureView;

public class VideoPlayerManager {

    private static VideoPlayerManager mInstance;

    public static VideoPlayerManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VideoPlayerManager();
        }
        return mInstance;
    }

    public MediaPlayerManager createPlayer(PlayerFragment playerFragment, ZoomableTextureView textureView,
                                          StreamingParamsDTO params, boolean isLive) {
        return null;
    }
}
