/*
 * Models a UCS domain asset, passing UCS to the base asset model, and keeps its rack units and its
 * chassis in two separate child lists.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A UCS domain, with its rack units and chassis.
 */
public class ServiceNowUCS extends ServiceNowAssetModel {
    /**
     * Both lists start empty and have no setters; children are added through getRackUnits and
     * getChassisList.
     */
    private List<ServiceNowAssetModel> rackUnits = new ArrayList<ServiceNowAssetModel>();
    private List<ServiceNowAssetModel> chassisList = new ArrayList<ServiceNowAssetModel>();

    public ServiceNowUCS() {
        super("UCS");
    }

    public List<ServiceNowAssetModel> getRackUnits() {
        return rackUnits;
    }

    public List<ServiceNowAssetModel> getChassisList() {
        return chassisList;
    }
}
