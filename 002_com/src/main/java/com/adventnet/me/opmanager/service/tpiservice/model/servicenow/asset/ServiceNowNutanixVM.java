package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A virtual machine of a Nutanix host.
 */
public class ServiceNowNutanixVM extends ServiceNowAssetModel {

    public ServiceNowNutanixVM() {
        super("Nutanix-VM");
    }
}
