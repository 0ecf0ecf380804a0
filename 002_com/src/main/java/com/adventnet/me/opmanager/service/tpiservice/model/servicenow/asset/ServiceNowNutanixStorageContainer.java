/*
 * Models a Nutanix storage container asset that has no children; it only passes
 * Nutanix-StorageContainer to the base asset model.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A storage container of a Nutanix cluster.
 */
public class ServiceNowNutanixStorageContainer extends ServiceNowAssetModel {

    public ServiceNowNutanixStorageContainer() {
        super("Nutanix-StorageContainer");
    }
}
