package com.tellelin.android.player.peopleCounter;

import com.tellelin.android.player.PlayerFragment;

public class PeopleCounterManager {

    public PeopleCounterManager(PlayerFragment playerFragment) {
    }

    public void manageWebappError() {
    }

    public void deactivePeopleCounterLiveMode() {
    }

    public void deactivePeopleCounterWebview() {
    }
}
