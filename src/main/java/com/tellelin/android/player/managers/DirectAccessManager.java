package com.tellelin.android.player.managers;

import android.content.Context;

import com.tellelin.android.csts.Csts.CommunicationType;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.settings.PreferencesManager;

/**
 * Chooses how the player reaches the cameras: the direct access chosen in the settings when the
 * user has the right to it, the cloud otherwise
 */
public class DirectAccessManager {

    private static DirectAccessManager mInstance;

    private final UserManager userManager;
    private final PreferencesManager preferencesManager;

    private DirectAccessManager(Context context) {
        userManager = UserManager.getInstance(context);
        preferencesManager = PreferencesManager.getInstance(context);
    }

    /**
     * @param context a context of the app
     * @return the single instance
     */
    public static DirectAccessManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DirectAccessManager(context);
        }
        return mInstance;
    }

    /**
     * @param useFallback true once a local stream has failed: the cloud is used
     * @param forced      a communication type that wins over every rule, or null
     * @return the communication type to ask the server for
     */
    public CommunicationType getCurrentComTypeToUse(boolean useFallback, CommunicationType forced) {
        if (forced != null) {
            return forced;
        }
        if (useFallback || !userManager.isDirectAccessEnabled()) {
            return CommunicationType.WAN;
        }
        return CommunicationType.valueOf(preferencesManager.getDirectAccessType());
    }
}
