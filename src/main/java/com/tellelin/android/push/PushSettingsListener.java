package com.tellelin.android.push;

import com.tellelin.android.data.PushSettingsDTO;

/**
 * Receives the push settings of the device
 */
public interface PushSettingsListener {

    /**
     * Called when the server could not be reached
     *
     * @param localSettings the settings stored on the device
     */
    void onRemotePushSettingsNotAccessible(PushSettingsDTO localSettings);

    /**
     * @param pushSettings the settings as the server stored them
     */
    void onPushSettingsUpdateSuccessfully(PushSettingsDTO pushSettings);

    /**
     * @param pushKey the notification type that could not be changed
     */
    void onPushSettingsUpdateFailed(String pushKey);
}
