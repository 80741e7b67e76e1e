/*
 * Plays a stream into a TextureView's surface with one of two engines: Android MediaPlayer for
 * non-"rtsp" URLs and SFX100Player for "rtsp" URLs. It also asks CameraWSAsyncTasks for camera and
 * live-stream data, and passes the replies and all playback events to PlayerFragment. createPlayer
 * must come first, because it registers for the texture callback that builds the Surface both
 * engines draw into. The starting, stopping and release flags are set when an SFX100 stream is
 * started or stopped and cleared by its callbacks, and playMediaPlayer is refused while either of
 * the first two is set. The playback position comes from MediaPlayer itself, or from sfxPosition,
 * which playerTick counts for SFX100.
 */
package com.tellelin.android.player.managers;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.eyespyfx.sfx100.SFX100Player;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.GetCameraListener;
import com.tellelin.android.network.rest.responses.listeners.GetLiveStreamListener;
import com.tellelin.android.player.PlayerFragment;
import com.tellelin.android.player.helpers.SFX100Helper;
import com.tellelin.android.player.player.PlayerConfig;
import com.tellelin.android.util.DateHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerManager implements MediaPlayerManager, GetCameraListener,
        GetLiveStreamListener, SFX100Player.SFX100PlayerListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener,
        TextureView.SurfaceTextureListener{

    private static final String TAG = PlayerManager.class.getSimpleName();

    /**
     * Shared counter. Each constructor call takes the next value as playerId, which appears only
     * in log messages.
     */
    private static int nextPlayerId = 0;
    private int playerId;
    /**
     * Last non-null URL given to playMediaPlayer. A call with a null URL replays it, and
     * playerError hands it back to the fragment.
     */
    private String crtUrl;
    /**
     * The previous playerTick timestamp, used to detect a step of exactly one.
     */
    private long lastVTimestamp;
    /**
     * Holds only 0.0 or 1.0. It is reapplied to SFX100 when buffering ends.
     */
    private float volume = 0;
    private SFX100Player sfx100Player;
    private Context ctx;
    /**
     * Set while an SFX100 stop or release is pending, so that playerTick ignores ticks. playSFX100
     * and playerStopped clear it.
     */
    private boolean release;
    private boolean needSurface;
    /**
     * Set by playSFX100 after startRTSP. The playerPlaying, playerPaused, playerStopped and
     * playerTick callbacks clear it.
     */
    private boolean starting;
    /**
     * Set when stopRTSP is requested in stopMediaPlayer or releasePlayer. SFX100 callbacks clear
     * it, and releasePlayer polls it.
     */
    private boolean stopping;
    private boolean useSFX100;
    /**
     * SFX100 position in ms, returned by getPlayerTime when there is no MediaPlayer.
     */
    private long sfxPosition;
    private boolean adjustVideo;
    private int mOrientation;
    private PlayerConfig config;
    private PlayerFragment playerFragment;
    /**
     * Set by playerMediaCodecError and consumed by the next playerStopped, which then hands over
     * to the fragment's mediaCodecRestart.
     */
    private boolean mediaCodecRestart;
    /**
     * Kept so that each new SFX100Player built in playSFX100 gets it.
     */
    private String resolution;
    private CameraWSAsyncTasks cameraWSAsyncTasks;
    /**
     * Set by createPlayer. playSFX100 reads its port on LAN, so it must be set before a LAN stream
     * is played.
     */
    private StreamingParamsDTO params;
    private Date timelineTime;

    /**
     * Null until onSurfaceTextureAvailable. An engine created before then is given null.
     */
    private Surface surface;
    /**
     * True from prepareAsync until buffering first reaches 50%. The playback timer skips its
     * updates while it is set.
     */
    private boolean mediaPlayerStarting;
    private MediaPlayer mediaPlayer;
    /**
     * Pending seek in ms, applied when MediaPlayer next starts or resumes and then cleared.
     */
    private int seekTime;
    private Timer playbackTimer;

    public PlayerManager(Context ctx, PlayerFragment playerFragment) {
        this(ctx, new PlayerConfig(true), playerFragment);
    }

    public PlayerManager(Context ctx, @NonNull PlayerConfig config, PlayerFragment playerFragment) {
        playerId = nextPlayerId++;

        this.playerFragment = playerFragment;
        this.ctx = ctx;

        this.config = config;

        cameraWSAsyncTasks = new CameraWSAsyncTasks(ctx);
    }

    /**
     * Builds a player only when none exists, so an existing player is reused as it is. It
     * registers this object for every MediaPlayer callback.
     */
    private void createAndroidMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * A non-null URL discards the current player and prepares a new one asynchronously. A null URL
     * resumes the existing player instead, either by seeking (onSeekComplete then starts it) or by
     * starting it directly.
     */
    private void playAndroid(String url) {
        if(url != null) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        createAndroidMediaPlayer();

        if(url != null) {
            Log.v(TAG, "mediaPlayer " + playerId + " starts playing stream URL : " + url);
            try {
                mediaPlayer.setSurface(surface);
                mediaPlayer.setDataSource(url);
                mediaPlayer.setLooping(false);
                // Returns at once. Playback begins later, through onPrepared and then
                // onBufferingUpdate.
                mediaPlayer.prepareAsync();
                mediaPlayerStarting = true;
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;

                //Fall back to SFX100Player for RTSP streams
                if(url.startsWith("rtsp")){
                    playSFX100(url);
                } else if(playerFragment != null) {
                    playerFragment.setLoadingIndicatorVisibility(false);
                    playerFragment.setNoStreamAvailableScreen(true);
                }
            }
        } else {
            Log.v(TAG, "mediaPlayer " + playerId + " plays again");
            if (seekTime > 0) {
                mediaPlayer.seekTo(seekTime);
            } else {
                mediaPlayer.start();
            }
            startPlayBackTimer();
        }
    }

    /**
     * A previous SFX100 player not yet STOPPED makes this return doing nothing, so only one stream
     * runs at a time. A stopped one is dropped and a new one is built with the current surface,
     * resolution, URL frame rate and port.
     */
    private void playSFX100(String url) {
        if(sfx100Player != null) {
            if(sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED) {
                Log.d(TAG, "SFX100 not stopped - " + sfx100Player.getLive555State());
                return;
            } else {
                Log.d(TAG, "release SFX100");
                sfx100Player = null;
            }
        }

        if(url != null) {
            sfx100Player = new SFX100Player(ctx, this);
            sfx100Player.setSurface(surface);
            sfx100Player.setVideoResolution(resolution);
            // Cleared so that ticks from the new player are handled.
            release = false;

            // Splits the URL into the RTSP address and time parts used below.
            SFX100Helper sfx100Helper = new SFX100Helper();
            sfx100Helper.parse(url);

            // Recorded streams on LAN start at the timeline date as a clock range; the fragment
            // hands the date only on LAN. Live streams, the cloud and a null date keep the URL's
            // own range.
            if(!isLive()) {
                if(timelineTime != null && isLAN()) {
                    sfx100Helper.getRTSPTime().setRangeType("clock");
                    sfx100Helper.getRTSPTime().setRangeFrom(DateHelper.dateToDateSFX100String(timelineTime));
                }
            }

            if(sfx100Helper.getSfxFPS() > 0) {
                sfx100Player.setVideoFrameRate(sfx100Helper.getSfxFPS());
            }

            // On LAN the port comes from the streaming params. Otherwise 443 replaces whatever
            // port the URL carried.
            if(isLAN()) {
                sfx100Helper.getRTSPUrl().setPort(params.getPort());
            } else {
                sfx100Helper.getRTSPUrl().setPort(443);
            }

            sfx100Player.initRTSP(sfx100Helper.getRTSPUrl(), sfx100Helper.getRTSPTime(), !isLAN(), !isLAN());
            Log.d(TAG, "playSFX100 - isLan =" + isLAN());
            Log.v(TAG, "Player " + playerId + " starts playing stream URL : " + url);
            sfx100Player.startRTSP();
            // Blocks further playMediaPlayer calls until an SFX100 callback clears it.
            starting = true;
        }
    }

    /**
     * Cancels any running timer first, so only one exists. It then fires at once and every 200 ms
     * after that, five times a second, on the Timer's own thread, pushing size and position to the
     * fragment while the player plays.
     */
    private void startPlayBackTimer() {
        stopPlaybackTimer();

        playbackTimer = new Timer();
        playbackTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A local copy, because the field can be nulled on another thread while the task
                // runs.
                final MediaPlayer player = mediaPlayer;
                if(player != null && !mediaPlayerStarting && player.isPlaying()){
                    if(playerFragment != null){
                        playerFragment.resizeTextureView();
                        playerFragment.setSize(player.getVideoWidth(), player.getVideoHeight());
                        playerFragment.playerPositionChanged();
                    }
                }
            }
        }, 0, 200);
    }

    /**
     * The timer is cancelled and nulled, so startPlayBackTimer always creates a new one.
     */
    private void stopPlaybackTimer() {
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer.purge();
            playbackTimer = null;
        }
    }

    @Override
    public void contextPaused(){
        Log.d(TAG, "contextPaused");
        seekTime = 0;
        stopPlaybackTimer();
        if (mediaPlayer!= null && mediaPlayer.isPlaying()) {
            Log.v(TAG, "PlayerFragment and vlcPlayer " + playerId + " paused");
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(isLive() && sfx100Player != null && sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED) {
            release = true;
            Log.d(TAG, "stopMediaPlayer - contextPaused");
            sfx100Player.stopRTSP();
        }
    }

    @Override
    public boolean createPlayer(TextureView textureView, StreamingParamsDTO params) {
        textureView.setSurfaceTextureListener(this);
        textureView.setKeepScreenOn(true);
        this.params = params;
        return true;
    }

    @Override
    public void getLiveStreamCamera (long cameraID, CameraURLType liveStreamType, String token) {
        // The reply arrives asynchronously in onLiveStreamRetrievedSuccessfully or
        // onLiveStreamRetrievedFailure.
        cameraWSAsyncTasks.getLiveStreamWithToken(cameraID, liveStreamType,
                token, this);
    }

    @Override
    public long getPlayerTime() {
        if(mediaPlayer != null)
            return mediaPlayer.getCurrentPosition();
        else
            return sfxPosition;
    }

    @Override
    public boolean isLAN() {
        if(config.isUseFallbackComType()) return false;
        return config.isLAN();
    }

    @Override
    public boolean isLive() {
        return config.isLive();
    }

    @Override
    public boolean isMediaPlayerCreated() {
        return  sfx100Player != null || mediaPlayer != null;
    }

    @Override
    public boolean isMediaPlayerPlaying() {
        if(sfx100Player != null){
            return sfx100Player.isRunning();
        }

        if(mediaPlayer != null){
            return mediaPlayer.isPlaying();
        }

        return false;
    }

    @Override
    public void loadCamera (long cameraID) {
        // The reply arrives asynchronously in onCameraRetrievedSuccessfully or
        // onCameraRetrievedFailure.
        cameraWSAsyncTasks.getCamera(cameraID, this);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.v(TAG, "onBufferingUpdate " + percent + "%");
        if(percent >= 50 && mediaPlayerStarting){
            mediaPlayerStarting = false;
            if(seekTime > 0) {
                mp.seekTo(seekTime);
                seekTime = 0;
            } else {
                mp.start();
            }
        }
    }

    @Override
    public void onCameraRetrievedFailure(int errorCode) {
        stopMediaPlayer();
        playerFragment.onCameraRetrievedFailure(errorCode);
    }

    @Override
    public void onCameraRetrievedSuccessfully(CameraTO camera) {
        playerFragment.loadPlayer(camera);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "onCompletion");
        stopPlaybackTimer();
        if(playerFragment != null) playerFragment.playerEndReached();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v(TAG, "onError");
        stopPlaybackTimer();
        return true;
    }

    @Override
    public void onLiveStreamRetrievedFailure() {
        playerFragment.handleLiveStreamWithToken(null);
    }

    @Override
    public void onLiveStreamRetrievedSuccessfully(LiveStreamCameraTO liveStreamTO) {
        playerFragment.handleLiveStreamWithToken(liveStreamTO);
        playerFragment.setViewPause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.v(TAG, "onPrepared media duration "+mediaPlayer.getDuration());
        mp.start();
        startPlayBackTimer();
        mp.pause();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.v(TAG, "onSeekComplete");
        mp.start();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The players are released at stop, before the view goes. The surface made from the
        // texture is released here, and returning true lets the view release the texture.
        if (surface != null) {
            surface.release();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v(TAG, "onVideoSizeChanged: "+width+"X"+height);
        if(playerFragment != null) {
            playerFragment.resizeTextureView();
            playerFragment.setSize(width, height);
        }
    }

    @Override
    public void pauseMediaPlayer(boolean forceStop) {
        if(forceStop) {
            stopMediaPlayer();
        } else {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                Log.d(TAG, "pauseMediaPlayer - mediaPlayer");
                stopPlaybackTimer();
                mediaPlayer.pause();
                if (playerFragment != null) playerFragment.setViewPlay();
            } else {
                stopMediaPlayer();
            }
        }
    }

    @Override
    public void playMediaPlayer(@Nullable String url) {
        Log.d(TAG, "playMediaPlayer - "+starting+", "+stopping+" - "+url);
        if(stopping) return;
        if(starting) return;

        // A null URL resumes an existing MediaPlayer, or else replays the last URL given. An
        // "rtsp" prefix selects SFX100Player, and anything else uses MediaPlayer.
        if(url != null) {
            crtUrl = url;
        }
        // Recomputed on every call from crtUrl.
        useSFX100 = false;
        if(crtUrl != null) {
            if (crtUrl.startsWith("rtsp")) {
                useSFX100 = true;
            }
            Log.v(TAG, "useSFX100 = "+useSFX100);
        }
        if(useSFX100){
            playSFX100(crtUrl);
        } else {
            // Passes null, which resumes, only when the caller passed null and a MediaPlayer
            // exists. Otherwise it reloads crtUrl from scratch.
            playAndroid(url == null && mediaPlayer != null ? null : crtUrl);
        }
    }

    @Override
    public void playerBuffering(boolean show) {
        playerFragment.setLoadingIndicatorVisibility(show);
        // A local copy, as the player can be nulled on another thread, e.g. by releasePlayer.
        final SFX100Player player = sfx100Player;
        if(!show && player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public void playerEndReached() {
        // The next stream counts its position from its own start.
        sfxPosition = 0;
        if(playerFragment != null) playerFragment.playerEndReached();
    }

    @Override
    public void playerError(int errorCode) {
        Log.d(TAG, "playerError(i) = "+errorCode);
        sfx100Player = null;

        if(isLAN() && playerFragment.getDefaultCommunicationType().equals(Csts.CommunicationType.BEST.toString())){
            Log.d(TAG, "Cannot read local stream... use Fallback (WAN)");
            config.setUseFallbackComType(true);
            playerFragment.renewLiveStream();
        } else if(isLAN() && playerFragment.getDefaultCommunicationType().equals(Csts.CommunicationType.LAN.toString())){
            Log.d(TAG, "Show LAN stream unavailable");

            playerFragment.playerPositionChanged();
            playerFragment.setLoadingIndicatorVisibility(false);
            playerFragment.setNoStreamAvailableScreen(true);
        } else {
            playerFragment.playWithOtherParams(crtUrl);
        }
    }

    @Override
    public void playerMediaCodecError() {
        Log.d(TAG, "playerMediaCodecError");
        mediaCodecRestart = true;
    }

    @Override
    public void playerPaused() {
        if(playerFragment != null) playerFragment.setViewPlay();
        starting = false;
        stopping = false;
    }

    @Override
    public void playerPlaying() {
        starting = false;
        stopping = false;
    }

    @Override
    public void playerStopped() {
        Log.d(TAG, "player stopped");
        stopping = false;
        starting = false;
        sfxPosition = 0;
        if(mediaCodecRestart) {
            Log.d(TAG, "mediaCodecRestart");
            mediaCodecRestart = false;
            sfx100Player = null;
            stopping = false;
            starting = false;
            playerFragment.mediaCodecRestart();
        } else {
            if (playerFragment != null && sfx100Player != null && !isLive())
                playerFragment.onPlayerStopped();

            release = false;
            sfx100Player = null;
        }
    }

    @Override
    public void playerTick(long ts) {
        playerFragment.resizeTextureView();
        starting = false;
        if(release || sfx100Player == null) return;

        playerFragment.setSize(sfx100Player.getVideoWidth(), sfx100Player.getVideoHeight());

        if(sfx100Player.getLive555State() == SFX100Player.Live555State.PLAYING) {
                if (ts - lastVTimestamp == 1)
                    sfxPosition = sfxPosition + 1000;

                lastVTimestamp = ts;
                playerFragment.playerPositionChanged();
        }
    }

    @Override
    public void releasePlayer() {
        Log.v(TAG, "Release mediaPlayer " + playerId);
        stopPlaybackTimer();
        if (mediaPlayer == null) {
            Log.d(TAG, "Release mediaPlayer : already null !");
        } else {
            mediaPlayer.release();
            mediaPlayer = null;
            Log.d(TAG, "Release mediaPlayer: player released!");
        }

        Log.v(TAG, "Release SFX100Player " + playerId);
        if (sfx100Player == null) {
            Log.d(TAG, "Release SFX100Player : already null !");
            return;
        }
        release = true;
        if(!stopping && sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED && sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPING) {
            Log.d(TAG, "Release SFX100Player: player stopping!");
            stopping = true;
            sfx100Player.stopRTSP();
        }
        int localCount = 0;
        while(stopping){
            localCount++;
            try{Thread.sleep(100);}catch (Exception e) {}
            if(localCount == 30)
                break;
        }
        sfx100Player = null;
        Log.d(TAG, "Release SFX100Player: player released!");
    }

    @Override
    public void setAdjustVideo(boolean adjust){
        adjustVideo = adjust;
    }

    @Override
    public void setIsLAN(boolean isLan){
        config.setIsLAN(isLan);
    }

    @Override
    public void setIsLive(boolean isLive){
        config.setIsLive(isLive);
    }

    @Override
    public void setOrientation(int orientation){
        mOrientation = orientation;
    }

    @Override
    public void setPlayerTime(long time) {
        Log.d(TAG, "Set player time : "+time);
        // Truncated to int for MediaPlayer.seekTo. When nothing is playing, the time is kept and
        // used at the next start or resume. On LAN an SFX100 stream starts at the timeline time,
        // so its position starts at this offset.
        seekTime = (int) time;
        if (isLAN()) sfxPosition = time;
        // For example, 90500 while playing seeks at once and clears the pending value. While
        // paused it is held until the next resume.
        if (mediaPlayer!= null && mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(seekTime);
            seekTime = 0;
        }
    }

    @Override
    public void setPlayerVolume(int volume) {
        this.volume = volume == 0 ? 0.0f : 1.0f;
        Log.d(TAG, "setPlayerVolume = "+volume);
        if(sfx100Player != null) {
            sfx100Player.setVolume(this.volume);
        }

        if(mediaPlayer != null){
            mediaPlayer.setVolume(this.volume, this.volume);
        }
    }

    @Override
    public void setTimelineTime(Date time) {
        timelineTime = time;
    }

    @Override
    public void setVideoFrameRate(int frameRate){
        if(sfx100Player != null){
            sfx100Player.setVideoFrameRate(frameRate);
        }
    }

    @Override
    public void setVideoResolution(String videoResolution){
        resolution = videoResolution;
        if(sfx100Player != null){
            sfx100Player.setVideoResolution(resolution);
        }
    }

    @Override
    public void stopMediaPlayer() {
        if(mediaPlayer != null) {
            Log.d(TAG, "stopMediaPlayer - mediaPlayer");
            stopPlaybackTimer();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if(!stopping) {
            if(sfx100Player != null && (sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPED && sfx100Player.getLive555State() != SFX100Player.Live555State.STOPPING)) {
                stopping = true;
                starting = false;
                release = true;
                Log.d(TAG, "stopMediaPlayer - SFX100");
                playerFragment.setViewPlay();
                if (sfx100Player != null) sfx100Player.stopRTSP();
            }
        }
    }

    @Override
    public boolean useFallbackComType(){
        return config.isUseFallbackComType();
    }
}
