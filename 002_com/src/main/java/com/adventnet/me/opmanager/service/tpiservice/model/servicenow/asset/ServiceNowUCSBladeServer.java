package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A blade server of a UCS chassis.
 */
public class ServiceNowUCSBladeServer extends ServiceNowAssetModel {

    public ServiceNowUCSBladeServer() {
        super("UCSBladeServer");
    }

    /** The ucs_chassis field: the sys_id of the parent CI. */
    public void setUcsChassis(String sysId) {
        setProperty("ucs_chassis", sysId);
    }
}
