package com.tellelin.android.player;

/**
 * Implemented by the Activity that hosts the player
 */
public interface PlayerFragmentListener {

    /**
     * Switches the full screen mode
     */
    void modeFullScreen();

    /**
     * Called when the player has released its memory
     */
    void onMemoryReleased();

    /**
     * Shows a message with an OK button
     *
     * @param messageResId the string resource of the message
     */
    void showOkAlert(int messageResId);
}
