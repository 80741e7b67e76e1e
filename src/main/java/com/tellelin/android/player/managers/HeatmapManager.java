package com.tellelin.android.player.managers;

import com.tellelin.android.player.PlayerFragment;

public class HeatmapManager {

    public HeatmapManager(PlayerFragment playerFragment) {
    }

    public void reloadHeatmapOverlay() {
    }

    public void loadHeatmapIntervals(long cameraId) {
    }

    public void deactivateHeatmap() {
    }
}
