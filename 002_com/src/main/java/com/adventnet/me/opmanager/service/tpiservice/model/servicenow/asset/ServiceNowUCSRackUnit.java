package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A rack unit of a UCS domain.
 */
public class ServiceNowUCSRackUnit extends ServiceNowAssetModel {

    public ServiceNowUCSRackUnit() {
        super("UCSRackUnit");
    }

    /** The ucs_equipment field: the sys_id of the parent CI. */
    public void setUcsEquipment(String sysId) {
        setProperty("ucs_equipment", sysId);
    }
}
