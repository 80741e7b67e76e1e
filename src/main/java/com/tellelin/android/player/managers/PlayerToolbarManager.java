/*
 * Handles the toolbar and push to talk bar taps by dispatching on the view id to the player
 * fragment, the heatmap and people counter managers, or a server request. Recording state is kept
 * in isRecording and the last record button, and changes only when the server confirms a start or
 * stop. Output trigger and recording failures are reported with toasts. cancelOperations and
 * onResume are meant to be called as a pair around the screen being hidden.
 */
package com.tellelin.android.player.managers;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tellelin.android.R;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.ActivateOutputWSListener;
import com.tellelin.android.player.PlayerFragment;
import com.tellelin.android.player.RecordingServiceListener;
import com.tellelin.android.player.peopleCounter.PeopleCounterManager;
import com.tellelin.android.player.pushtotalk.PushToTalkManager;

/**
 * Handles the taps on the buttons of the player toolbar and of the push to talk bar. A button whose
 * feature is on is shown activated.
 */
public class PlayerToolbarManager implements View.OnClickListener, RecordingServiceListener,
        ActivateOutputWSListener {

    private final PlayerFragment playerFragment;
    private final HeatmapManager heatmapManager;
    private final PeopleCounterManager peopleCounterManager;
    private final Context context;
    private final CameraWSAsyncTasks cameraWSAsyncTasks;
    /**
     * Kept so the asynchronous recording answers can mark the same button as activated or not.
     */
    private ImageButton recordButton;
    /**
     * Decides whether a tap on the record button asks to start or to stop; only a successful
     * answer changes it.
     */
    private boolean isRecording;

    public PlayerToolbarManager(PlayerFragment playerFragment, HeatmapManager heatmapManager,
                                PeopleCounterManager peopleCounterManager, Context context) {
        this.playerFragment = playerFragment;
        this.heatmapManager = heatmapManager;
        this.peopleCounterManager = peopleCounterManager;
        this.context = context;
        cameraWSAsyncTasks = new CameraWSAsyncTasks(context);
    }

    /**
     * Shows on the record button whether the camera is recording
     */
    public void setIsRecording(ImageButton recordButton, boolean isRecording) {
        this.recordButton = recordButton;
        this.isRecording = isRecording;
        recordButton.setActivated(isRecording);
    }

    /**
     * Restarts what cancelOperations stopped
     */
    public void onResume() {
        peopleCounterManager.resumeLiveMode();
    }

    /**
     * Cancels the pending requests of the toolbar and stops sending counts and sound
     */
    public void cancelOperations() {
        // Cancels the pending toolbar requests and stops the people counter updates and the push
        // to talk recording.
        cameraWSAsyncTasks.cancelTasks();
        peopleCounterManager.cancelOperations();
        PushToTalkManager.getInstance(context).stopRecording();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.player_toolbar_ptz_btn:
                // The PTZ state lives only in the button: it is flipped first, then the new state
                // chooses whether gestures are added or removed.
                view.setActivated(!view.isActivated());
                if (view.isActivated()) {
                    playerFragment.addPTZGestureManager();
                } else {
                    playerFragment.removePTZGestureManager();
                }
                break;
            case R.id.player_toolbar_record_btn:
                // Stored before the request so the answer updates the button that was tapped.
                recordButton = (ImageButton) view;
                // The button itself is not changed here; it waits for handleRecordStart or
                // handleRecordStop.
                if (isRecording) {
                    cameraWSAsyncTasks.stopRecording(playerFragment.getCamera().getCameraId(), this);
                } else {
                    cameraWSAsyncTasks.startRecording(playerFragment.getCamera().getCameraId(), this);
                }
                break;
            case R.id.player_toolbar_mute_btn:
                // activated means the sound is on
                view.setActivated(!view.isActivated());
                // The argument is true when the button has just turned off.
                playerFragment.togglePlayerVolume(!view.isActivated());
                break;
            case R.id.player_toolbar_push_to_talk_btn:
                playerFragment.activatePushToTalk();
                break;
            case R.id.player_toolbar_close_btn:
                playerFragment.deactivatePushToTalk();
                break;
            case R.id.player_toolbar_trigger_output_btn:
            // Both buttons send the same request; the outcome comes back as a toast.
            case R.id.ptt_trigger_output_btn:
                cameraWSAsyncTasks.activateCameraOutput(playerFragment.getCamera().getCameraId(), this);
                break;
            case R.id.player_toolbar_heatmap_btn:
                heatmapManager.toggleHeatmap();
                break;
            case R.id.player_toolbar_people_counter_btn:
                peopleCounterManager.togglePeopleCounter();
                break;
        }
    }

    @Override
    public void handleRecordStart(boolean success) {
        // On failure the button keeps its previous state and a long toast explains the failure.
        if (success) {
            setIsRecording(recordButton, true);
        } else {
            Toast.makeText(context, R.string.recording_start_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void handleRecordStop(boolean success) {
        if (success) {
            // A successful stop clears the activated state of the stored button.
            setIsRecording(recordButton, false);
        } else {
            Toast.makeText(context, R.string.recording_stop_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onOutputActivatedSuccesfully() {
        // Success uses a short toast, while failures use long ones.
        Toast.makeText(context, R.string.output_activated, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onOutputActivatedFailure() {
        Toast.makeText(context, R.string.output_activation_failed, Toast.LENGTH_LONG).show();
    }
}
