package com.tellelin.android.player.managers;

import com.tellelin.android.data.OverlayTO;
import com.tellelin.android.player.PlayerFragment;

import java.util.List;

public class TimerManager {

    private static TimerManager mInstance;

    private final OverlayManager overlayManager = new OverlayManager();

    public static TimerManager getInstance(PlayerFragment playerFragment) {
        if (mInstance == null) {
            mInstance = new TimerManager();
        }
        return mInstance;
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public void setOverlaysToLoad(List<OverlayTO> overlays) {
    }

    public void setCurrentTimelineTime(long time) {
    }
}
