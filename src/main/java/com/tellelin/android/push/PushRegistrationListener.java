package com.tellelin.android.push;

import com.tellelin.android.data.MobileDeviceTO;

/**
 * Receives the outcome of registering the device for push
 */
public interface PushRegistrationListener {

    /**
     * @param mobileDevice the device as the server registered it
     */
    void onPushRegistrationSuccess(MobileDeviceTO mobileDevice);

    /**
     * Called when the device could not be registered
     */
    void onPushRegistrationFailure();
}
