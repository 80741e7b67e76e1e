package com.tellelin.android.data;

/**
 * A site that has alarm zones
 */
public class AlarmZonesSiteTO {

    private long id;
    private String name;
}
