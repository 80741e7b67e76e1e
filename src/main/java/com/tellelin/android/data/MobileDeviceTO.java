package com.tellelin.android.data;

import com.tellelin.android.data.enums.PushDeviceType;

import java.util.HashSet;
import java.util.Set;

/**
 * A device registered for push notifications
 */
public class MobileDeviceTO {

    /**
     * Id given by the server; 0 before the first registration
     */
    private long deviceId;
    /**
     * Push token of the device
     */
    private String registrationId;
    private String appId;
    private String appVersion;
    private String deviceModel;
    private String deviceName;
    private String osVersion;
    private PushDeviceType deviceType;
    private boolean alertAvailable;
    private Set<String> notificationTypes = new HashSet<>();

    /**
     * @return the id given by the server
     */
    public long getDeviceId() {
        return deviceId;
    }

    /**
     * @param deviceId the id given by the server, 0 for a new device
     */
    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @param registrationId the push token of the device
     */
    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    /**
     * @param appId the id of the app
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * @param appVersion the version of the app
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * @param deviceModel the model of the device
     */
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    /**
     * @param deviceName the name of the device
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * @param osVersion the version of the operating system
     */
    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * @param deviceType the platform of the device
     */
    public void setDeviceType(PushDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * @param alertAvailable true when the device can show alerts
     */
    public void setAlertAvailable(boolean alertAvailable) {
        this.alertAvailable = alertAvailable;
    }

    /**
     * @param notificationTypes the types of notification the device receives
     */
    public void setNotificationTypes(Set<String> notificationTypes) {
        this.notificationTypes = notificationTypes;
    }

    /**
     * @return the push settings made of the notification types
     */
    public PushSettingsDTO toPushSettingsDTO() {
        return new PushSettingsDTO(notificationTypes);
    }
}
