package com.tellelin.android.util;

import com.tellelin.android.data.CameraTO;

public class CameraHelper {

    public static boolean hasPeopleCounterOrOccupancy(CameraTO camera) {
        return false;
    }
}
