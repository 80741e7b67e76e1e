package com.tellelin.android.data;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The push settings of a device: the types of notification it receives
 */
public class PushSettingsDTO {

    private final Set<String> notificationTypes = new HashSet<>();

    /**
     * Settings with no notification type
     */
    public PushSettingsDTO() {
    }

    /**
     * @param notificationTypes the types of notification the device receives
     */
    public PushSettingsDTO(Collection<String> notificationTypes) {
        this.notificationTypes.addAll(notificationTypes);
    }

    /**
     * @return a copy of the notification types
     */
    public Set<String> toStringSet() {
        return new HashSet<>(notificationTypes);
    }
}
