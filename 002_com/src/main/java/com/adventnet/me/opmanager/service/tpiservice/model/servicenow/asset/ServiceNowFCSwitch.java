/*
 * Models a fibre channel switch asset, passing FCSwitch to the base asset model, and keeps its
 * ports as child assets in a list.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A fibre channel switch, with its ports.
 */
public class ServiceNowFCSwitch extends ServiceNowAssetModel {
    /**
     * Starts empty and has no setter; ports are added through the list getPorts returns.
     */
    private List<ServiceNowAssetModel> ports = new ArrayList<ServiceNowAssetModel>();

    public ServiceNowFCSwitch() {
        super("FCSwitch");
    }

    public List<ServiceNowAssetModel> getPorts() {
        return ports;
    }
}
