package com.tellelin.android.player.managers;

import android.content.Context;

import com.tellelin.android.csts.Csts.CommunicationType;

public class DirectAccessManager {

    private static DirectAccessManager mInstance;

    public static DirectAccessManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DirectAccessManager();
        }
        return mInstance;
    }

    public CommunicationType getCurrentComTypeToUse(boolean useFallback, CommunicationType forced) {
        return CommunicationType.BEST;
    }
}
