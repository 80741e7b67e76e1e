package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.CameraTO;

import java.util.List;

/**
 * Receives the camera list
 */
public interface GetCameraListListener {

    /**
     * @param cameras the cameras
     */
    void onCameraListRetrievedSuccessfully(List<CameraTO> cameras);

    /**
     * @param messageResId the string resource of the error message
     */
    void onCameraListRetrievedFailure(int messageResId);
}
