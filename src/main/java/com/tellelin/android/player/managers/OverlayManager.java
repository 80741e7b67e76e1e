package com.tellelin.android.player.managers;

import com.tellelin.android.data.OverlayTO;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.OverlayWSListener;
import com.tellelin.android.player.PlayerFragment;

/**
 * Loads an overlay from the server and shows it over the video, keeping the last loaded one so
 * that showing it again needs no request
 */
public class OverlayManager implements OverlayWSListener {

    private static final long NONE = -1;

    private PlayerFragment playerFragment;
    private CameraWSAsyncTasks cameraWSAsyncTasks;
    private OverlayTO loadedOverlay;
    private long shownOverlayId = NONE;

    void setPlayerFragment(PlayerFragment playerFragment) {
        this.playerFragment = playerFragment;
        cameraWSAsyncTasks = null;
    }

    /**
     * Hides the shown overlay and forgets it, so that the next play time shows its overlay anew
     */
    public void resetOverlays() {
        hideOverlay();
        loadedOverlay = null;
    }

    void forgetShownOverlay() {
        shownOverlayId = NONE;
    }

    void showOverlay(long overlayId) {
        if (overlayId == shownOverlayId) {
            return;
        }
        shownOverlayId = overlayId;
        if (loadedOverlay != null && loadedOverlay.getId() == overlayId) {
            playerFragment.displayOverlay(loadedOverlay);
        } else {
            if (cameraWSAsyncTasks == null) {
                cameraWSAsyncTasks = new CameraWSAsyncTasks(playerFragment.getActivity().getApplicationContext());
            }
            cameraWSAsyncTasks.getOverlayById(overlayId, this);
        }
    }

    void hideOverlay() {
        if (shownOverlayId != NONE) {
            shownOverlayId = NONE;
            playerFragment.hideOverlay();
        }
    }

    @Override
    public void onGetOverlaySuccesfully(OverlayTO overlay) {
        loadedOverlay = overlay;
        if (overlay.getId() == shownOverlayId) {
            playerFragment.displayOverlay(overlay);
        }
    }

    @Override
    public void onGetOverlayFailure() {
        // the overlay stays unshown until the play time leaves its span
    }
}
