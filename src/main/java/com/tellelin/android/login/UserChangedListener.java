package com.tellelin.android.login;

/**
 * Receives the outcome of loading the current user
 */
public interface UserChangedListener {

    /**
     * @param messageResId the string resource of the error message
     */
    void onUserInfoUnavailable(int messageResId);

    /**
     * Called when the current user was loaded and saved
     */
    void onUserInfoUpdated();
}
