package com.tellelin.android.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import com.tellelin.android.R;
import com.tellelin.android.csts.Csts.CommunicationType;

/**
 * Reads the values chosen on the settings screen
 */
public class PreferencesManager {

    private static PreferencesManager mInstance;

    private final Context context;

    private PreferencesManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * @param context a context of the app
     * @return the single instance
     */
    public static PreferencesManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PreferencesManager(context);
        }
        return mInstance;
    }

    /**
     * @return the direct access chosen in the settings: BEST, LAN or WAN, BEST when none was chosen
     */
    public String getDirectAccessType() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_directaccess_key), CommunicationType.BEST.toString());
    }
}
