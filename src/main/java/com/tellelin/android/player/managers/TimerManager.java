package com.tellelin.android.player.managers;

import com.tellelin.android.data.OverlayTO;
import com.tellelin.android.player.PlayerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the play time of the player and shows the overlay of the timeline whose span holds it
 */
public class TimerManager {

    private static TimerManager mInstance;

    private final OverlayManager overlayManager = new OverlayManager();

    private List<OverlayTO> overlays = new ArrayList<>();

    public static TimerManager getInstance(PlayerFragment playerFragment) {
        if (mInstance == null) {
            mInstance = new TimerManager();
        }
        mInstance.overlayManager.setPlayerFragment(playerFragment);
        return mInstance;
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    /**
     * Takes the overlays of the loaded timeline; the player hides the shown overlay meanwhile
     */
    public void setOverlaysToLoad(List<OverlayTO> overlays) {
        this.overlays = overlays != null ? overlays : new ArrayList<OverlayTO>();
        overlayManager.forgetShownOverlay();
    }

    /**
     * Shows the overlay whose span holds the time, and hides the one shown when none does
     */
    public void setCurrentTimelineTime(long time) {
        for (OverlayTO overlay : overlays) {
            if (overlay.getBeginDate() <= time && time < overlay.getEndDate()) {
                overlayManager.showOverlay(overlay.getId());
                return;
            }
        }
        overlayManager.hideOverlay();
    }
}
