package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A virtual machine of an ESX host.
 */
public class ServiceNowVMWareVM extends ServiceNowAssetModel {

    public ServiceNowVMWareVM() {
        super("VMware-VM");
    }
}
