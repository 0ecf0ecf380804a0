package com.me.opmanager.extranet.utils.common;

import com.adventnet.me.opmanager.npm.NetFlowDetails;
import com.adventnet.netflow.utils.IfInfo;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;

/**
 * What the licence view counts against each add-on's limit: the flow analyzer's managed
 * interfaces, the switch ports and IP addresses of the address manager, and the managed storage
 * disks.
 */
public class LicenseQueryUtil {

    private static LicenseQueryUtil instance = null;

    public static synchronized LicenseQueryUtil getInstance() {
        if (instance == null) {
            instance = new LicenseQueryUtil();
        }
        return instance;
    }

    /** Copies the licence file; an existing target is replaced only when overwrite is set. */
    public boolean copyFile(String source, String target, boolean overwrite) {
        return com.adventnet.me.opmanager.server.util.OpmCommonUtil.copyFile(source, target, overwrite);
    }

    /** Re-reads the managed device and interface counts the licence view shows. */
    public static void updateDeviceAndIntfCount() {
        com.adventnet.me.opmanager.server.util.LicenseUtil.getManagedDeviceIntfCount();
    }

    /**
     * Hands the licence file to each probe (central server only): it is queued in each probe's
     * folder under state/communication, which the probe's link takes it from.
     */
    public void sendLicenseFileToAllProbe(String licenseFile) {
        if (NmsUtil.getServerRole() != 1) {
            return;
        }
        java.io.File comm = new java.io.File(com.adventnet.nms.util.FileConstants.STATE_DIR + "communication");
        java.io.File[] probes = comm.listFiles();
        if (probes == null) {
            return;
        }
        java.io.File source = new java.io.File(licenseFile);
        for (java.io.File probe : probes) {
            if (probe.isDirectory()) {
                copyFile(source.getPath(), new java.io.File(probe, source.getName()).getPath(), true);
            }
        }
    }

    /**
     * On a probe, writes what it counts against each add-on's limit (devices, flow interfaces,
     * switch ports, IP addresses, storage disks) to state/communication/licenseModuleCount.properties,
     * which the probe's link hands to the central server.
     */
    public static void pushLicenceModuleCountToNOC() {
        if (NmsUtil.getServerRole() != 2) {
            return;
        }
        java.util.Properties counts = new java.util.Properties();
        counts.setProperty("devices", String.valueOf(getAvailableDeviceCount()));
        counts.setProperty("nfaInterfaces", String.valueOf(getManagedNfaIntfCount()));
        counts.setProperty("spmPorts", String.valueOf(getTotalSpmPortCount()));
        counts.setProperty("ipamIPs", String.valueOf(getTotalIpamIPCount()));
        counts.setProperty("storageDisks", String.valueOf(getManagedStorageDiskCount()));
        java.io.File file = new java.io.File(com.adventnet.nms.util.FileConstants.STATE_DIR + "communication", "licenseModuleCount.properties");
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            counts.store(out, null);
        } catch (Exception ex) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "LicenseQueryUtil: cannot write the licence module counts", ex);
        }
    }

    /** The managed devices counted against the licence's device limit. */
    public static int getAvailableDeviceCount() {
        try {
            return Integer.parseInt(com.adventnet.me.opmanager.server.util.DeviceDetailsUtil.getDeviceIntfCount().getProperty("deviceCount"));
        } catch (Exception e) {
            return 0;
        }
    }

    /** The interfaces the flow analyzer manages; none when it is not installed. */
    public static int getManagedNfaIntfCount() {
        return NetFlowDetails.getInstance().isNetFlowInstalled() ? IfInfo.getIfInfoInstance().getManagedInterfaceCount() : 0;
    }

    /** The switch ports the switch port mapper has mapped. */
    public static int getTotalSpmPortCount() {
        return SPMUtil.getNoOfPorts();
    }

    /** The IP addresses the address manager has scanned. */
    public static int getTotalIpamIPCount() {
        return IPAMAPIUtil.getTotalIPCount();
    }

    /** The managed disks of storage devices (ManagedObject TYPE "Disk" under a storage device). */
    public static long getManagedStorageDiskCount() {
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.executeQuery("select count(*) from ManagedObject where TYPE='Disk' and PARENTKEY is not null and MANAGED=true");
            return rs.next() ? rs.getLong(1) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
