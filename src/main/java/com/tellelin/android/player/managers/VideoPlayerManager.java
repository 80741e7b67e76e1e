package com.tellelin.android.player.managers;

import android.content.Context;

import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.player.PlayerFragment;
import com.tellelin.android.player.ZoomableTextureView;
import com.tellelin.android.player.player.PlayerConfig;

/**
 * Creates the players of the player screen
 */
public class VideoPlayerManager {

    private static VideoPlayerManager mInstance;

    private final Context context;

    private VideoPlayerManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * @param context a context of the app
     * @return the single instance
     */
    public static VideoPlayerManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VideoPlayerManager(context);
        }
        return mInstance;
    }

    /**
     * Creates a player that draws on the texture view with the given streaming params
     *
     * @param isLive true for a camera's live stream, false for a record or an event
     * @return the player
     */
    public MediaPlayerManager createPlayer(PlayerFragment playerFragment, ZoomableTextureView textureView,
                                          StreamingParamsDTO params, boolean isLive) {
        PlayerManager player = new PlayerManager(context, new PlayerConfig(isLive), playerFragment);
        player.createPlayer(textureView, params);
        return player;
    }
}
