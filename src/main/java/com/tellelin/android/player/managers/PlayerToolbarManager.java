package com.tellelin.android.player.managers;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.tellelin.android.player.PlayerFragment;
import com.tellelin.android.player.peopleCounter.PeopleCounterManager;

public class PlayerToolbarManager implements View.OnClickListener {

    public PlayerToolbarManager(PlayerFragment playerFragment, HeatmapManager heatmapManager,
                                PeopleCounterManager peopleCounterManager, Context context) {
    }

    public void setIsRecording(ImageButton recordButton, boolean isRecording) {
    }

    public void onResume() {
    }

    public void cancelOperations() {
    }

    @Override
    public void onClick(View v) {
    }
}
