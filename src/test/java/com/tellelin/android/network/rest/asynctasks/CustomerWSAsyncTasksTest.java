/*
 * Checks CustomerWSAsyncTasks against the test server: the customer lists, the merged customer
 * list, the groups trees and the activable scenarios. Each check serializes the first argument of
 * the awaited callback to JSON and compares strings. The three customer prefixes are left
 * unclosed, so each expected string can append extra fields such as customerType or groups before
 * the closing brace. A single tasks instance serves several calls in a row, and each call is
 * awaited before the next one is made.
 */
package com.tellelin.android.network.rest.asynctasks;

import static org.junit.Assert.assertEquals;

import com.tellelin.android.filters.GetCustomersListener;
import com.tellelin.android.filters.GetGroupsTreeListener;
import com.tellelin.android.network.rest.StandInTestCase;
import com.tellelin.android.network.rest.responses.listeners.GetActivableScenariosWSListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerWSAsyncTasksTest extends StandInTestCase {

    private static final String ACME = "{\"id\":1,\"name\":\"Acme\"";
    private static final String BETA = "{\"id\":2,\"name\":\"beta Logistics\"";
    private static final String CENTRAL = "{\"id\":3,\"name\":\"Central Alarms\"";

    @Test
    public void getsAllCustomersThoseWithAlarmZonesAndThoseWithImageAccess() throws Exception {
        CustomerWSAsyncTasks tasks = new CustomerWSAsyncTasks(context);
        tasks.getCustomers(listener(GetCustomersListener.class));
        // The full list keeps the server's order, BETA first, then ACME, then CENTRAL; it is not
        // sorted by name.
        assertEquals("[" + BETA + "}," + ACME + "}," + CENTRAL + "}]", json(await("handleGetMyCustomers")[0]));
        tasks.getCustomersWithAlarmZones(listener(GetCustomersListener.class));
        // The alarm-zone list holds ACME and CENTRAL only.
        assertEquals("[" + ACME + "}," + CENTRAL + "}]", json(await("handleGetMyCustomers")[0]));
        tasks.getCustomersWithViewImageAccess(listener(GetCustomersListener.class));
        // The image-access list holds BETA and ACME, so ACME appears in both lists and CENTRAL in
        // the alarm-zone list only.
        assertEquals("[" + BETA + "}," + ACME + "}]", json(await("handleGetMyCustomers")[0]));
    }

    @Test
    public void mergesCustomersTaggedByAccessAndSortedByNameIgnoringCase() throws Exception {
        new CustomerWSAsyncTasks(context).getAllCustomers(listener(GetCustomersListener.class));

        // The merge tags each customer by the lists it appears in: ACME, in both, gets
        // FULL_ACCESS; BETA, image access only, gets CAMERAS; CENTRAL, alarm zones only, gets
        // ALARM_ZONE. The order then follows the names ignoring case, which puts the lowercase b
        // of BETA between the A of ACME and the C of CENTRAL.
        assertEquals("[" + ACME + ",\"customerType\":\"FULL_ACCESS\"}," + BETA + ",\"customerType\":\"CAMERAS\"},"
                + CENTRAL + ",\"customerType\":\"ALARM_ZONE\"}]", json(await("handleGetMyCustomers")[0]));
    }

    @Test
    public void getsTheGroupsTreesOfAllCustomersAndOfOneAndAnEmptyTreeForAnUnknownOne() throws Exception {
        CustomerWSAsyncTasks tasks = new CustomerWSAsyncTasks(context);
        tasks.getGroupsTree(listener(GetGroupsTreeListener.class));
        // Each customer carries its nested groups: ACME's group 10 holds group 11, and CENTRAL has
        // an empty groups array rather than no field.
        assertEquals("[" + BETA + ",\"groups\":[{\"id\":20,\"name\":\"Dock\",\"groups\":[]}]}," + ACME + ",\"groups\":[{\"id\":10,"
                        + "\"name\":\"Entrance\",\"groups\":[{\"id\":11,\"name\":\"Lobby\",\"groups\":[]}]},{\"id\":12,\"name\":\"Parking\","
                        + "\"groups\":[]}]}," + CENTRAL + ",\"groups\":[]}]", json(await("handleGetGroupsTree")[0]));

        tasks.getGroupsTreeForCustomer(2L, listener(GetGroupsTreeListener.class));
        // Asking for customer 2 returns that customer alone, as a one-element list.
        assertEquals("[" + BETA + ",\"groups\":[{\"id\":20,\"name\":\"Dock\",\"groups\":[]}]}]",
                json(await("handleGetGroupsTreeForCustomer")[0]));

        // a failure is reported through handleGetGroupsTreeForCustomer
        tasks.getGroupsTreeForCustomer(9L, listener(GetGroupsTreeListener.class));
        // For the unknown customer 9, the argument is an empty list.
        assertEquals("[]", json(await("handleGetGroupsTreeForCustomer")[0]));
    }

    @Test
    public void getsTheActivableScenariosOfACustomer() throws Exception {
        CustomerWSAsyncTasks tasks = new CustomerWSAsyncTasks(context);
        tasks.getActivableScenarios(1, listener(GetActivableScenariosWSListener.class));
        // Customer 1 has one activable scenario, id 4, and it is inactive.
        assertEquals("[{\"id\":4,\"name\":\"Night\",\"active\":false}]", json(await("onGetActivableScenariosSuccesfully")[0]));

        tasks.getActivableScenarios(9, listener(GetActivableScenariosWSListener.class));
        // For customer 9 the failure callback fires instead; its arguments are not checked.
        await("onGetActivableScenariosFailure");
    }
}
