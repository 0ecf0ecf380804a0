package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A port of a fibre channel switch.
 */
public class ServiceNowFCSwitchPort extends ServiceNowAssetModel {

    public ServiceNowFCSwitchPort() {
        super("FCSwitchPort");
    }

    /** The computer field: the sys_id of the parent CI. */
    public void setComputerSysId(String sysId) {
        setProperty("computer", sysId);
    }
}
