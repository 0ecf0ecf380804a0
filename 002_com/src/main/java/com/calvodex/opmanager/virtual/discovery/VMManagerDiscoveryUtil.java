/*
 * Builds the stored inventory of a virtualization server. For VMware,
 * performVMwareInventoryDiscovery refuses a second run for the same DNS name through
 * VMDiscoveryStatus and records the run's settings there. It then takes a session from
 * VMwareSessionHandler, gathers the managed entities through getInventory and toEntityObject, and
 * hands the typed map to VMwareStoreData. For XenServer, checkForXenDiscovery picks the first
 * credential that connects, then storeXenInventory writes hosts and VMs, with getXenEntityId
 * giving each one a stable id keyed by its UUID. All SQL runs on ConnectionPool statements that
 * close() shuts, logging rather than throwing any close error.
 */
package com.calvodex.opmanager.virtual.discovery;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.VMwareStoreData;
import com.calvodex.opmanager.virtual.vmware.etypes.VwClusterObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDVPortGroupObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDVSwitchObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDatacenterObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDatastoreObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwFolderObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwHostSystemObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwNetworkObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwResourcePoolObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwVAppObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwVMObject;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.calvodex.opmanager.virtual.xen.XenConnection;
import com.calvodex.opmanager.virtual.xen.XenSessionHandler;
import com.calvodex.opmanager.virtual.xen.util.XenCredInfo;
import com.calvodex.opmanager.virtual.xen.util.XenCredentialUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.VM;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Discovery of the inventory of virtualization servers: a vCenter/ESX server's datacenters,
 * clusters, hosts, VMs, datastores and networks (stored by VMwareStoreData), and a XenServer's
 * hosts and VMs.
 */
public class VMManagerDiscoveryUtil {

    /**
     * Types searched from the root folder, in this order. toEntityObject keys on each entity's own
     * MOR type, so it also maps types not listed here.
     */
    private static final String[] VMWARE_ENTITY_TYPES = {"Datacenter", "Folder", "ComputeResource", "ResourcePool",
            "HostSystem", "VirtualMachine", "Datastore", "Network", "VmwareDistributedVirtualSwitch"};

    /**
     * Discovers (or, with isRediscovery, updates) the inventory of the vCenter/ESX server whose
     * managed object is moName, logging in with the credential mapped to it; credentials are the
     * ones the hosts and VMs found are then discovered with. Returns SUCCESS, FAILED, or
     * HOST_DISCOVERY_ALREADY_INITIATED when a discovery of this server is running.
     */
    public static String performVMwareInventoryDiscovery(Boolean isRediscovery, String[] credentials, String dnsName, String moName,
            Boolean isBulkDiscovery, String selectedVMRefs, boolean interfaceDiscovery, String scanInterval,
            Boolean displayNameAsEntityName, Boolean raiseEntityAlerts) {
        VMDiscoveryStatus status = VMDiscoveryStatus.getInstance();
        // The check and the INPROGRESS mark happen under one class-wide lock, so two callers for
        // the same dnsName cannot both pass the check.
        synchronized (VMManagerDiscoveryUtil.class) {
            if ("INPROGRESS".equals(status.getStatus(dnsName))) {
                // Returned before the try, so the finally's releaseResources does not touch the
                // state of the run already in progress.
                return "HOST_DISCOVERY_ALREADY_INITIATED";
            }
            status.setStatus(dnsName, "INPROGRESS");
        }
        try {
            // A null Boolean counts as false: discovery type 2 for a rediscovery, else 1; mode 1
            // for bulk, else 0.
            status.setDiscoveryType(dnsName, Boolean.TRUE.equals(isRediscovery) ? 2 : 1);
            status.setDiscoveryMode(dnsName, Boolean.TRUE.equals(isBulkDiscovery) ? 1 : 0);
            status.setParentMOName(dnsName, moName);
            status.setParentMOID(dnsName, MODBUtil.getInstance().getMoID(moName));
            status.setCredentialArray(dnsName, credentials);
            status.setSelectedVMRefs(dnsName, selectedVMRefs);
            status.setIsInterfaceDiscoveryEnabled(dnsName, interfaceDiscovery);
            // Null when scanInterval is null or not a whole number.
            status.setInventoryUpdtInterval(dnsName, parseInterval(scanInterval));
            status.setDisplayNameAsEntityName(dnsName, Boolean.TRUE.equals(displayNameAsEntityName));
            status.setRaiseEntityAlerts(dnsName, Boolean.TRUE.equals(raiseEntityAlerts));

            VMwareSessionHandler sessionHandler = VMwareSessionHandler.getInstance();
            VimPortType service = sessionHandler.getVimService(moName);
            ServerConnection sc = sessionHandler.getServerConnection(moName);
            // Either one missing means there is no usable session; this return still passes
            // through the finally.
            if (service == null || sc == null) {
                VirtualLogger.printErr(1, "No session could be made with " + moName + " for its inventory discovery", null);
                return "FAILED";
            }
            ServiceInstance si = sc.getServiceInstance();
            AboutInfo about = si.getAboutInfo();
            // Any apiType other than VirtualCenter is recorded as HostSystem.
            status.setDiscoveryServerType(dnsName, "VirtualCenter".equals(about.getApiType()) ? "vCenter" : "HostSystem");

            Map serverInfo = new HashMap(10);
            serverInfo.put("dnsName", dnsName);
            serverInfo.put("instanceUuid", about.getInstanceUuid());
            serverInfo.put("osType", about.getOsType());
            serverInfo.put("build", about.getBuild());
            serverInfo.put("version", about.getVersion());
            serverInfo.put("vendor", about.getVendor());
            serverInfo.put("apiType", about.getApiType());
            serverInfo.put("apiVersion", about.getApiVersion());
            serverInfo.put("productLineId", about.getProductLineId());

            Map<String, Map<String, VwEntityObject>> entityObjects = getInventory(si);
            // A false from updateDataIntoDB is reported as FAILED, the same as an exception.
            boolean stored = new VMwareStoreData().updateDataIntoDB(serverInfo, entityObjects);
            return stored ? "SUCCESS" : "FAILED";
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Inventory discovery of " + moName + " failed", ex);
            return "FAILED";
        } finally {
            // Runs on every path past the duplicate check, whether it succeeds, fails or throws.
            status.releaseResources(dnsName);
        }
    }

    /**
     * Trims and parses the interval: " 30 " gives 30, while null or "abc" gives null because the
     * exception is caught.
     */
    private static Long parseInterval(String scanInterval) {
        try {
            return Long.valueOf(scanInterval.trim());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The server's managed entities by type (as VMwareStoreData reads them) and MOR id.
     */
    private static Map<String, Map<String, VwEntityObject>> getInventory(ServiceInstance si) throws Exception {
        // The outer key is the MOR type and the inner key is the MOR value.
        Map<String, Map<String, VwEntityObject>> entityObjects = new HashMap<String, Map<String, VwEntityObject>>();
        InventoryNavigator navigator = new InventoryNavigator(si.getRootFolder());
        for (String type : VMWARE_ENTITY_TYPES) {
            ManagedEntity[] entities = navigator.searchManagedEntities(type);
            if (entities == null) {
                continue;
            }
            for (ManagedEntity entity : entities) {
                // The entity's own MOR type, not the searched type, picks the wrapper class and
                // the map key.
                String morType = entity.getMOR().getType();
                VwEntityObject entityObj = toEntityObject(morType, entity);
                // Types that toEntityObject does not map are dropped.
                if (entityObj == null) {
                    continue;
                }
                Map<String, VwEntityObject> typeObjects = entityObjects.get(morType);
                if (typeObjects == null) {
                    typeObjects = new HashMap<String, VwEntityObject>();
                    entityObjects.put(morType, typeObjects);
                }
                // An entity met again under a later search replaces its earlier entry with the
                // same id.
                typeObjects.put(entity.getMOR().getVal(), entityObj);
            }
        }
        return entityObjects;
    }

    /**
     * Wraps the entity in the class for its MOR type, and ComputeResource and
     * ClusterComputeResource share VwClusterObject. Any other type gives null, which getInventory
     * skips.
     */
    private static VwEntityObject toEntityObject(String morType, ManagedEntity entity) {
        switch (morType) {
            case "Datacenter":
                return new VwDatacenterObject(entity);
            case "Folder":
                return new VwFolderObject(entity);
            case "ComputeResource":
            case "ClusterComputeResource":
                return new VwClusterObject(entity);
            case "ResourcePool":
                return new VwResourcePoolObject(entity);
            case "VirtualApp":
                return new VwVAppObject(entity);
            case "HostSystem":
                return new VwHostSystemObject(entity);
            case "VirtualMachine":
                return new VwVMObject(entity);
            case "Datastore":
                return new VwDatastoreObject(entity);
            case "Network":
                return new VwNetworkObject(entity);
            case "DistributedVirtualPortgroup":
                return new VwDVPortGroupObject(entity);
            case "VmwareDistributedVirtualSwitch":
                return new VwDVSwitchObject(entity);
            default:
                return null;
        }
    }

    /**
     * Connects to the XenServer with the first of credNames that logs in (or, with none given,
     * the credential mapped to the server), stores its hosts and VMs and schedules its inventory
     * update. mode is 1 for a discovery and 2 for a scheduled update. The result holds "success"
     * ("true"/"false") and "message".
     */
    public static Properties checkForXenDiscovery(String moName, String dnsName, String[] credNames, int mode) {
        // Starts out as a failure, so every early return reports one.
        Properties result = new Properties();
        result.setProperty("success", "false");
        result.setProperty("message", NmsUtil.GetString("webclient.virtual.xen.discovery.failed"));
        // With no names given, falls back to the one credential mapped to moName. If none is
        // mapped the array is empty, the loop does nothing and the failure result is returned.
        if (credNames == null || credNames.length == 0) {
            String mapped = getMappedCredentialName(moName);
            credNames = mapped == null ? new String[0] : new String[]{mapped};
        }
        XenConnection connInfo = null;
        for (String credName : credNames) {
            // Unknown credential names are skipped.
            XenCredInfo credInfo = XenCredentialUtil.getInstance().getXenCredInfo(credName);
            if (credInfo == null) {
                continue;
            }
            try {
                connInfo = XenSessionHandler.getInstance().getXenConnectionInfo(dnsName, credInfo);
            } catch (Exception ex) {
                VirtualLogger.printErr(1, "Xen connection to " + dnsName + " failed", ex);
            }
            // The first credential that yields a connection is used.
            if (connInfo != null) {
                break;
            }
        }
        if (connInfo == null) {
            return result;
        }
        try {
            // The inventory is stored before the connection is registered, so a store failure
            // leaves success as "false".
            storeXenInventory(moName, connInfo.getServerConnection());
            XenSessionHandler.updateNewConnection(dnsName, connInfo);
            if (mode == 1) {
                // Only a first discovery schedules the next update, two hours on: 2*60*60*1000 =
                // 7,200,000 ms after now.
                XenUtil.getInstance().scheduleXenRediscovery(moName, System.currentTimeMillis() + 2 * 60 * 60 * 1000L);
            }
            result.setProperty("success", "true");
            result.setProperty("message", NmsUtil.GetString("webclient.vimonitor.discovery.inventory.started"));
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Xen inventory of " + moName + " could not be stored", ex);
        }
        return result;
    }

    /**
     * Gives the name of the credential joined to moName's MOID through VICredentialMap. The first
     * row wins, and the result is null when there is no row or the query fails.
     */
    private static String getMappedCredentialName(String moName) {
        String qry = "SELECT CREDENTIALNAME FROM CredentialManager JOIN VICredentialMap ON VICredentialMap.CREDENTIALID=CredentialManager.CREDENTIALID JOIN ManagedObject ON ManagedObject.MOID=VICredentialMap.MOID WHERE ManagedObject.NAME=?";
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
            stmt.setString(1, moName);
            ResultSet rs = stmt.executeQuery();
            String name = rs.next() ? rs.getString(1) : null;
            rs.close();
            return name;
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to read the credential of " + moName, ex);
        } finally {
            close(stmt);
        }
        return null;
    }

    /**
     * Stores the pool's hosts (the one moName stands for mapped to it) and its VMs, each under
     * the host it runs on.
     */
    private static void storeXenInventory(String moName, Connection conn) throws Exception {
        long serverMoid = MODBUtil.getInstance().getMoID(moName);
        Map<Host, Host.Record> hosts = Host.getAllRecords(conn);
        Map<String, Long> hostIds = new HashMap<String, Long>();
        // Set to the id of the first host the map yields. Every host and VM row is stored with it,
        // and only that host gets IS_MASTER true.
        Long masterId = null;
        for (Map.Entry<Host, Host.Record> entry : hosts.entrySet()) {
            Host.Record rec = entry.getValue();
            // A host whose hostname, address or name label matches moName, ignoring case, is tied
            // to the server's MOID. Others pass -4, which getXenEntityId never writes over a
            // stored MOID.
            boolean isServer = moName.equalsIgnoreCase(rec.hostname) || moName.equalsIgnoreCase(rec.address) || moName.equalsIgnoreCase(rec.nameLabel);
            long hostId = getXenEntityId(rec.uuid, rec.nameLabel, isServer ? serverMoid : -4L);
            // Keyed by the host's wire string, which is the form the VMs' residentOn is looked up
            // by below.
            hostIds.put(entry.getKey().toWireString(), hostId);
            if (masterId == null) {
                masterId = hostId;
            }
            // Deleting before inserting replaces the host's earlier row.
            execute("DELETE FROM XenServerProps WHERE XENSERVER_ID=?", hostId);
            // Without softwareVersion, both BUILD_NO and PRODUCT_VERSION are stored as null.
            execute("INSERT INTO XenServerProps (XENSERVER_ID, ENTITY_NAME, MASTER_ID, UUID, BUILD_NO, PRODUCT_VERSION, IS_MASTER) VALUES (?,?,?,?,?,?,?)",
                    hostId, rec.nameLabel, masterId, rec.uuid, rec.softwareVersion == null ? null : rec.softwareVersion.get("build_number"),
                    rec.softwareVersion == null ? null : rec.softwareVersion.get("product_version"), hostId == masterId);
        }
        Map<VM, VM.Record> vms = VM.getAllRecords(conn);
        for (VM.Record rec : vms.values()) {
            // Templates and the control domain are skipped and get no id and no rows.
            if (Boolean.TRUE.equals(rec.isATemplate) || Boolean.TRUE.equals(rec.isControlDomain)) {
                continue;
            }
            long vmId = getXenEntityId(rec.uuid, rec.nameLabel, -4L);
            // Null when the VM is resident on no host, or on one not in this host list.
            // HOME_SERVER is then null and no map row is written.
            Long hostId = rec.residentOn == null ? null : hostIds.get(rec.residentOn.toWireString());
            execute("DELETE FROM XenVMProps WHERE VM_ID=?", vmId);
            execute("INSERT INTO XenVMProps (VM_ID, MASTER_ID, UUID, POWER_STATE, HOME_SERVER) VALUES (?,?,?,?,?)",
                    vmId, masterId, rec.uuid, rec.powerState == null ? null : rec.powerState.toString(), hostId);
            // The old mapping is removed even when no new one is written.
            execute("DELETE FROM XenVMToHostMap WHERE VM_ID=?", vmId);
            if (hostId != null) {
                execute("INSERT INTO XenVMToHostMap (VM_ID, XENSERVER_ID) VALUES (?,?)", vmId, hostId);
            }
        }
    }

    /**
     * The XenEntityMOMap id of the entity with that UUID, added when it is new; moid replaces
     * the stored one only when it stands for a device.
     */
    private static long getXenEntityId(String uuid, String name, long moid) throws Exception {
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement("SELECT ENTITY_ID FROM XenEntityMOMap WHERE UUID=?");
            stmt.setString(1, uuid);
            ResultSet rs = stmt.executeQuery();
            // A known UUID keeps its ENTITY_ID.
            if (rs.next()) {
                long id = rs.getLong(1);
                rs.close();
                // The name is always refreshed, but the MOID only when it is positive. Example:
                // moid 1205 adds ", MOID=1205", while -4 adds nothing and so keeps a stored device
                // MOID.
                execute("UPDATE XenEntityMOMap SET ENTITY_NAME=?" + (moid > 0 ? ", MOID=" + moid : "") + " WHERE ENTITY_ID=?", name, id);
                return id;
            }
            rs.close();
        } finally {
            // The select statement is closed before stmt is reused for the insert.
            close(stmt);
        }
        try {
            // A new UUID is stored with moid as given, -4 included, and the database-generated
            // ENTITY_ID is returned.
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement("INSERT INTO XenEntityMOMap (ENTITY_NAME, MOID, UUID) VALUES (?,?,?)", Statement.RETURN_GENERATED_KEYS);
            stmt.setString(1, name);
            stmt.setLong(2, moid);
            stmt.setString(3, uuid);
            stmt.executeUpdate();
            ResultSet keys = stmt.getGeneratedKeys();
            keys.next();
            long id = keys.getLong(1);
            keys.close();
            return id;
        } finally {
            close(stmt);
        }
    }

    /**
     * Binds params in order to placeholders 1..n with setObject and runs the update, closing the
     * statement on success or error.
     */
    private static void execute(String sql, Object... params) throws Exception {
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            stmt.executeUpdate();
        } finally {
            close(stmt);
        }
    }

    /**
     * Close errors are logged, not thrown, so they never replace the exception of the finally
     * block that calls this.
     */
    private static void close(Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Unable to close the statement", ex);
        }
    }
}
