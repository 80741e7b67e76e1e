package com.tellelin.android.data;

import java.util.List;

/**
 * The signed-in user as the app keeps it: the server it uses, its credentials, its roles and its
 * rights
 */
public class UserDTO {

    /**
     * Base url of the server, e.g. "https://vms.example.com"
     */
    private String server;
    private String user;
    private String password;
    private List<String> roles;
    private boolean directAccessEnabled;
    private boolean alarmZonesEnabled;
    private boolean scenariosManagementEnabled;

    /**
     * Copies the login, roles and rights of the user profile. The server and password are not in
     * the profile.
     *
     * @param userTO the user profile
     */
    public UserDTO(UserTO userTO) {
        this.user = userTO.getLogin();
        this.roles = userTO.getRoles();
        this.directAccessEnabled = userTO.isDirectAccessEnabled();
        this.alarmZonesEnabled = userTO.isAlarmZonesEnabled();
        this.scenariosManagementEnabled = userTO.isScenariosManagementEnabled();
    }

    /**
     * @return the base url of the server
     */
    public String getServer() {
        return server;
    }

    /**
     * @param server the base url of the server
     */
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * @return the login of the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @return the password of the user
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password of the user
     */
    public void setPassword(String password) {
        this.password = password;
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
