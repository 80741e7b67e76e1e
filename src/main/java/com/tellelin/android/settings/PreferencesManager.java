package com.tellelin.android.settings;

import android.content.Context;

public class PreferencesManager {

    private static PreferencesManager mInstance;

    public static PreferencesManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PreferencesManager();
        }
        return mInstance;
    }

    public String getDirectAccessType() {
        return "BEST";
    }
}
