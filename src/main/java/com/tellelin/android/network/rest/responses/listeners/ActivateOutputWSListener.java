package com.tellelin.android.network.rest.responses.listeners;

/**
 * Receives the outcome of triggering a camera output
 */
public interface ActivateOutputWSListener {

    /**
     * Called when the output was triggered
     */
    void onOutputActivatedSuccesfully();

    /**
     * Called when the output could not be triggered
     */
    void onOutputActivatedFailure();
}
