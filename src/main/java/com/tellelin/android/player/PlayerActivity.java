package com.tellelin.android.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.tellelin.android.R;
import com.tellelin.android.data.RecordTO;

/**
 * Hosts the player screen. The extras of its intent choose what it shows: a camera, a camera at
 * the date of an event, or a record.
 */
public class PlayerActivity extends AppCompatActivity implements PlayerFragmentListener {

    private static final String TAG = PlayerActivity.class.getSimpleName();

    /**
     * Extra: the id of the camera to show (long)
     */
    public static final String EXTRA_CAMERA_ID = "cameraId";

    /**
     * Extra: the date of the event to open the camera at, in epoch milliseconds (long)
     */
    public static final String EXTRA_EVENT_DATE = "eventDate";

    /**
     * Extra: the record to play, in its JSON form
     */
    public static final String EXTRA_RECORD = "record";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // The fragment is retained, so a recreated Activity finds it already playing.
        if (savedInstanceState == null) {
            PlayerFragment player = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player_fragment);
            Intent intent = getIntent();
            if (intent.hasExtra(EXTRA_RECORD)) {
                player.initializePlayer(new Gson().fromJson(intent.getStringExtra(EXTRA_RECORD), RecordTO.class));
            } else if (intent.hasExtra(EXTRA_EVENT_DATE)) {
                player.initializePlayer(intent.getLongExtra(EXTRA_CAMERA_ID, 0), intent.getLongExtra(EXTRA_EVENT_DATE, 0));
            } else if (intent.hasExtra(EXTRA_CAMERA_ID)) {
                player.initializePlayer(intent.getLongExtra(EXTRA_CAMERA_ID, 0));
            }
        }
    }

    @Override
    public void modeFullScreen() {
        // In landscape the video takes the whole screen; in portrait the action bar shows.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }
    }

    @Override
    public void onMemoryReleased() {
        Log.d(TAG, "The player has released its memory");
    }

    @Override
    public void showOkAlert(int messageResId) {
        new AlertDialog.Builder(this).setMessage(messageResId).setPositiveButton(android.R.string.ok, null).show();
    }
}
