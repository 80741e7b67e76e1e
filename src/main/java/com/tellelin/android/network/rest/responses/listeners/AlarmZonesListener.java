package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.AlarmZoneTO;

import java.util.List;

/**
 * Receives alarm zones and their changes of state
 */
public interface AlarmZonesListener {

    /**
     * Called after a zone was armed, disarmed or put on schedule
     *
     * @param alarmZone the zone in its new state, or null when the action failed
     */
    void handleZoneStateChanged(AlarmZoneTO alarmZone);

    /**
     * @param alarmZones the zones of the site, or null when they could not be retrieved
     */
    void handleGetZones(List<AlarmZoneTO> alarmZones);
}
