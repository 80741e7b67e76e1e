package com.tellelin.android.data.enums;

/**
 * Kinds of camera output that the app can trigger
 */
public enum OutputType {
    PULSE_CLOSED,
    PULSE_OPEN
}
