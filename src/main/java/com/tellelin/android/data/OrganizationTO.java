package com.tellelin.android.data;

/**
 * A customer organization
 */
public class OrganizationTO {

    private long id;
    private String name;

    /**
     * @return the organization id
     */
    public long getId() {
        return id;
    }

    /**
     * @return the organization name
     */
    public String getName() {
        return name;
    }
}
