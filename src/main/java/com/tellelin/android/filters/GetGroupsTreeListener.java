package com.tellelin.android.filters;

import com.tellelin.android.data.OrganizationGroupTreeTO;

import java.util.List;

/**
 * Receives the camera groups trees of the customers
 */
public interface GetGroupsTreeListener {

    /**
     * @param groupsTrees the trees of all customers, empty when they could not be retrieved
     */
    void handleGetGroupsTree(List<OrganizationGroupTreeTO> groupsTrees);

    /**
     * @param groupsTrees the trees of one customer
     */
    void handleGetGroupsTreeForCustomer(List<OrganizationGroupTreeTO> groupsTrees);
}
