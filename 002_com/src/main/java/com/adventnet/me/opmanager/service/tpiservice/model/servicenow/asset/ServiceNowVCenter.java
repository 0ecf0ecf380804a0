/*
 * Models a vCenter asset, passing VMware-vCenter to the base asset model, and keeps its ESX hosts
 * as child assets.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A vCenter, with its hosts.
 */
public class ServiceNowVCenter extends ServiceNowAssetModel {
    /**
     * Starts empty and has no setter; hosts are added through the list getVmWareHostList returns.
     */
    private List<ServiceNowAssetModel> vmWareHostList = new ArrayList<ServiceNowAssetModel>();

    public ServiceNowVCenter() {
        super("VMware-vCenter");
    }

    public List<ServiceNowAssetModel> getVmWareHostList() {
        return vmWareHostList;
    }
}
