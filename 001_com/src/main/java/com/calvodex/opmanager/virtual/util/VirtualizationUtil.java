package com.calvodex.opmanager.virtual.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.vservers.discovery.VIDiscoveryUtil;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Helpers shared by the VMware, Hyper-V and Xen modules: the managed objects that stand for
 * virtual entities, their device types and polled data, and the state and scope checks of the
 * devices they belong to.
 */
public class VirtualizationUtil {

    /** VM name to the credential its polls use, filled from the stored VM credentials. */
    public static Properties vmcomprop = new Properties();

    private static final int STATE_UNMANAGED = 4;
    private static final int STATE_DOWNTIME = 5;

    public static boolean isNullOrBlank(String value) {
        return VIEntityUtil.isNullOrBlank(value);
    }

    public static boolean isValidIPAddress(String ipAddress) {
        return VIDiscoveryUtil.isValidIPAddress(ipAddress);
    }

    /**
     * Discovers the device as VIEntityUtil.discoverDevice does, then marks a discovered device
     * with the virtual type asked for in updateProps ("virtualType").
     */
    public static Map discoverDevice(String deviceName, String ipAddress, String[] credentials, String netMask, Map updateProps) {
        Map result = VIEntityUtil.discoverDevice(deviceName, ipAddress, credentials, netMask, updateProps);
        String virtualType = updateProps != null ? (String) updateProps.get("virtualType") : null;
        String moName = (String) result.get("name");
        if (Boolean.TRUE.equals(result.get("result")) && !isNullOrBlank(virtualType) && !isNullOrBlank(moName)) {
            updateVirtualType(moName, virtualType);
        }
        return result;
    }

    public static boolean applyMOType(String moName, String type) {
        return applyMOType(moName, type, null, null);
    }

    public static boolean applyMOType(String moName, String type, String pdParentObj, String category) {
        return VIEntityUtil.applyMOType(moName, type, pdParentObj, category);
    }

    /**
     * With isVirtualDevice set and no category given, the device type is applied under the
     * "VirtualDevice" category.
     */
    public static boolean applyMOType(String moName, String type, String pdParentObj, String category, boolean isVirtualDevice) {
        if (category == null && isVirtualDevice) {
            category = "VirtualDevice";
        }
        return applyMOType(moName, type, pdParentObj, category);
    }

    /**
     * Adds the managed object of a virtual entity (a datastore, for instance) that has no device
     * of its own: props give its "name", "entityName" (shown as its display name) and
     * "entityMOType" (its type); vendor names the vendor of its device package.
     */
    public static ManagedObject addVirtualManagedObject(Properties props, String vendor) throws Exception {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        String moName = props.getProperty("name");
        OpManagerObject mo = new OpManagerObject();
        mo.setName(moName);
        mo.setDisplayName(props.getProperty("entityName", moName));
        mo.setType(props.getProperty("entityMOType"));
        mo.setCategory("VirtualDevice");
        Long vendorID = DevicePackageHandler.getInstance().getVendorID(vendor);
        mo.setVendorID(vendorID == null ? -1 : vendorID);
        mo.setTester("usertest");
        mo.setStatusPollEnabled(Boolean.FALSE);
        mo.setStatus(SeverityInfo.getInstance().getClear());
        mo.setIsSNMP(false);
        mo.setClassname("com.adventnet.me.opmanager.topodb.OpManagerObject");
        if (!topoAPI.addObject(mo)) {
            throw new Exception("Unable to add the managed object " + moName);
        }
        return (ManagedObject) topoAPI.getByName(moName);
    }

    public static void deleteVirtualManagedObject(String moName) throws Exception {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        topoAPI.deleteObjectAndSubElements(moName);
    }

    /**
     * Sets the virtual type (VMware-Host, VMware-VM, HyperV-VM ...) of a device.
     */
    public static boolean updateVirtualType(String moName, String virtualType) {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject mo = null;
        try {
            mo = (OpManagerObject) topoAPI.checkOut(moName, 5);
            if (mo == null) {
                return false;
            }
            mo.setVirtualType(virtualType);
            return topoAPI.updateObject(mo, false, true);
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to update the virtual type of " + moName + " to " + virtualType, ex);
        } finally {
            if (mo != null) {
                try {
                    topoAPI.unlock(mo);
                } catch (Exception ex) {
                    VirtualLogger.printErr(1, "Unable to unlock " + moName, ex);
                }
            }
        }
        return false;
    }

    /**
     * Returns a device that is no longer mapped to a virtual entity to a plain device: its virtual
     * type is cleared.
     */
    public static boolean updateEntityMODefParams(String moName) {
        return updateVirtualType(moName, null);
    }

    /**
     * The polled data that match every property of match (protocol, parentObj, name ...).
     */
    public static Vector<PolledData> getVirtualEntityPolledData(Properties match) {
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        try {
            return pollAPI.getObjects("PolledData", match);
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to get the polled data for " + match, ex);
        }
        return new Vector<PolledData>();
    }

    public static void deleteEntityIdDetails(String tableName, String columnName, Object value) {
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement("DELETE FROM " + tableName + " WHERE " + columnName + "=?");
            stmt.setObject(1, value);
            stmt.executeUpdate();
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to delete the rows of " + tableName + " with " + columnName + "=" + value, ex);
        } finally {
            close(stmt);
        }
    }

    /**
     * Runs a query that selects one MO name for one parameter and returns that name, or null.
     */
    public static String getMoNameForViQuery(String query, Object param) {
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setObject(1, param);
            ResultSet rs = stmt.executeQuery();
            String moName = rs.next() ? rs.getString(1) : null;
            rs.close();
            return moName;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to get the MO name for " + param, ex);
        } finally {
            close(stmt);
        }
        return null;
    }

    /**
     * The definition of a workflow task (TASKNAME and the rest of its row) by its id.
     */
    public static Map getTaskIdVsDetailMap(Long taskId) {
        Map details = new HashMap();
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement("SELECT * FROM RunBookTaskDefinition WHERE TASKID=?");
            stmt.setLong(1, taskId);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    details.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
            }
            rs.close();
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to get the task details of " + taskId, ex);
        } finally {
            close(stmt);
        }
        return details;
    }

    public static List<Properties> getResponseWithCoordinates(Map<Long, Properties> entityDetails, List<Map<String, Long>> links) {
        return VMwareUtil.getResponseWithCoordinates(entityDetails, links);
    }

    public static Properties getVIMonitorsForNotification() {
        return VMMonitorUtil.getVIMonitorsForNotification();
    }

    /**
     * Virtual types whose devices report the serial number of the hypervisor rather than their
     * own, so it is not fetched for them.
     */
    public static ArrayList getExcludedVTypetoFetchSerialNumber() {
        return new ArrayList(Arrays.asList("VMware-VM", "HyperV-VM"));
    }

    public static List<String> getVirtualHostTypes() {
        return Arrays.asList("VMware-Host", "HyperV-Host", "Nutanix-Host");
    }

    /**
     * The SNMP, WMI and CLI credentials, the ones a discovered host or VM is tried with.
     */
    public static String[] get_SNMP_WMI_CLI_CredentialsAlone() {
        List<String> names = new ArrayList<String>();
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement("SELECT CREDENTIALNAME FROM CredentialManager WHERE TYPE IN (?,?,?,?,?)");
            String[] types = {"SNMP v1/v2", "SNMP v3", "Windows", "WMI", "CLI"};
            for (int i = 0; i < types.length; i++) {
                stmt.setString(i + 1, types[i]);
            }
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
            rs.close();
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to get the SNMP/WMI/CLI credentials", ex);
        } finally {
            close(stmt);
        }
        return names.toArray(new String[names.size()]);
    }

    public static boolean isDeviceInDownTime(String moName) {
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(moName);
        return device != null && device.getState() == STATE_DOWNTIME;
    }

    public static boolean isDeviceInManagedState(String moName) {
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(moName);
        return device != null && device.getState() != STATE_UNMANAGED && device.getState() != STATE_DOWNTIME;
    }

    /**
     * True when the managed object already stands for a VMware entity or a Hyper-V host/VM.
     */
    public static boolean isDeviceMappedToAnyVirtualServer(Long moid) {
        return count("SELECT COUNT(*) FROM VwENTITYMOMAPPING WHERE MOID=?", moid) > 0
                || count("SELECT COUNT(*) FROM HyperVEntityMOMap WHERE MOID=?", moid) > 0;
    }

    /**
     * Whether the vCenter/ESX server the device (a host or VM) was discovered from shows entity
     * names as display names.
     */
    public static boolean isEntityNameAsDisplayNameEnabled(String moName) {
        return count("SELECT COUNT(*) FROM VwVCENTERPROPS vc JOIN VwENTITYMOMAPPING ve ON vc.VCENTER_ID=ve.VCENTER_ID JOIN ManagedObject mo ON mo.MOID=ve.MOID WHERE mo.NAME=? AND vc.DISPLAYNAME_AS_ENTITYNAME=true", moName) > 0;
    }

    /**
     * The name of the managed object of the server (vCenter/ESX or Hyper-V host) that the entity
     * belongs to.
     */
    public static String getMONameForVirtualDevActions(Long entityId, String virtualType) {
        if (virtualType != null && virtualType.startsWith("HyperV")) {
            String hostQuery = "SELECT mo.NAME FROM ManagedObject mo JOIN HyperVEntityMOMap hve ON mo.MOID=hve.MOID WHERE hve.ENTITYID=(SELECT COALESCE((SELECT HOSTID FROM HyperVVMProps WHERE VMID=?), ?))";
            PreparedStatement stmt = null;
            try {
                stmt = ConnectionPool.getInstance().getPreparedStatement(hostQuery);
                stmt.setLong(1, entityId);
                stmt.setLong(2, entityId);
                ResultSet rs = stmt.executeQuery();
                String moName = rs.next() ? rs.getString(1) : null;
                rs.close();
                return moName;
            } catch (Exception ex) {
                VirtualLogger.logHyperVError(1, "Unable to get the host of entity " + entityId, ex);
            } finally {
                close(stmt);
            }
            return null;
        }
        String vcQuery = "SELECT mo.NAME FROM ManagedObject mo JOIN VwVCENTERPROPS vc ON mo.MOID=vc.MOID JOIN VwENTITYMOMAPPING ve ON vc.VCENTER_ID=ve.VCENTER_ID WHERE ve.ENTITY_ID=?";
        return getMoNameForViQuery(vcQuery, entityId);
    }

    /**
     * True when the server the entity belongs to is one of the devices of the logged-in user's
     * groups.
     */
    public static boolean isUserAuthorizedForVirtualDevActions(Long entityId, String virtualType) {
        Credential credential = AuthUtil.getUserCredential();
        String moName = getMONameForVirtualDevActions(entityId, virtualType);
        if (credential == null || moName == null) {
            return false;
        }
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement("SELECT COUNT(*) FROM GroupTable GT JOIN UserGroupTable UGT ON GT.NAME=UGT.GROUPNAME WHERE GT.MEMBERNAME=? AND UGT.USERNAME=?");
            stmt.setString(1, moName);
            stmt.setString(2, credential.getLoginName());
            ResultSet rs = stmt.executeQuery();
            boolean authorized = rs.next() && rs.getLong(1) > 0;
            rs.close();
            return authorized;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to check the scope of entity " + entityId, ex);
        } finally {
            close(stmt);
        }
        return false;
    }

    private static long count(String query, Object param) {
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setObject(1, param);
            ResultSet rs = stmt.executeQuery();
            long count = rs.next() ? rs.getLong(1) : 0;
            rs.close();
            return count;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to run " + query + " for " + param, ex);
        } finally {
            close(stmt);
        }
        return 0;
    }

    private static void close(PreparedStatement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to close the statement", ex);
        }
    }
}
