/*
 * Models a Nutanix cluster asset, passing Nutanix-Cluster to the base asset model, and keeps three
 * separate child lists for its hosts, storage containers and storage pools.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A Nutanix cluster, with its hosts, storage containers and storage pools.
 */
public class ServiceNowNutanixCluster extends ServiceNowAssetModel {
    /**
     * Each list starts empty and has no setter, so children are added through the list its getter
     * returns; the lists are typed only as ServiceNowAssetModel, so any asset kind can be added to
     * any of them.
     */
    private List<ServiceNowAssetModel> hosts = new ArrayList<ServiceNowAssetModel>();
    private List<ServiceNowAssetModel> storageContainers = new ArrayList<ServiceNowAssetModel>();
    private List<ServiceNowAssetModel> storagePools = new ArrayList<ServiceNowAssetModel>();

    public ServiceNowNutanixCluster() {
        super("Nutanix-Cluster");
    }

    public List<ServiceNowAssetModel> getHosts() {
        return hosts;
    }

    public List<ServiceNowAssetModel> getStorageContainers() {
        return storageContainers;
    }

    public List<ServiceNowAssetModel> getStoragePools() {
        return storagePools;
    }
}
