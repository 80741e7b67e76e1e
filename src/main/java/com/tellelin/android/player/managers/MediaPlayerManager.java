package com.tellelin.android.player.managers;

import android.view.TextureView;

import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;

/**
 * A player of the camera's streams, as the player screen drives it
 */
public interface MediaPlayerManager {

    void contextPaused();

    boolean createPlayer(TextureView textureView, StreamingParamsDTO params);

    void getLiveStreamCamera(long cameraId, CameraURLType protocol, String token);

    long getPlayerTime();

    boolean isLAN();

    boolean isLive();

    boolean isMediaPlayerCreated();

    boolean isMediaPlayerPlaying();

    void loadCamera(long cameraId);

    void pauseMediaPlayer(boolean forceStop);

    void playMediaPlayer(String url);

    void releasePlayer();

    void setAdjustVideo(boolean adjustVideo);

    void setIsLAN(boolean isLAN);

    void setIsLive(boolean isLive);

    void setOrientation(int orientation);

    void setPlayerTime(long time);

    void setPlayerVolume(int volume);

    void setTimelineTime(Date timelineTime);

    void setVideoFrameRate(int frameRate);

    void setVideoResolution(String resolution);

    void stopMediaPlayer();

    boolean useFallbackComType();
}
