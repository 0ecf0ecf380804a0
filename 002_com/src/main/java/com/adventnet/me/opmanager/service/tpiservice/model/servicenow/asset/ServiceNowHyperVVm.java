package com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset;

import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;

/**
 * A virtual machine of a Hyper-V host.
 */
public class ServiceNowHyperVVm extends ServiceNowAssetModel {

    public ServiceNowHyperVVm() {
        super("HyperV-VM");
    }
}
