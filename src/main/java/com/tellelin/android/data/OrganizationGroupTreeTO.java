package com.tellelin.android.data;

import com.tellelin.android.data.enums.CustomerType;

import java.util.List;

/**
 * A customer organization with the tree of its camera groups. Two instances are equal when they
 * stand for the same organization, so that lists parsed from different answers can be merged.
 */
public class OrganizationGroupTreeTO {

    private long id;
    private String name;
    private CustomerType customerType;
    /**
     * Groups of the organization, each with its own sub-groups
     */
    private List<OrganizationGroupTreeTO> groups;

    /**
     * Builds the tree node of an organization, without groups
     *
     * @param organization the organization
     */
    public OrganizationGroupTreeTO(OrganizationTO organization) {
        this.id = organization.getId();
        this.name = organization.getName();
    }

    /**
     * @return the organization name
     */
    public String getName() {
        return name;
    }

    /**
     * @param customerType what the user may do for this customer
     */
    public void setCustomerType(CustomerType customerType) {
        this.customerType = customerType;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        return id == ((OrganizationGroupTreeTO) other).id;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }
}
