package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.AlarmZonesSiteTO;

import java.util.List;

/**
 * Receives the sites that have alarm zones
 */
public interface AlarmSitesListener {

    /**
     * @param sites the sites, or null when they could not be retrieved
     */
    void handleGetSites(List<AlarmZonesSiteTO> sites);
}
