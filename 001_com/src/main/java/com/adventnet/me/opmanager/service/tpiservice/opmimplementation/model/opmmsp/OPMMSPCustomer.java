/*
 * Holds an MSP customer's numeric ID and name together with the list of its probes, which the help
 * desk mapping pairs with sites.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp;

import java.util.List;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * An MSP customer (id and name) with its probes.
 */
public class OPMMSPCustomer implements TPIModelInterface {
    private long customerId;
    private String customerName;
    /**
     * Holds the customer's probes (OPMMSPProbe) despite the name. It is null until setSites is
     * called, and the getter returns the list exactly as it was set.
     */
    private List<OPMMSPProbe> sites;

    public long getCustomerId() { return customerId; }
    public void setCustomerId(long customerId) { this.customerId = customerId; }
    public String getCustomerName() { return customerName; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }
    public List<OPMMSPProbe> getSites() { return sites; }
    public void setSites(List<OPMMSPProbe> sites) { this.sites = sites; }
}
