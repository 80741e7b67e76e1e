package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.CameraTO;

/**
 * Receives a camera
 */
public interface GetCameraListener {

    /**
     * @param camera the camera
     */
    void onCameraRetrievedSuccessfully(CameraTO camera);

    /**
     * @param messageResId the string resource of the error message
     */
    void onCameraRetrievedFailure(int messageResId);
}
