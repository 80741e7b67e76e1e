package com.tellelin.android.data.enums;

/**
 * What the user may do for a customer
 */
public enum CustomerType {
    /**
     * View the images of the cameras
     */
    CAMERAS,
    /**
     * View the images and manage the alarm zones
     */
    FULL_ACCESS,
    /**
     * Manage the alarm zones
     */
    ALARM_ZONE
}
