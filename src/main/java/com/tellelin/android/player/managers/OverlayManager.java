package com.tellelin.android.player.managers;

public class OverlayManager {

    public void resetOverlays() {
    }
}
