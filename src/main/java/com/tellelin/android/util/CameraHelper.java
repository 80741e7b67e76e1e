package com.tellelin.android.util;

import com.tellelin.android.data.CameraTO;

/**
 * Tells which applications a camera runs
 */
public class CameraHelper {

    /**
     * Application counting the people who go in and out
     */
    public static final String PEOPLE_COUNTER = "PEOPLE_COUNTER";

    /**
     * Application counting the people who go in and out and the people inside
     */
    public static final String OCCUPANCY = "OCCUPANCY";

    /**
     * @return true when the camera runs a people counter, with or without occupancy
     */
    public static boolean hasPeopleCounterOrOccupancy(CameraTO camera) {
        return camera.getApplications().contains(PEOPLE_COUNTER) || hasOccupancy(camera);
    }

    /**
     * @return true when the camera also counts the people inside
     */
    public static boolean hasOccupancy(CameraTO camera) {
        return camera.getApplications().contains(OCCUPANCY);
    }
}
