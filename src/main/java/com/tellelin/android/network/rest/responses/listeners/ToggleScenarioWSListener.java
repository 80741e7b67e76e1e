package com.tellelin.android.network.rest.responses.listeners;

/**
 * Receives the outcome of activating or deactivating a scenario
 */
public interface ToggleScenarioWSListener {

    /**
     * @param scenarioPrefKey the preference key of the scenario, now active
     */
    void onScenariosActivedSuccessfully(String scenarioPrefKey);

    /**
     * @param scenarioPrefKey the preference key of the scenario, now inactive
     */
    void onScenariosDeactivedSuccessfully(String scenarioPrefKey);

    /**
     * @param scenarioPrefKey the preference key of the scenario that could not be activated
     */
    void onActivateFailure(String scenarioPrefKey);

    /**
     * @param scenarioPrefKey the preference key of the scenario that could not be deactivated
     */
    void onDeactivateFailure(String scenarioPrefKey);
}
