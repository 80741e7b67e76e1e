package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.OverlayTO;

/**
 * Receives an overlay
 */
public interface OverlayWSListener {

    /**
     * @param overlay the overlay
     */
    void onGetOverlaySuccesfully(OverlayTO overlay);

    /**
     * Called when the overlay could not be retrieved
     */
    void onGetOverlayFailure();
}
