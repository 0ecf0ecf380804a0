package com.calvodex.opmanager.virtual.hyperv.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerPasswordDecoder;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.virtual.hyperv.etypes.HyperVHostObject;
import com.calvodex.opmanager.virtual.hyperv.etypes.HyperVVMObject;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

/**
 * Helpers of the Hyper-V discovery: the WMI collect-data definitions, the checks run over WMI
 * against a host (which version, does a VM exist; whether it is a Hyper-V host is asked of
 * vservers.discovery.HyperVDiscoveryUtil), the credentials that reach it, and the managed objects
 * of the hosts and VMs found.
 */
public class HyperVDiscoveryUtil {

    private static HyperVDiscoveryUtil discoveryUtil = null;

    private static final String V2_NAMESPACE = "ROOT\\VIRTUALIZATION\\V2";
    private static final String V1_NAMESPACE = "ROOT\\VIRTUALIZATION";

    private HyperVDiscoveryUtil() {
    }

    public static synchronized HyperVDiscoveryUtil getInstance() {
        if (discoveryUtil == null) {
            discoveryUtil = new HyperVDiscoveryUtil();
        }
        return discoveryUtil;
    }

    /**
     * The names of the WMI collect-data definitions that start with the prefix.
     */
    public List<String> getCollectDataNames(String prefix) {
        List<String> names = new ArrayList<String>();
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement("SELECT COLLECTDATANAME FROM WMIPolledData WHERE COLLECTDATANAME LIKE ? ORDER BY COLLECTDATANAME");
            stmt.setString(1, prefix + "%");
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
            rs.close();
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Unable to read the collect data names of " + prefix, ex);
        } finally {
            close(stmt);
        }
        return names;
    }

    /**
     * The definition (WMIClass and WMIPolledData rows) of the named collect data.
     */
    public DataObject getCollectDataDO(String collectDataName) throws Exception {
        return DataAccess.get(Arrays.asList("WMIClass", "WMIPolledData"), new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), collectDataName, 0));
    }

    public String getDnsName(String hostName) {
        try {
            return InetAddress.getByName(hostName).getCanonicalHostName().toLowerCase();
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Unable to resolve " + hostName, ex);
            return hostName;
        }
    }

    private DefaultTableModel query(String machine, Properties credentialProps, String nameSpace, String className, List columns, String criteria) throws WMIDataException {
        Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(machine, credentialProps, nameSpace, className, columns, criteria);
        return WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(dataFetchProps);
    }

    /**
     * HYPERV2 when the machine answers in the v2 virtualization namespace, HYPERV1 in the older
     * one, and an empty text when it answers in neither.
     */
    public String getHyperVType(String machine, Properties credentialProps) {
        try {
            query(machine, credentialProps, V2_NAMESPACE, "Msvm_ComputerSystem", Arrays.asList("Name"), null);
            return "HYPERV2";
        } catch (WMIDataException v2Ex) {
            try {
                query(machine, credentialProps, V1_NAMESPACE, "Msvm_ComputerSystem", Arrays.asList("Name"), null);
                return "HYPERV1";
            } catch (WMIDataException v1Ex) {
                VirtualLogger.logHyperVError(1, "No virtualization namespace answers on " + machine + " : " + v1Ex.getMessage());
            }
        }
        return "";
    }

    private String getNameSpace(String hyperVType) {
        return "HYPERV1".equalsIgnoreCase(hyperVType) ? V1_NAMESPACE : V2_NAMESPACE;
    }

    /**
     * isHyperV and vmExist ("TRUE"/"FALSE") and, for a VM found, its EnabledState; only the
     * first when the machine cannot be asked.
     */
    public Map<String, String> isVMExistInEnvironment(String machine, Properties credentialProps, String hyperVType, String vmUUID) {
        Map<String, String> result = new HashMap<String, String>(3);
        boolean isHyperV = com.calvodex.opmanager.vservers.discovery.HyperVDiscoveryUtil.getInstance().isHyperVMachine(machine, credentialProps);
        result.put("isHyperV", String.valueOf(isHyperV).toUpperCase());
        if (!isHyperV) {
            return result;
        }
        try {
            DefaultTableModel rows = query(machine, credentialProps, getNameSpace(hyperVType), "Msvm_ComputerSystem", Arrays.asList("Name", "EnabledState"), "Name='" + vmUUID.replace("'", "") + "'");
            result.put("vmExist", String.valueOf(rows.getRowCount() > 0).toUpperCase());
            if (rows.getRowCount() > 0) {
                result.put("EnabledState", String.valueOf(rows.getValueAt(0, 1)));
            }
        } catch (WMIDataException ex) {
            VirtualLogger.logHyperVError(1, "VM " + vmUUID + " could not be looked up on " + machine + " : " + ex.getMessage());
        }
        return result;
    }

    /**
     * The first of the Windows credentials that reaches the machine as a Hyper-V host: "result"
     * ("true"/"false") and, when found, its "credentialName", "userName", "password" and
     * "hyperVType".
     */
    public Map isHyperVConnectable(String machine, String[] credNames) {
        Map result = new HashMap();
        result.put("result", "false");
        for (String credName : credNames == null ? new String[0] : credNames) {
            Properties cred = getWindowsCredential(credName);
            if (cred == null) {
                continue;
            }
            String type = getHyperVType(machine, cred);
            if (com.calvodex.opmanager.vservers.discovery.HyperVDiscoveryUtil.getInstance().isHyperVMachine(machine, cred)) {
                result.put("result", "true");
                result.put("credentialName", credName);
                result.put("userName", cred.getProperty("userName"));
                result.put("password", cred.getProperty("password"));
                result.put("hyperVType", type);
                break;
            }
        }
        return result;
    }

    private Properties getWindowsCredential(String credName) {
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement("SELECT USERNAME, PASSWORD FROM CredentialManager JOIN CommonCredential ON CommonCredential.CREDENTIALID=CredentialManager.CREDENTIALID WHERE CREDENTIALNAME=?");
            stmt.setString(1, credName);
            ResultSet rs = stmt.executeQuery();
            Properties cred = null;
            if (rs.next()) {
                cred = new Properties();
                cred.setProperty("userName", rs.getString(1));
                String password = rs.getString(2);
                try {
                    password = new OpManagerPasswordDecoder().decrypt(password);
                } catch (Exception ex) {
                    VirtualLogger.logHyperVError(4, "Password of " + credName + " is kept as stored");
                }
                cred.setProperty("password", password == null ? "" : password);
            }
            rs.close();
            return cred;
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Unable to read the credential " + credName, ex);
        } finally {
            close(stmt);
        }
        return null;
    }

    /**
     * The host and its VMs as the discovery page shows them before the VMs are chosen:
     * hostName, vmList (VM names), vmSelectedList (those already monitored), scanInterval and
     * autoVMDiscovery; ErrorMessage when the host cannot be read.
     */
    public Map getHyperVInventoryDetails(String dnsName, String moName, Map hyperVCredential) {
        Map inventory = new HashMap();
        Properties cred = new Properties();
        cred.setProperty("userName", String.valueOf(hyperVCredential.get("userName")));
        cred.setProperty("password", String.valueOf(hyperVCredential.get("password")));
        String type = (String) hyperVCredential.get("hyperVType");
        try {
            DefaultTableModel rows = query(dnsName, cred, getNameSpace(type), "Msvm_ComputerSystem", Arrays.asList("ElementName", "Caption"), null);
            List<String> vmList = new ArrayList<String>();
            for (int i = 0; i < rows.getRowCount(); i++) {
                if (!"Hosting Computer System".equals(rows.getValueAt(i, 1))) {
                    vmList.add(String.valueOf(rows.getValueAt(i, 0)));
                }
            }
            inventory.put("hostName", moName);
            inventory.put("vmList", vmList);
            inventory.put("vmSelectedList", new ArrayList<String>());
            inventory.put("scanInterval", 60);
            inventory.put("autoVMDiscovery", Boolean.FALSE);
        } catch (WMIDataException ex) {
            inventory.put("ErrorMessage", NmsUtil.GetString("webclient.virtual.hyperv.discovery.failed"));
            VirtualLogger.logHyperVError(1, "Inventory of " + dnsName + " could not be read : " + ex.getMessage());
        }
        return inventory;
    }

    public Map<String, Object> checkAndDiscoverDevice(String deviceName, String ipAddress, String netMask, String[] credentials, Map updateProps, boolean isVM) {
        return checkAndDiscoverDevice(deviceName, ipAddress, netMask, credentials, updateProps, isVM, false, false);
    }

    /**
     * Discovers the host or VM as a device (or finds it when it exists): isDeviceExists,
     * isDeviceDiscovered, moId and moName. With forceDiscovery an existing device is discovered
     * again as a Hyper-V device.
     */
    public Map<String, Object> checkAndDiscoverDevice(String deviceName, String ipAddress, String netMask, String[] credentials, Map updateProps, boolean isVM, boolean forceDiscovery, boolean isRediscovery) {
        Map props = updateProps != null ? updateProps : new HashMap();
        props.put("virtualType", isVM ? "HyperV-VM" : "HyperV-Host");
        if (!props.containsKey("category") && !isVM) {
            props.put("category", "VirtualDevice");
        }
        Map discovered = VirtualizationUtil.discoverDevice(deviceName, ipAddress, credentials, netMask, props);
        Map<String, Object> result = new HashMap<String, Object>(4);
        boolean exists = Boolean.TRUE.equals(discovered.get("alreadyExist"));
        result.put("isDeviceExists", exists);
        result.put("isDeviceDiscovered", Boolean.TRUE.equals(discovered.get("result")) && (!exists || forceDiscovery || isRediscovery));
        result.put("moId", discovered.get("moID"));
        result.put("moName", discovered.get("name"));
        return result;
    }

    /**
     * Marks the host's device as a Hyper-V host (its type applied on a first discovery).
     */
    public void updateHyperVHostMO(String moName, boolean isFirstTimeDiscovery) {
        VirtualizationUtil.updateVirtualType(moName, "HyperV-Host");
        if (isFirstTimeDiscovery) {
            VirtualizationUtil.applyMOType(moName, "HyperV-Host", null, "VirtualDevice");
        }
    }

    /**
     * Marks the VM's device as a Hyper-V VM of the host (its type applied unless it was
     * migrated from the older model, where it has it already).
     */
    public void updateHyperVVMMO(String moName, Long hostMoid, boolean isMigratedVM) {
        VirtualizationUtil.updateVirtualType(moName, "HyperV-VM");
        if (!isMigratedVM) {
            VirtualizationUtil.applyMOType(moName, "HyperV-VM");
        }
        VirtualLogger.logHyperVOut(1, "Hyper-V VM " + moName + " mapped under host " + hostMoid);
    }

    /**
     * Fills discoverVMMap (VM UUID to the DNS name or address it is discovered by) from vmInfo
     * (VM UUID to its HyperVVMObject), with the VMs whose names resolve.
     */
    public void getResolvedVMsforDiscover(Map vmInfo, Map discoverVMMap) {
        for (Object key : vmInfo.keySet()) {
            Object value = vmInfo.get(key);
            if (!(value instanceof HyperVVMObject)) {
                continue;
            }
            String vmName = ((HyperVVMObject) value).getVmName();
            try {
                InetAddress address = InetAddress.getByName(vmName);
                discoverVMMap.put(key, address.getCanonicalHostName());
            } catch (Exception ex) {
                VirtualLogger.logHyperVOut(4, "Hyper-V VM " + vmName + " does not resolve");
            }
        }
    }

    /**
     * Sends the host's VMs (allVMs, by UUID) that resolved to network discovery, with the
     * credentials of the host's discovery.
     */
    public void discoveryAllVMs(HyperVHostObject hostObj, Map vmObjMap, Map discoverVMMap, String[] credentialList, List allVMs, String hostDnsName) {
        for (Object uuid : allVMs) {
            String vmDnsName = (String) discoverVMMap.get(uuid);
            if (vmDnsName == null) {
                continue;
            }
            Map<String, Object> discovered = checkAndDiscoverDevice(vmDnsName, null, null, credentialList, null, true, false, VMDiscoveryStatus.getInstance().getDiscoveryType(hostDnsName) == 2);
            String moName = (String) discovered.get("moName");
            if (moName != null && Boolean.TRUE.equals(discovered.get("isDeviceDiscovered"))) {
                updateHyperVVMMO(moName, hostObj.getHostMoid(), false);
            }
        }
    }

    private static void close(PreparedStatement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Unable to close the statement", ex);
        }
    }
}
