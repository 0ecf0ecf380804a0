package com.me.opmanager.extranet.remote.services.noc;

/**
 * The customers of the MSP central server. Each customer is served by the probes (regional servers)
 * that CustomerToRegionalServerMap maps it to; a managed object belongs to the customer of its probe.
 */
public class CustomerHandler {

    private static CustomerHandler customerHandler = null;

    private CustomerHandler() {
    }

    public static synchronized CustomerHandler getInstance() {
        if (customerHandler == null) {
            customerHandler = new CustomerHandler();
        }
        return customerHandler;
    }

    /**
     * The condition (to be added to a join on the managed object alias) that keeps the objects of
     * probes that serve some customer.
     */
    public String getCustomerFilter(String moAlias) {
        return " AND " + moAlias + ".PROBEID IN (select REGIONALSERVERID from CustomerToRegionalServerMap)";
    }

    /** The same condition for the probes of one customer. */
    public String getCustomerFilter(String moAlias, long customerId) {
        return " AND " + moAlias + ".PROBEID IN (select REGIONALSERVERID from CustomerToRegionalServerMap where CUSTOMERID=" + customerId + ")";
    }
}
