package com.tellelin.android.filters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tellelin.android.data.CameraTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Reads the camera list filters kept in the preferences: the customer filter, sent to the server
 * as the body of the camera search, and the selected groups, applied to the received cameras
 */
public class FilterManager {

    /**
     * Preference key of the customer filter, the JSON body of the camera search
     */
    public static final String PREF_CUSTOMER_FILTER = "pref_customer_filter";

    /**
     * Preference key of the ids of the selected groups
     */
    public static final String PREF_SELECTED_GROUPS = "pref_selected_groups";

    /**
     * Singleton instance
     */
    private static FilterManager mInstance;

    private final SharedPreferences preferences;

    private FilterManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Gets the singleton instance of FilterManager
     *
     * @param context a context
     * @return the FilterManager instance
     */
    public static FilterManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FilterManager(context);
        }
        return mInstance;
    }

    /**
     * @return true when a customer filter is set
     */
    public boolean isCustomerFilterEnabled() {
        String filter = getCustomerFilter();
        return filter != null && !filter.isEmpty();
    }

    /**
     * @return the customer filter, the JSON body of the camera search
     */
    public String getCustomerFilter() {
        return preferences.getString(PREF_CUSTOMER_FILTER, null);
    }

    /**
     * Keeps the cameras of the selected groups; with no group selected, all cameras are kept
     *
     * @param cameras the cameras
     * @return the cameras of the selected groups
     */
    public List<CameraTO> filterBySelectedGroups(List<CameraTO> cameras) {
        Set<String> groups = preferences.getStringSet(PREF_SELECTED_GROUPS, Collections.<String>emptySet());
        if (cameras == null || groups.isEmpty()) {
            return cameras;
        }
        List<CameraTO> filtered = new ArrayList<>();
        for (CameraTO camera : cameras) {
            if (groups.contains(String.valueOf(camera.getGroupId()))) {
                filtered.add(camera);
            }
        }
        return filtered;
    }
}
