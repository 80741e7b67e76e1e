package com.tellelin.android.data;

import com.tellelin.android.data.enums.OutputType;

/**
 * Advanced settings of a camera
 */
public class CameraAdvancedTO {

    /**
     * Output of the camera; null when it has none the app can trigger
     */
    private OutputType outputType;

    /**
     * @return the output type, or null
     */
    public OutputType getOutputType() {
        return outputType;
    }
}
