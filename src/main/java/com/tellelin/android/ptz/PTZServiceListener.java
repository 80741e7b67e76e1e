package com.tellelin.android.ptz;

/**
 * Receives the outcome of a PTZ command
 */
public interface PTZServiceListener {

    /**
     * @param success true when the camera executed the command
     */
    void onPTZCommandExecuted(boolean success);
}
