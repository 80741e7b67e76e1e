package com.tellelin.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tellelin.android.data.PushSettingsDTO;

import java.util.Collections;
import java.util.HashSet;

/**
 * Keeps this device's push settings and its push device id on the device
 */
public class PushManager {

    /**
     * The tag for logs
     */
    private static final String TAG = PushManager.class.getSimpleName();

    /**
     * SharedPreferences file of the push settings
     */
    private static final String PREFS_NAME = "push_settings";

    /**
     * Key of the notification types the device receives
     */
    private static final String KEY_NOTIFICATION_TYPES = "notification_types";

    /**
     * Key of the device id the server gave
     */
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Singleton instance
     */
    private static PushManager mInstance;

    private final SharedPreferences preferences;

    private PushManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gets the singleton instance of PushManager
     *
     * @param context a context
     * @return the PushManager instance
     */
    public static PushManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PushManager(context);
        }
        return mInstance;
    }

    /**
     * Stores the push settings of a device and tells the listener
     *
     * @param pushSettings the settings
     * @param deviceId     the push device id
     * @param listener     the listener, may be null
     */
    public void updateLocalPushSettings(PushSettingsDTO pushSettings, long deviceId, PushSettingsListener listener) {
        Log.v(TAG, "Storing push settings of device " + deviceId);
        preferences.edit()
                .putStringSet(KEY_NOTIFICATION_TYPES, new HashSet<>(pushSettings.toStringSet()))
                .putLong(KEY_DEVICE_ID, deviceId)
                .apply();
        if (listener != null) {
            listener.onPushSettingsUpdateSuccessfully(pushSettings);
        }
    }

    /**
     * @return the push settings stored on the device
     */
    public PushSettingsDTO getLocalDeviceSettings() {
        return new PushSettingsDTO(preferences.getStringSet(KEY_NOTIFICATION_TYPES, Collections.<String>emptySet()));
    }
}
