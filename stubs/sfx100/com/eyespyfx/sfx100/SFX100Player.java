/*
 * Stand-in for the SFX100 RTSP player library (a renderer that no registry serves). It draws and
 * plays nothing: it opens the stream with an RTSP DESCRIBE on the stream's host and port, and
 * reports to its listener, from its own thread, the way the library does: playing, then a tick
 * a second until the stream's range is played (end reached) or it is stopped (stopped); or an
 * error, then stopped, when the stream can't be opened. The system property sfx100.portMap
 * ("443=54321,554=54321") replaces a port before connecting, so that tests and runs reach the
 * server stand-in's listener.
 */
package com.eyespyfx.sfx100;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Plays an RTSP stream and reports its state to a listener
 */
public class SFX100Player {

    private static final String TAG = SFX100Player.class.getSimpleName();

    /**
     * Error code of a stream that can't be reached; other errors are the RTSP status
     */
    private static final int ERROR_CONNECTION = -1;
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    private static final long TICK_MILLIS = 1000;

    private final SFX100PlayerListener listener;
    private volatile Live555State state = Live555State.STOPPED;
    private volatile boolean stopRequested;
    private Handler handler;
    private Socket socket;
    private RTSPUrl url;
    private RTSPTime time;
    private int videoWidth;
    private int videoHeight;
    private long ticks;
    private long timestamp;
    private long firstTickAt;

    public SFX100Player(Context context, SFX100PlayerListener listener) {
        this.listener = listener;
    }

    public Live555State getLive555State() {
        return state;
    }

    /**
     * Nothing is drawn
     */
    public void setSurface(Surface surface) {
    }

    /**
     * @param resolution the size of the video, e.g. "1280x720"
     */
    public void setVideoResolution(String resolution) {
        String[] size = resolution == null ? new String[0] : resolution.split("x");
        videoWidth = size.length == 2 ? Integer.parseInt(size[0].trim()) : 0;
        videoHeight = size.length == 2 ? Integer.parseInt(size[1].trim()) : 0;
    }

    /**
     * Nothing is decoded, so the frame rate changes nothing
     */
    public void setVideoFrameRate(int frameRate) {
    }

    /**
     * @param url    the stream
     * @param time   the range to play
     * @param secure true for a stream through the cloud (the same plain connection here)
     * @param tunnel true for a stream through the cloud (the same plain connection here)
     */
    public void initRTSP(RTSPUrl url, RTSPTime time, boolean secure, boolean tunnel) {
        this.url = url;
        this.time = time;
    }

    /**
     * Opens the stream on the player's thread
     */
    public void startRTSP() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(this::open);
    }

    /**
     * Stops the stream; the listener is told on the player's thread
     */
    public void stopRTSP() {
        stopRequested = true;
        if (state == Live555State.PLAYING) {
            state = Live555State.STOPPING;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.post(this::stopped);
        }
    }

    public boolean isRunning() {
        return state == Live555State.PLAYING;
    }

    /**
     * Nothing is heard
     */
    public void setVolume(float volume) {
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    private void open() {
        int port = mappedPort(url.port);
        int status;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(url.host, port), CONNECT_TIMEOUT_MILLIS);
            socket.getOutputStream().write(("DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 1\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.US_ASCII)).readLine();
            status = statusLine == null ? ERROR_CONNECTION : Integer.parseInt(statusLine.split(" ")[1]);
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "Can't open " + url + " on port " + port + ": " + e);
            status = ERROR_CONNECTION;
        }
        if (stopRequested) {
            // stopped() is already queued
            return;
        }
        if (status != 200) {
            Log.d(TAG, "Can't play " + url + ": " + status);
            finish();
            listener.playerError(status);
            listener.playerStopped();
            return;
        }
        state = Live555State.PLAYING;
        // The range and the clock are read before playing is told, so that the first tick follows
        // at once
        ticks = rangeSeconds();
        firstTickAt = SystemClock.uptimeMillis();
        listener.playerPlaying();
        listener.playerBuffering(false);
        tick();
    }

    /**
     * One tick a second, counted from the first, so that late ticks catch up
     */
    private void tick() {
        if (ticks >= 0 && timestamp >= ticks) {
            finish();
            listener.playerEndReached();
            return;
        }
        listener.playerTick(timestamp++);
        handler.postAtTime(this::tick, firstTickAt + timestamp * TICK_MILLIS);
    }

    private void stopped() {
        state = Live555State.STOPPED;
        // Told before the connection closes, so that a closed session means a stopped player
        listener.playerStopped();
        finish();
    }

    private void finish() {
        state = Live555State.STOPPED;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "Can't close " + url + ": " + e);
        }
        handler.getLooper().quitSafely();
    }

    /**
     * @return the seconds of the range to play, or -1 for a range without an end
     */
    private long rangeSeconds() {
        if (time.rangeFrom == null || time.rangeTo == null) {
            return -1;
        }
        SimpleDateFormat clock = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        clock.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return Math.max(0, (clock.parse(time.rangeTo).getTime() - clock.parse(time.rangeFrom).getTime()) / 1000);
        } catch (ParseException e) {
            return -1;
        }
    }

    private static int mappedPort(int port) {
        for (String pair : System.getProperty("sfx100.portMap", "").split(",")) {
            String[] fromTo = pair.split("=");
            if (fromTo.length == 2 && fromTo[0].trim().equals(String.valueOf(port))) {
                return Integer.parseInt(fromTo[1].trim());
            }
        }
        return port;
    }

    public enum Live555State {
        STOPPED, STOPPING, PLAYING
    }

    /**
     * Told of the player's state, on the player's thread
     */
    public interface SFX100PlayerListener {
        void playerBuffering(boolean buffering);

        void playerEndReached();

        void playerError(int error);

        void playerMediaCodecError();

        void playerPaused();

        void playerPlaying();

        void playerStopped();

        void playerTick(long timestamp);
    }
}
