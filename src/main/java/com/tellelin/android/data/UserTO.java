package com.tellelin.android.data;

import java.util.List;

/**
 * The profile of the signed-in user, as the server describes it
 */
public class UserTO {

    private String login;
    /**
     * Roles of the user, e.g. "OPERATOR" or "LIVE_VIEWER"
     */
    private List<String> roles;
    private boolean directAccessEnabled;
    private boolean alarmZonesEnabled;
    private boolean scenariosManagementEnabled;

    /**
     * @return the login of the user
     */
    public String getLogin() {
        return login;
    }

    /**
     * @return the roles of the user
     */
    public List<String> getRoles() {
        return roles;
    }

    /**
     * @return true when the user may choose the direct access to the cameras
     */
    public boolean isDirectAccessEnabled() {
        return directAccessEnabled;
    }

    /**
     * @return true when the user may manage alarm zones
     */
    public boolean isAlarmZonesEnabled() {
        return alarmZonesEnabled;
    }

    /**
     * @return true when the user may manage scenarios
     */
    public boolean isScenariosManagementEnabled() {
        return scenariosManagementEnabled;
    }
}
