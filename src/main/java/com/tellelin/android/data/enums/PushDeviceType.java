package com.tellelin.android.data.enums;

/**
 * Platforms of the devices registered for push notifications
 */
public enum PushDeviceType {
    ANDROID
}
