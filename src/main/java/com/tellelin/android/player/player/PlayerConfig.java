package com.tellelin.android.player.player;

/**
 * Configuration of a player
 */
public class PlayerConfig {

    private boolean isLive;
    private boolean isLAN;
    private boolean useFallbackComType;

    /**
     * @param isLive true for a camera's live stream, false for a record or an event
     */
    public PlayerConfig(boolean isLive) {
        this.isLive = isLive;
    }

    /**
     * @return true once a local stream has failed: the player goes through the cloud
     */
    public boolean isUseFallbackComType() {
        return useFallbackComType;
    }

    public void setUseFallbackComType(boolean useFallbackComType) {
        this.useFallbackComType = useFallbackComType;
    }

    public boolean isLAN() {
        return isLAN;
    }

    public void setIsLAN(boolean isLAN) {
        this.isLAN = isLAN;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
    }
}
