package com.tellelin.android.push;

/**
 * Receives the outcome of unregistering the device from push
 */
public interface PushUnregistrationListener {

    /**
     * Called when the device was unregistered
     */
    void onUnregisterPushDeviceDoneSuccessfully();

    /**
     * Called when the device could not be unregistered
     */
    void onUnregisterPushDeviceError();
}
