package com.tellelin.android.data;

/**
 * A scenario that the user can activate or deactivate
 */
public class ScenarioTO {

    private long id;
    private String name;
    private boolean active;

    /**
     * @return true when the scenario is active
     */
    public boolean isActive() {
        return active;
    }
}
