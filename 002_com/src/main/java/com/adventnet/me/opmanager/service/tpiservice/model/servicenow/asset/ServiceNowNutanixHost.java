/*
 * Models a Nutanix host asset, passing Nutanix-Host to the base asset model, and keeps its virtual
 * machines as child assets.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A host of a Nutanix cluster, with its virtual machines.
 */
public class ServiceNowNutanixHost extends ServiceNowAssetModel {
    /**
     * Starts empty and has no setter; VMs are added through the list getVms returns.
     */
    private List<ServiceNowAssetModel> vms = new ArrayList<ServiceNowAssetModel>();

    public ServiceNowNutanixHost() {
        super("Nutanix-Host");
    }

    public List<ServiceNowAssetModel> getVms() {
        return vms;
    }
}
