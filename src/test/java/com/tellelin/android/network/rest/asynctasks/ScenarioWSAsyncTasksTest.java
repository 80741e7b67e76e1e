/*
 * Checks how ScenarioWSAsyncTasks lists and toggles scenarios against the test server. A toggle's
 * outcome is read from which callback fires, carrying the caller's tag string, and from the
 * scenario state the server stores.
 */
package com.tellelin.android.network.rest.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellelin.android.network.rest.StandInTestCase;
import com.tellelin.android.network.rest.responses.listeners.GetActivableScenariosWSListener;
import com.tellelin.android.network.rest.responses.listeners.ToggleScenarioWSListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScenarioWSAsyncTasksTest extends StandInTestCase {

    @Test
    public void getsTheActivableScenarios() throws Exception {
        new ScenarioWSAsyncTasks(context).getActivableScenarios(listener(GetActivableScenariosWSListener.class));

        // The list keeps the server's order, which is not sorted by id or by name.
        assertEquals("[{\"id\":5,\"name\":\"Closing\",\"active\":true},{\"id\":4,\"name\":\"Night\",\"active\":false},"
                        + "{\"id\":6,\"name\":\"Fire watch\",\"active\":true}]",
                json(await("onGetActivableScenariosSuccesfully")[0]));
    }

    @Test
    public void activatesAndDeactivatesScenariosWithTheCallbackOfTheReturnedState() throws Exception {
        ScenarioWSAsyncTasks tasks = new ScenarioWSAsyncTasks(context);
        tasks.activateScenario(4, "scenario_4", listener(ToggleScenarioWSListener.class));
        // The tag string passed in comes back unchanged, identifying which toggle succeeded.
        assertEquals("scenario_4", await("onScenariosActivedSuccessfully")[0]);
        assertTrue(server.state().scenarioActive(4));

        tasks.deactivateScenario(5, "scenario_5", listener(ToggleScenarioWSListener.class));
        assertEquals("scenario_5", await("onScenariosDeactivedSuccessfully")[0]);
        assertFalse(server.state().scenarioActive(5));

        // the server keeps a locked scenario active
        tasks.deactivateScenario(6, "scenario_6", listener(ToggleScenarioWSListener.class));
        // Deactivating scenario 6 fires the activated callback, so the callback follows the state
        // the server returns, not the action that was asked for.
        assertEquals("scenario_6", await("onScenariosActivedSuccessfully")[0]);

        tasks.activateScenario(9, "scenario_9", listener(ToggleScenarioWSListener.class));
        // The unknown scenario 9 takes the failure callback, which still carries its tag.
        assertEquals("scenario_9", await("onActivateFailure")[0]);
    }
}
