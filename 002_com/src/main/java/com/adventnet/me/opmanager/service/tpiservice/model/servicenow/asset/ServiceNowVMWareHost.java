/*
 * Models an ESX host asset, passing VMware-Host to the base asset model, and keeps its virtual
 * machines as child assets.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * An ESX host, with its virtual machines.
 */
public class ServiceNowVMWareHost extends ServiceNowAssetModel {
    /**
     * Starts empty and has no setter; VMs are added through the list getVmList returns.
     */
    private List<ServiceNowAssetModel> vmList = new ArrayList<ServiceNowAssetModel>();

    public ServiceNowVMWareHost() {
        super("VMware-Host");
    }

    public List<ServiceNowAssetModel> getVmList() {
        return vmList;
    }
}
