package com.tellelin.android.player.managers;

import android.view.TextureView;

import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;

/**
 * A player of the camera's streams, as the player screen drives it
 */
public interface MediaPlayerManager {

    /**
     * Stops what must not run while the screen is paused
     */
    void contextPaused();

    /**
     * Draws on the texture view with the streaming params; true when done
     */
    boolean createPlayer(TextureView textureView, StreamingParamsDTO params);

    /**
     * Asks the server for the live stream; token is the communication type
     */
    void getLiveStreamCamera(long cameraId, CameraURLType protocol, String token);

    /**
     * @return the position in the played chunk, in milliseconds
     */
    long getPlayerTime();

    /**
     * @return true while the stream comes over the local network
     */
    boolean isLAN();

    /**
     * @return true while the live stream is shown
     */
    boolean isLive();

    /**
     * @return true while a player exists, even stopped
     */
    boolean isMediaPlayerCreated();

    /**
     * @return true while a player plays
     */
    boolean isMediaPlayerPlaying();

    /**
     * Asks the server for the camera, then loads it in the screen
     */
    void loadCamera(long cameraId);

    /**
     * Pauses, or stops when forced or when the player can't pause
     */
    void pauseMediaPlayer(boolean forceStop);

    /**
     * Plays the url, or the last one again when null
     */
    void playMediaPlayer(String url);

    /**
     * Stops and drops the players
     */
    void releasePlayer();

    /**
     * Whether the video is adjusted to the screen
     */
    void setAdjustVideo(boolean adjustVideo);

    /**
     * Whether the stream comes over the local network
     */
    void setIsLAN(boolean isLAN);

    /**
     * Whether the live stream is shown
     */
    void setIsLive(boolean isLive);

    /**
     * The orientation of the screen
     */
    void setOrientation(int orientation);

    /**
     * Moves to the position in the played chunk, in milliseconds
     */
    void setPlayerTime(long time);

    /**
     * Mutes at 0, plays the sound otherwise
     */
    void setPlayerVolume(int volume);

    /**
     * The timeline date a recorded stream starts at
     */
    void setTimelineTime(Date timelineTime);

    /**
     * The frame rate of the video
     */
    void setVideoFrameRate(int frameRate);

    /**
     * The size of the video, e.g. "1280x720"
     */
    void setVideoResolution(String resolution);

    /**
     * Stops the players
     */
    void stopMediaPlayer();

    /**
     * @return true once a local stream failed and the cloud is used
     */
    boolean useFallbackComType();
}
