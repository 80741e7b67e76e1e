package com.tellelin.android.csts;

/**
 * Constants shared by the player and the web service calls
 */
public class Csts {

    /**
     * How the app reaches a camera stream. The name is sent to the server as it is.
     */
    public enum CommunicationType {
        /**
         * LAN when the camera can be reached locally, the cloud otherwise
         */
        BEST,
        /**
         * Direct access on the local network
         */
        LAN,
        /**
         * Access through the cloud
         */
        WAN
    }

    /**
     * What the player shows
     */
    public enum MediaType {
        /**
         * A camera, live or along its timeline
         */
        CAMERA,
        /**
         * A camera opened at the date of an event
         */
        EVENT,
        /**
         * A single record
         */
        RECORD
    }
}
