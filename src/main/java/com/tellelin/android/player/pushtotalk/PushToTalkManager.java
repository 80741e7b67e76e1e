package com.tellelin.android.player.pushtotalk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.Toast;

import com.tellelin.android.R;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.OutputURLWSListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Sends the sound of the microphone to the camera's speaker, from initialize until stopRecording:
 * a DESCRIBE of the camera's audio output (backchannel) url with the user's bearer, then, once the
 * camera accepts it, 8 kHz 16-bit mono PCM on the same connection
 */
public class PushToTalkManager implements OutputURLWSListener {

    private static final String TAG = PushToTalkManager.class.getSimpleName();

    private static final int SAMPLE_RATE = 8000;

    private static final int RTSP_PORT = 554;

    private static PushToTalkManager mInstance;

    private final Context context;

    /**
     * The talk in progress, null when there is none; each talk has its own so that a new one never
     * keeps an old one sending
     */
    private volatile Object talk;

    private PushToTalkManager(Context context) {
        this.context = context;
    }

    public static PushToTalkManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PushToTalkManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Starts a talk: asks for the camera's audio output url, then sends the microphone to it
     */
    public void initialize(long cameraId) {
        talk = new Object();
        new CameraWSAsyncTasks(context).getAudioOutputURL(cameraId, this);
    }

    /**
     * Ends the talk
     */
    public void stopRecording() {
        talk = null;
    }

    @Override
    public void onAudioOutputURLRetrievedSuccesfully(final String url) {
        final Object currentTalk = talk;
        if (currentTalk == null) {
            return;
        }
        final String bearerAuth = UserManager.getInstance(context).getFullBearerAuthString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(url, bearerAuth, currentTalk);
            }
        }, TAG).start();
    }

    @Override
    public void onAudioOutputURLRetrievedFailure() {
        talk = null;
        Toast.makeText(context, R.string.push_to_talk_unavailable, Toast.LENGTH_LONG).show();
    }

    private void send(String url, String bearerAuth, Object currentTalk) {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        URI uri = URI.create(url);
        try (Socket socket = new Socket(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : RTSP_PORT)) {
            OutputStream out = socket.getOutputStream();
            out.write(("DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 1\r\nRequire: www.onvif.org/ver20/backchannel\r\n"
                    + "Authorization: " + bearerAuth + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.ISO_8859_1)).readLine();
            if (status == null || !status.startsWith("RTSP/1.0 200")) {
                Log.e(TAG, "The camera refused the sound: " + status);
                return;
            }
            audioRecord.startRecording();
            byte[] buffer = new byte[bufferSize];
            while (talk == currentTalk) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "Could not send the sound to " + url, e);
        } finally {
            audioRecord.release();
        }
    }
}
