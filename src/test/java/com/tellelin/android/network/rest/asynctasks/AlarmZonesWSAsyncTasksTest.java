/*
 * Checks the alarm zone tasks against the in-process server: listing a customer's sites and a
 * site's zones, and arming, disarming and scheduling zones. Each result is read from the recorded
 * listener call and, for changes, also from the server's own zone state.
 */
package com.tellelin.android.network.rest.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tellelin.android.network.rest.StandInTestCase;
import com.tellelin.android.network.rest.responses.listeners.AlarmSitesListener;
import com.tellelin.android.network.rest.responses.listeners.AlarmZonesListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmZonesWSAsyncTasksTest extends StandInTestCase {

    @Test
    public void getsTheSitesAndZonesOfACustomer() throws Exception {
        AlarmZonesWSAsyncTasks tasks = new AlarmZonesWSAsyncTasks(context);
        // Customer 1 owns site 100 in the server's data, whose zones getZones then lists.
        tasks.getSites(1, listener(AlarmSitesListener.class));
        assertEquals("[{\"id\":100,\"name\":\"Warehouse\"}]", json(await("handleGetSites")[0]));

        tasks.getZones(100, listener(AlarmZonesListener.class));
        assertEquals("[{\"id\":1000,\"name\":\"Door\",\"state\":\"ARMED\"},{\"id\":1001,\"name\":\"Loading bay\",\"state\":\"DISARMED\"}]",
                json(await("handleGetZones")[0]));
    }

    @Test
    public void armsDisarmsAndSchedulesAZone() throws Exception {
        AlarmZonesWSAsyncTasks tasks = new AlarmZonesWSAsyncTasks(context);
        tasks.disarmZone(1000, listener(AlarmZonesListener.class));
        // await takes and removes the first matching call, so each later await for the same method
        // gets the next change.
        assertEquals("{\"id\":1000,\"name\":\"Door\",\"state\":\"DISARMED\"}", json(await("handleZoneStateChanged")[0]));
        // The server's own state confirms the change was applied, not just echoed back.
        assertEquals("DISARMED", server.state().zoneState(1000));

        tasks.armZone(1000, listener(AlarmZonesListener.class));
        assertEquals("{\"id\":1000,\"name\":\"Door\",\"state\":\"ARMED\"}", json(await("handleZoneStateChanged")[0]));
        assertEquals("ARMED", server.state().zoneState(1000));

        tasks.scheduleZone(1001, listener(AlarmZonesListener.class));
        assertEquals("{\"id\":1001,\"name\":\"Loading bay\",\"state\":\"ON_SCHEDULE\"}", json(await("handleZoneStateChanged")[0]));
        assertEquals("ON_SCHEDULE", server.state().zoneState(1001));

        // a refused action is told with no zone
        tasks.armZone(9999, listener(AlarmZonesListener.class));
        // Zone 9999 is not in the server's data.
        assertNull(await("handleZoneStateChanged")[0]);
    }
}
