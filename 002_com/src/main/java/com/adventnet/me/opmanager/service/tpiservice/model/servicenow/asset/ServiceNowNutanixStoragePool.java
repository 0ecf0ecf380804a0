package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A storage pool of a Nutanix cluster.
 */
public class ServiceNowNutanixStoragePool extends ServiceNowAssetModel {

    public ServiceNowNutanixStoragePool() {
        super("Nutanix-StoragePool");
    }
}
