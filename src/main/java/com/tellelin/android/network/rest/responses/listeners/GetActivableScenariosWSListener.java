package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.ScenarioTO;

import java.util.List;

/**
 * Receives the scenarios that the user can activate
 */
public interface GetActivableScenariosWSListener {

    /**
     * @param scenarios the scenarios
     */
    void onGetActivableScenariosSuccesfully(List<ScenarioTO> scenarios);

    /**
     * Called when the scenarios could not be retrieved
     */
    void onGetActivableScenariosFailure();
}
