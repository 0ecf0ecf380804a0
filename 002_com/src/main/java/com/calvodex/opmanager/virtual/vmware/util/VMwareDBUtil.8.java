package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VMwareDBUtil {
    /**
     * True only when a managed object with this exact name is mapped to an entity of type
     * "Datastore". Any query failure also yields false.
     */
    public boolean isDataStore(String name) {
        boolean isDataStore = false;
        DataObject dObj = null;
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("ManagedObject"));
            selQ.addSelectColumn(new Column("ManagedObject", "NAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
            Criteria moCrit = new Criteria(new Column("ManagedObject", "NAME"), name, 0);
            Criteria dataStoreCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_TYPE"), "Datastore", 0);
            selQ.setCriteria(moCrit.and(dataStoreCrit));
            // This join uses type 2, the same type the other methods use to require a match in
            // both tables, so an object with no entity mapping is never counted as a datastore.
            selQ.addJoin(new Join("ManagedObject", "VwENTITYMOMAPPING", new String[] {"MOID"}, new String[] {"MOID"}, 2));
            dObj = DataAccess.get(selQ);
            isDataStore = !dObj.isEmpty();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return isDataStore;
    }

    /**
     * Returns the credential IDs mapped to the given vCenter. On failure, the list is empty or
     * holds only the rows read before the error.
     */
    public List<Long> getvCenterChildCredentials(Long vCenterID) {
        DataSet dataset = null;
        Connection con = null;
        List<Long> childCredentials = new ArrayList<Long>();
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("VwVCenterToChildCredentialMap"));
            selQ.addSelectColumn(new Column("VwVCenterToChildCredentialMap", "CREDENTIAL_ID"));
            Criteria vcenterCrit = new Criteria(new Column("VwVCenterToChildCredentialMap", "VCENTER_ID"), vCenterID, 0);
            selQ.setCriteria(vcenterCrit);
            // The connection is acquired here and released in the finally block together with the
            // dataset, and the dataset is closed first.
            con = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selQ, con);
            if (dataset != null) {
                while (dataset.next()) {
                    childCredentials.add((Long)dataset.getValue("CREDENTIAL_ID"));
                }
            }
        }
        catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while retrieving child credentials DataSet from DB", ex);
        }
        finally {
            try {
                if (dataset != null) {
                    dataset.close();
                }
                if (con != null) {
                    con.close();
                }
            }
            catch (Exception ex) {
                VirtualLogger.printErr(1, "exception while closing dataset and connection object while fetching child credentials", ex);
            }
        }
        return childCredentials;
    }

    public void populatechildCredentialsCache() {
        DataSet dataset = null;
        Connection con = null;
        HashMap cdMap = new HashMap();
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("VwVCenterToChildCredentialMap"));
            selQ.addSelectColumn(new Column("VwVCenterToChildCredentialMap", "VCENTER_ID"));
            selQ.addSelectColumn(new Column("CredentialManager", "CREDENTIALNAME"));
            selQ.addJoin(new Join("VwVCenterToChildCredentialMap", "CredentialManager", new String[] {"CREDENTIAL_ID"}, new String[] {"CREDENTIALID"}, 2));
            con = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selQ, con);
            if (dataset != null) {
                while (dataset.next()) {
                    Long vcenter_ID = (Long)dataset.getValue("VCENTER_ID");
                    String credName = (String)dataset.getValue("CREDENTIALNAME");
                    // Rows are appended to the shared static map without clearing it first, so
                    // calling this again adds duplicate names to each vCenter's list.
                    if (VMwareConstants.childCredentialsMap.containsKey(vcenter_ID)) {
                        List<String> temp = VMwareConstants.childCredentialsMap.get(vcenter_ID);
                        temp.add(credName);
                        // The put changes nothing, since temp is the same list object that is
                        // already stored under this key.
                        VMwareConstants.childCredentialsMap.put(vcenter_ID, temp);
                        continue;
                    }
                    List<String> newList = new ArrayList<String>();
                    newList.add(credName);
                    VMwareConstants.childCredentialsMap.put(vcenter_ID, newList);
                }
            }
        }
        catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while caching child credentials DataSet from DB", ex);
        }
        finally {
            try {
                if (dataset != null) {
                    dataset.close();
                }
                if (con != null) {
                    con.close();
                }
            }
            catch (Exception ex) {
                VirtualLogger.printErr(1, "exception while closing dataset and connection object while caching child credentials", ex);
            }
        }
    }

    /**
     * Returns IDs and names as two parallel lists in the same row order, so index i in
     * "credentialIDs" matches index i in "credentialNames". Only the four listed credential types
     * are matched. On failure, both lists are empty or partly filled.
     */
    public Map getCredentialIDsForCredNames(List credNames) {
        HashMap<String, List> toRet = new HashMap<String, List>();
        String[] credentialTypes = new String[]{"SNMP v1/v2", "SNMP v3", "Windows", "Linux"};
        DataSet dataset = null;
        Connection con = null;
        List<Long> childCredentialsID = new ArrayList<Long>();
        List<String> childCredentialNames = new ArrayList<String>();
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("CredentialManager"));
            selQ.addSelectColumn(new Column("CredentialManager", "CREDENTIALID"));
            selQ.addSelectColumn(new Column("CredentialManager", "CREDENTIALNAME"));
            // Operator 8 is used with array values both here and for the type filter, so each
            // filter matches any of the given values.
            Criteria credCriteria = new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credNames.toArray(), 8);
            Criteria typeCriteria = new Criteria(new Column("CredentialManager", "TYPE"), credentialTypes, 8);
            Criteria crit = credCriteria.and(typeCriteria);
            selQ.setCriteria(crit);
            con = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selQ, con);
            if (dataset != null) {
                while (dataset.next()) {
                    childCredentialsID.add((Long)dataset.getValue("CREDENTIALID"));
                    childCredentialNames.add((String)dataset.getValue("CREDENTIALNAME"));
                }
            }
        }
        catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception while retrieving child credentialsID DataSet from DB", ex);
        }
        finally {
            try {
                if (dataset != null) {
                    dataset.close();
                }
                if (con != null) {
                    con.close();
                }
            }
            catch (Exception ex) {
                VirtualLogger.printErr(1, "exception while closing dataset and connection object while fetching child credentialsID", ex);
            }
        }
        toRet.put("credentialIDs", childCredentialsID);
        toRet.put("credentialNames", childCredentialNames);
        return toRet;
    }

    /**
     * All rows are added in one DataAccess.add call; if that call fails, the error is logged and
     * not thrown, so the caller cannot tell that nothing was stored.
     */
    public void addvCenterChildCredentials(Long vCenterID, List<Long> childCredentialsID) {
        DataObject doObj = new WritableDataObject();
        try {
            for (Long credID : childCredentialsID) {
                Row row = new Row("VwVCenterToChildCredentialMap");
                row.set("VCENTER_ID", vCenterID);
                row.set("CREDENTIAL_ID", credID);
                doObj.addRow(row);
            }
            DataAccess.add(doObj);
        }
        catch (Exception ex) {
            VirtualLogger.printErr(1, "exception while adding the new credentials in VwVCenterToChildCredentialMap table", ex);
        }
    }

    /**
     * Deletes only the mappings of this vCenter whose credential ID is in the list; mappings to
     * other vCenters are kept.
     */
    public void removevCenterChildCredentials(Long vCenterID, List childCredentialsID) {
        try {
            Criteria vcenter_crit = new Criteria(new Column("VwVCenterToChildCredentialMap", "VCENTER_ID"), vCenterID, 0);
            Criteria credential_crit = new Criteria(new Column("VwVCenterToChildCredentialMap", "CREDENTIAL_ID"), childCredentialsID.toArray(), 8);
            Criteria deleteCrit = vcenter_crit.and(credential_crit);
            DataAccess.delete(deleteCrit);
        }
        catch (Exception ex) {
            VirtualLogger.printErr(1, "exception while adding the removing the credentials in VwVCenterToChildCredentialMap table", ex);
        }
    }

    /**
     * Loads entity mappings of the given types together with their managed objects. VM columns are
     * attached where an entity ID matches a VM ID.
     */
    public static DataObject getMOEntitiesForTreeHierarchy(List entTypes) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
        selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "*"));
        selQ.addSelectColumn(new Column("VwVMProps", "VM_ID"));
        selQ.addSelectColumn(new Column("VwVMProps", "VHOST_ID"));
        selQ.addSelectColumn(new Column("VwVMProps", "IS_ORPHANED"));
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, 2));
        // This join uses type 1, unlike the type 2 joins, so entities that are not VMs are kept by
        // the query and simply lack VwVMProps values.
        selQ.addJoin(new Join("VwENTITYMOMAPPING", "VwVMProps", new String[] {"ENTITY_ID"}, new String[] {"VM_ID"}, 1));
        Criteria crit1 = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_TYPE"), entTypes.toArray(), 8);
        selQ.setCriteria(crit1);
        return DataAccess.get(selQ);
    }

    /**
     * Physical NICs reach the vCenter through their host, so the filter on the vCenter's MOID
     * keeps only NICs on hosts that belong to it.
     */
    public DataObject getvCenterNICDO(Long vCenterMOId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwPhysicalNicProps"));
        selQ.addSelectColumn(new Column("VwPhysicalNicProps", "*"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        Criteria selC = new Criteria(new Column("VwVCENTERPROPS", "MOID"), vCenterMOId, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwPhysicalNicProps", "VwHOSTPROPS", new String[] {"VHOST_ID"}, new String[] {"VHOST_ID"}, 2));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwVCENTERPROPS", new String[] {"VCENTER_ID"}, new String[] {"VCENTER_ID"}, 2));
        return DataAccess.get(selQ);
    }

    /**
     * Returns only hosts under this vCenter that have at least one host bus adapter, because both
     * joins are type 2.
     */
    public DataObject getvCenterHBADO(Long vCenterMOId) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));
        selQ.addSelectColumn(new Column("VwHOSTPROPS", "*"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "*"));
        selQ.addSelectColumn(new Column("VwHostBusAdapters", "*"));
        Criteria selC = new Criteria(new Column("VwVCENTERPROPS", "MOID"), vCenterMOId, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("VwHOSTPROPS", "VwVCENTERPROPS", new String[] {"VCENTER_ID"}, new String[] {"VCENTER_ID"}, 2));
        selQ.addJoin(new Join("VwHOSTPROPS", "VwHostBusAdapters", new String[] {"VHOST_ID"}, new String[] {"VHOST_ID"}, 2));
        return DataAccess.get(selQ);
    }

    /**
     * Only the first matching row is used. If the name matches nothing or the query fails, the map
     * is empty instead of null.
     */
    public Map<String, String> getEntityNameVsParentNameForVM(String moName) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        HashMap<String, String> toRet = new HashMap<String, String>(2);
        String query = "select vw.ENTITY_NAME,vcmo.NAME from VwENTITYMOMAPPING vw inner join ManagedObject mo on vw.MOID=mo.MOID inner join VwVCENTERPROPS vc on vc.VCENTER_ID=vw.VCENTER_ID inner join ManagedObject vcmo on vcmo.MOID=vc.MOID where mo.NAME=?";
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, moName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                toRet.put("entityName", rs.getString(1));
                toRet.put("parentName", rs.getString(2));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return toRet;
    }

    public Map getDiskDetailsFromDBForParent(String parentMOName) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map toRet = new HashMap();
        // The partition policy name and the parent's name are bound as parameters, so the query
        // returns only active partition rows reported by this parent, each joined to its VM and to
        // any deleted-graph entry for the same managed object.
        String query = "select vm.UUID,vm.INSTANCE_UUID,pd.NAME as pdname,pd.AGENT,pd.OID,dmng.NAME as deleteddisk,vw.ENTITY_NAME from PolledData pd inner join ManagedObject mo on pd.AGENT=mo.NAME inner join VwENTITYMOMAPPING vw on mo.MOID=vw.MOID inner join VwVMProps vm on vw.ENTITY_ID=vm.VM_ID left join DeletedMultipleNodeGraphs dmng on mo.MOID=dmng.MOID where pd.ACTIVE='true' and pd.POLICYNAME=? and pd.REPORTSERVER=?";
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, "VMware-vmPartitionDetails");
            stmt.setString(2, parentMOName);
            rs = stmt.executeQuery();
            Map<String, List<String>> uuidVsDiskDetails = new HashMap<String, List<String>>();
            Map<String, String> uuidVsPDKeys = new HashMap<String, String>();
            Map<String, String> uuidVsEntityName = new HashMap<String, String>();
            Map<String, String> uuidVsMOName = new HashMap<String, String>();
            while (rs.next()) {
                // The VM key concatenates UUID and instance UUID with no separator; if either is
                // null the string "null" becomes part of the key. For example, "abc" and "def"
                // give "abcdef".
                String vmKey = rs.getString(1) + rs.getString(2);
                String pdName = rs.getString(3);
                String agent = rs.getString(4);
                String oid = rs.getString(5);
                String deletedDisk = rs.getString(6);
                String vmEntityName = rs.getString(7);
                // The polled-data key joins name, agent and OID with tabs, so a caller can split
                // it back into exactly three fields as long as none of them contains a tab.
                String pdKey = pdName + "\t" + agent + "\t" + oid;
                List<String> disks = uuidVsDiskDetails.get(vmKey);
                if (disks == null) {
                    disks = new ArrayList<String>();
                    disks.add(pdName);
                    uuidVsDiskDetails.put(vmKey, disks);
                } else if (disks != null && !disks.contains(pdName)) {
                    disks.add(pdName);
                }
                // A deleted disk name from the left join is added only when it is non-empty and
                // not already listed, so disks whose graphs were deleted still appear in the VM's
                // list.
                if (deletedDisk != null && !deletedDisk.equals("") && !disks.contains(deletedDisk)) {
                    disks.add(deletedDisk);
                }
                // The key is the VM key followed by the disk name, with no separator. Only the
                // first row seen for a VM and disk pair sets its polled-data key, and later
                // duplicates are ignored.
                if (uuidVsPDKeys.get(vmKey + pdName) == null) {
                    uuidVsPDKeys.put(vmKey + pdName, pdKey);
                }
                // The first row per VM fixes its entity name, and the same applies to the agent
                // name below; both are assumed to be the same on every row for that VM.
                if (uuidVsEntityName.get(vmKey) == null) {
                    uuidVsEntityName.put(vmKey, vmEntityName);
                }
                if (uuidVsMOName.get(vmKey) == null) {
                    uuidVsMOName.put(vmKey, agent);
                }
            }
            // These puts run only if the query finished, so on an exception the caller gets an
            // empty map rather than one that is partly filled.
            toRet.put("diskDetails", uuidVsDiskDetails);
            toRet.put("vmToPDKeys", uuidVsPDKeys);
            toRet.put("uuidVsEntityName", uuidVsEntityName);
            toRet.put("uuidVsMOName", uuidVsMOName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return toRet;
    }

    public DataObject getCredentialDOForCredentialID(Long id) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("VICredential"));
        selQ.addSelectColumn(new Column("VICredential", "CRED_ID"));
        selQ.addSelectColumn(new Column("VICredentialMap", "*"));
        selQ.addSelectColumn(new Column("ManagedObject", "MOID"));
        selQ.addSelectColumn(new Column("ManagedObject", "NAME"));
        selQ.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
        Criteria criteria = new Criteria(new Column("VICredential", "CRED_ID"), id, 0);
        selQ.addJoin(new Join("VICredential", "VICredentialMap", new String[] {"CRED_ID"}, new String[] {"CREDENTIALID"}, 2));
        selQ.addJoin(new Join("VICredentialMap", "ManagedObject", new String[] {"MOID"}, new String[] {"MOID"}, 2));
        selQ.setCriteria(criteria);
        return DataAccess.get(selQ);
    }

    /**
     * True when the named managed object has a row in VwVCENTERPROPS. Database errors propagate to
     * the caller instead of returning false.
     */
    public boolean isParent(String moName) throws Exception {
        SelectQuery selQ = new SelectQueryImpl(new Table("ManagedObject"));
        selQ.addSelectColumn(new Column("ManagedObject", "MOID"));
        selQ.addSelectColumn(new Column("ManagedObject", "NAME"));
        selQ.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "VCENTER_ID"));
        selQ.addSelectColumn(new Column("VwVCENTERPROPS", "MOID"));
        Criteria selC = new Criteria(new Column("ManagedObject", "NAME"), moName, 0);
        selQ.setCriteria(selC);
        selQ.addJoin(new Join("ManagedObject", "VwVCENTERPROPS", new String[] {"MOID"}, new String[] {"MOID"}, 2));
        DataObject parentDO = DataAccess.get(selQ);
        return parentDO != null && !parentDO.isEmpty();
    }
}
