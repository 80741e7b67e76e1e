package com.tellelin.android.network.rest.responses.listeners;

/**
 * Receives the url to send audio to a camera
 */
public interface OutputURLWSListener {

    /**
     * @param url the audio output url
     */
    void onAudioOutputURLRetrievedSuccesfully(String url);

    /**
     * Called when the url could not be retrieved
     */
    void onAudioOutputURLRetrievedFailure();
}
