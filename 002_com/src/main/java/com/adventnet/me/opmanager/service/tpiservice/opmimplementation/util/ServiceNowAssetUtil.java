/*
 * Turns a managed object's properties into a ServiceNowAssetModel that the service desk can store
 * as a CI. getVirtualDeviceProperties picks a model subclass from the virtualType property and
 * falls back to getAssetModelFromMoObj, which picks a model by category. Both paths fill name, IP
 * address and manufacturer through setCommonFields. Only the category path also adds os, location,
 * serial number and device type. In each setProperty call, the first key is the service desk field
 * name and the second is the managed object's property name.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowFCSwitch;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowHyperVHost;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowHyperVVm;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixCluster;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixHost;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixVM;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowUCS;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowVCenter;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowVMWareHost;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowVMWareVM;
import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

/**
 * Builds the CI of a managed object for the service desk instance: the model of its category
 * (or of its virtual type) with the fields the managed object carries.
 */
public class ServiceNowAssetUtil
{
    private static ServiceNowAssetUtil handle;

    /**
     * Creates the shared instance on first use. The null check is repeated inside the lock, so a
     * waiting thread keeps the instance already made.
     */
    public static ServiceNowAssetUtil getInstance() {
        if (ServiceNowAssetUtil.handle == null) {
            synchronized (ServiceNowAssetUtil.class) {
                ServiceNowAssetUtil.handle = ((ServiceNowAssetUtil.handle == null) ? new ServiceNowAssetUtil() : ServiceNowAssetUtil.handle);
            }
        }
        return ServiceNowAssetUtil.handle;
    }

    /**
     * Only FCSwitch and UCS have their own model classes; any other category, including null, gets
     * the generic model built with that category. For example, "UCS" gives a ServiceNowUCS, while
     * "Server" gives new ServiceNowAssetModel("Server").
     */
    public ServiceNowAssetModel getAssetModelFromMoObj(ManagedObject mo) throws TPIException {
        Properties props = mo.getProperties();
        String category = props.getProperty("category");
        ServiceNowAssetModel asset;
        // The constant is placed on the left of equals, so a missing category property is simply
        // null and does not throw.
        if ("FCSwitch".equals(category)) {
            asset = new ServiceNowFCSwitch();
        } else if ("UCS".equals(category)) {
            asset = new ServiceNowUCS();
        } else {
            asset = new ServiceNowAssetModel(category);
        }
        // Common fields are set first, then the four fields that only physical devices carry.
        setCommonFields(asset, mo, props);
        asset.setProperty("os", props.getProperty("osName"));
        asset.setProperty("location", props.getProperty("location"));
        asset.setProperty("serial_number", props.getProperty("serialNumber"));
        asset.setProperty("device_type", props.getProperty("type"));
        return asset;
    }

    /** The model of the object's virtual type (vCenter, host or VM of VMware, Hyper-V or Nutanix). */
    public ServiceNowAssetModel getVirtualDeviceProperties(ManagedObject mo) throws TPIException {
        Properties props = mo.getProperties();
        // The value is matched exactly and is case-sensitive, so "vmware-vm" does not match
        // "VMware-VM" and goes to the fallback.
        String virtualType = props.getProperty("virtualType");
        ServiceNowAssetModel asset;
        if ("VMware-vCenter".equals(virtualType)) {
            asset = new ServiceNowVCenter();
        } else if ("VMware-Host".equals(virtualType)) {
            asset = new ServiceNowVMWareHost();
        } else if ("VMware-VM".equals(virtualType)) {
            asset = new ServiceNowVMWareVM();
        } else if ("HyperV-Host".equals(virtualType)) {
            asset = new ServiceNowHyperVHost();
        } else if ("HyperV-VM".equals(virtualType)) {
            asset = new ServiceNowHyperVVm();
        } else if ("Nutanix-Cluster".equals(virtualType)) {
            asset = new ServiceNowNutanixCluster();
        } else if ("Nutanix-Host".equals(virtualType)) {
            asset = new ServiceNowNutanixHost();
        } else if ("Nutanix-VM".equals(virtualType)) {
            asset = new ServiceNowNutanixVM();
        } else {
            // An unknown or missing virtualType, for example null, is treated as a physical
            // device. The method returns at once because getAssetModelFromMoObj already sets the
            // common fields, so they are not set twice.
            return getAssetModelFromMoObj(mo);
        }
        // Virtual models get only name, IP and manufacturer. They get no os, location, serial
        // number or device type.
        setCommonFields(asset, mo, props);
        return asset;
    }

    /**
     * The name comes from the object's display name, not from its properties. IP and vendor are
     * copied as read, so a missing property arrives as null.
     */
    private void setCommonFields(ServiceNowAssetModel asset, ManagedObject mo, Properties props) {
        asset.setName(mo.getDisplayName());
        asset.setProperty("ip_address", props.getProperty("ipAddress"));
        asset.setProperty("manufacturer", props.getProperty("vendorName"));
    }
}
