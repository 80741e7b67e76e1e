package com.tellelin.android.filters;

import com.tellelin.android.data.OrganizationGroupTreeTO;

import java.util.List;

/**
 * Receives the customers of the user
 */
public interface GetCustomersListener {

    /**
     * @param customers the customers, empty when they could not be retrieved
     */
    void handleGetMyCustomers(List<OrganizationGroupTreeTO> customers);
}
