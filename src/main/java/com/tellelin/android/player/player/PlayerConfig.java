package com.tellelin.android.player.player;

/**
 * Configuration of a player
 */
public class PlayerConfig {

    private boolean isLive;
    private boolean isLAN;
    private boolean useFallbackComType;

    public PlayerConfig(boolean isLive) {
        this.isLive = isLive;
    }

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
