package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A chassis of a UCS domain, with its blade servers.
 */
public class ServiceNowUCSChassis extends ServiceNowAssetModel {
    private List<ServiceNowAssetModel> servers = new ArrayList<ServiceNowAssetModel>();

    public ServiceNowUCSChassis() {
        super("UCSChassis");
    }

    public List<ServiceNowAssetModel> getServers() {
        return servers;
    }

    /** The ucs_equipment field: the sys_id of the parent CI. */
    public void setUcsEquipment(String sysId) {
        setProperty("ucs_equipment", sysId);
    }
}
