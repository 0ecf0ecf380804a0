package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class VMwareUtil{
    /**
     * Builds one map per host bus adapter of the named host, with target and LUN counts from the
     * grouped query and the path count from a separate query per adapter. Any error ends the loop
     * and returns the rows read so far.
     */
    public static List<Map> getHostStorageAdapterDetails(String moName){
        List<Map> storageList = new ArrayList<Map>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            String qry = "Select VwHostBusAdapters.VHOSTHBA_ID,HBA_DEVICE,HBA_MODEL,HBA_TYPE,HBA_DRIVER,HBA_STATUS,BUS_NUMBER, count(DISTINCT VwSCSITargetProps.SCSI_TARGETID) as TOTAL_TARGETS, count(DISTINCT VwLUNMultiPath.LUN_ID) as TOTAL_LUNS from VwHostBusAdapters LEFT JOIN VwSCSITargetProps ON VwHostBusAdapters.VHOSTHBA_ID=VwSCSITargetProps.VHOSTHBA_ID LEFT JOIN VwLUNMultiPath ON VwHostBusAdapters.VHOSTHBA_ID=VwLUNMultiPath.VHOSTHBA_ID INNER JOIN VwHOSTPROPS ON VwHostBusAdapters.VHOST_ID=VwHOSTPROPS.VHOST_ID INNER JOIN VwENTITYMOMAPPING ON  VwHOSTPROPS.VHOST_ID=VwENTITYMOMAPPING.ENTITY_ID INNER JOIN ManagedObject ON VwENTITYMOMAPPING.MOID=ManagedObject.MOID WHERE ManagedObject.NAME=?  group by VwHostBusAdapters.VHOSTHBA_ID,HBA_DEVICE,HBA_MODEL,HBA_TYPE,HBA_DRIVER,HBA_STATUS,BUS_NUMBER";
            ps = NmsUtil.relapi.getPreparedStatement(qry);
            ps.setString(1, moName);
            rs = NmsUtil.relapi.executeQuery(ps);
            while(rs.next()){
                Map storageMap = new HashMap();
                // Column 1 is VHOSTHBA_ID, the key the per-adapter path count is looked up by.
                long busID = Long.valueOf(rs.getLong(1));
                storageMap.put("HBA_DEVICE", rs.getString("HBA_DEVICE"));
                storageMap.put("HBA_MODEL", rs.getString("HBA_MODEL"));
                storageMap.put("HBA_TYPE",rs.getString("HBA_TYPE"));
                storageMap.put("HBA_DRIVER",rs.getString("HBA_DRIVER"));
                String status= rs.getString("HBA_STATUS");
                String statusStr = "";
                String statusNum = "";
                // Online maps to 5, Unbound or Offline to 3, Fault to 2 and UnKnown to 7. Any
                // other text leaves both status values as empty strings, and a null status throws
                // and stops the loop.
                if(status.equalsIgnoreCase("Online")){
                    statusStr = OpManagerObject.getStatusColor(5);
                    statusNum = "5";
                }else if(status.equalsIgnoreCase("Unbound")||status.equalsIgnoreCase("Offline")){
                    statusNum = "3";
                    statusStr = OpManagerObject.getStatusColor(3);
                }else if(status.equalsIgnoreCase("Fault")){
                    statusNum = "2";
                    statusStr = OpManagerObject.getStatusColor(2);
                }else if(status.equalsIgnoreCase("UnKnown")){
                    statusNum = "7";
                    statusStr = OpManagerObject.getStatusColor(7);
                }
                storageMap.put("HBA_STATUS", statusNum);
                storageMap.put("HBA_STATUS_STRING", statusStr);
                storageMap.put("BUS_NUMBER",rs.getInt("BUS_NUMBER"));
                storageMap.put("TOTAL_TARGETS", rs.getInt("TOTAL_TARGETS"));
                storageMap.put("TOTAL_PATHS", getTotalPath(busID));
                // DISTINCT LUN_ID counts each LUN once, while TOTAL_PATHS counts every multipath
                // row; with 2 paths to each of 3 LUNs that gives 3 LUNs and 6 paths.
                storageMap.put("TOTAL_LUNS", rs.getInt("TOTAL_LUNS"));
                storageList.add(storageMap);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return storageList;
    }

    /**
     * Counts all VwLUNMultiPath rows for one adapter; gives 0 when nothing matches or the query
     * fails.
     */
    private static int getTotalPath(long busID){
        int count = 0;
        ResultSet rs = null;
        try{
            String pathQry = "select count(*) from VwLUNMultiPath where VHOSTHBA_ID="+busID;
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(pathQry));
            if(rs.next()){
                count = rs.getInt(1);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return count;
    }

    /**
     * Takes the name from the first ManagedObject row; null when there is no row or the lookup
     * fails.
     */
    public static String getEntityMOName(Long entId){
        try {
            VMwareDBUtil db = VMwareDBUtil.getInstance();
            DataObject entDO = db.getVMwareMOEntityDO(entId);
            if(entDO == null || entDO.isEmpty()){
                return null;
            }
            Iterator rs = entDO.getRows("ManagedObject");
            if(!rs.hasNext()){
                return null;
            }
            Row r = (Row)rs.next();
            return (String)r.get("NAME");
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the first ENTITY_REFID mapped to the managed object of this name, or null when there
     * is none or on error.
     */
    public static String getEntityRefMorId(String entMOName){
        ResultSet rs = null;
        try{
            long entMoid = MODBUtil.getInstance().getMoID(entMOName);
            String entRefIdQry = "SELECT ENTITY_REFID FROM VwENTITYMOMAPPING WHERE MOID="+entMoid;
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(entRefIdQry));
            if(!rs.next()){
                return null;
            }
            return rs.getString(1);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }finally{
            if(rs != null)
                OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
    }

    /**
     * Same as the three-argument form with modifyReportServer false, so matching polls are
     * removed.
     */
    public static void clearMOMappings(Long entId, boolean updtMoid){
        VMwareUtil.clearMOMappings(entId,updtMoid,Boolean.FALSE);
    }

    /**
     * Removes or detaches the VIWebService polls whose parent is this entity's managed object,
     * then optionally marks the mapping as unlinked. If no name is found for the entity, nothing
     * is changed.
     */
    public static void clearMOMappings(Long entId, boolean updtMoid, boolean modifyReportServer){
        try{
            String moName = getEntityMOName(entId);
            if(moName == null){
                return;
            }
            PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
            Properties match = new Properties();
            match.setProperty("parentObj",moName);
            match.setProperty("protocol","VIWebService");
            Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData",match);
            if(pdKeys != null){
                for (PolledData pd : pdKeys) {
                    // A failure on one poll is printed and the loop goes on with the rest.
                    try{
                        // With modifyReportServer false the polls are deleted; otherwise they are
                        // kept but deactivated, with no owner and an empty reporting server.
                        if (!modifyReportServer) {
                            pollAPI.removePoll(pd.getKey());
                        } else {
                            pd.setOwnerName(null);
                            pd.setReportingServer("");
                            pd.setActive(false);
                            pollAPI.modifyPoll(pd, Boolean.TRUE);
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }

            if (updtMoid) {
                // -5 is written as the entity's MOID only when updtMoid is set; the
                // default-parameter update below runs either way.
                VMwareDBUtil.getInstance().updateEntityMoid(entId, -5L);
            }
            VirtualizationUtil.updateEntityMODefParams(moName);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resolves an entity's managed object name to the NAME of its vCenter through the first
     * mapping row's VCENTER_ID; null on any missing step.
     */
    public static String getVcenterMONameForEntity(String entMoName){
        try{
            DataObject entityDO = VMwareDBUtil.getInstance().getVirtualDeviceMODO(entMoName);
            if(entityDO == null || entityDO.isEmpty()){
                return null;
            }
            Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
            if(!entityIter.hasNext()){
                return null;
            }
            Row r = entityIter.next();
            Long vcId = (Long)r.get("VCENTER_ID");
            Properties vcProps = VMwareUtil.getvCenterDetails(vcId);
            if(vcProps == null){
                return null;
            }
            return vcProps.getProperty("NAME");
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static Properties getvCenterDetails(Long vCenterId){
        try{
            DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vCenterId);
            if(vcDO == null || vcDO.isEmpty()){
                return null;
            }
            Iterator<Row> iter = vcDO.getRows("VwVCENTERPROPS");
            if(!iter.hasNext()){
                return null;
            }
            Properties toRet = new Properties();
            Row vcRow = iter.next();
            // The ManagedObject and Node rows are assumed to be present; if either is missing the
            // dereference throws and the method returns null.
            Row moRow = vcDO.getRow("ManagedObject",vcRow);
            Row nodeRow = vcDO.getRow("Node",moRow);
            String dnsName = (String)nodeRow.get("DNSNAME");
            toRet.setProperty("DNSNAME",dnsName);
            toRet.setProperty("NAME",(String)moRow.get("NAME"));
            toRet.setProperty("DISPLAYNAME",(String)moRow.get("DISPLAYNAME"));

            String vcProdType = (String)vcRow.get("PRODUCT_TYPE");
            String vcApiType = (String)vcRow.get("VCENTER_APITYPE");
            // Only a "vpx" product reached through the "VirtualCenter" API counts as a vCenter;
            // every other pairing is flagged isESXi. A null PRODUCT_TYPE throws and the method
            // returns null.
            if (vcProdType.equals("vpx") && vcApiType.equals("VirtualCenter")) {
                // Stored with put as a Boolean, so getProperty("isESXi") gives null; callers must
                // use get.
                toRet.put("isESXi", false);
            } else {
                toRet.put("isESXi", true);
            }

            return toRet;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

public static List getEntityAssociatedDatastores(long entId, String entType) {
    if (entType == null) {
        return Collections.EMPTY_LIST;
    }
    DataObject dObj = null;
    List<Map> dataStoreList = new ArrayList<Map>();
    try {
        if (entType.equals("HostSystem")) {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
            sq.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"));
            sq.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_NAME"));
            sq.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_ID"));
            sq.addJoin(new Join("VwENTITYMOMAPPING", "VwHostDatastoreMap", new String[]{"ENTITY_ID"}, new String[]{"VDATASTORE_ID"}, 2));
            Criteria crit = new Criteria(new Column("VwHostDatastoreMap", "VHOST_ID"), Long.valueOf(entId), 0);
            sq.setCriteria(crit);
            dObj = DataAccess.get(sq);
        } else if (entType.equals("VirtualMachine")) {
            SelectQuery sq = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
            sq.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"));
            sq.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_NAME"));
            sq.addSelectColumn(new Column("VwENTITYMOMAPPING", "ENTITY_ID"));
            sq.addJoin(new Join("VwENTITYMOMAPPING", "VwVMDatastoreMap", new String[]{"ENTITY_ID"}, new String[]{"VDATASTORE_ID"}, 2));
            Criteria crit = new Criteria(new Column("VwVMDatastoreMap", "VM_ID"), Long.valueOf(entId), 0);
            sq.setCriteria(crit);
            // Only "HostSystem" and "VirtualMachine" assign dObj; any other non-null type leaves
            // it null, so the isEmpty check throws and the catch returns the still-empty list.
            dObj = DataAccess.get(sq);
        }
        if (!dObj.isEmpty()) {
            Iterator ite = dObj.getRows("VwENTITYMOMAPPING");
            while (ite.hasNext()) {
                Row vmRow = (Row) ite.next();
                Map<String, String> vmMap = new LinkedHashMap<String, String>();
                vmMap.put("ENTITY_REFID", (String) vmRow.get("ENTITY_REFID"));
                vmMap.put("ENTITY_NAME", (String) vmRow.get("ENTITY_NAME"));
                dataStoreList.add(vmMap);
            }
        }
    } catch (Exception ex) {
        ex.printStackTrace();

    }
    return dataStoreList;
}

    /**
     * Reads type, id and name from the first mapping row. ENTITY_ID is added with put as a Long,
     * so it must be read with get.
     */
    public static Properties getEntityDetails(Long moid){
        try{
            VMwareDBUtil db = VMwareDBUtil.getInstance();
            DataObject entityDO = db.getVirtualDeviceMODO(moid);
            if(entityDO == null || entityDO.isEmpty()){
                return null;
            }
            Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
            if(!entityIter.hasNext()){
                return null;
            }
            Row r = entityIter.next();
            Properties toRet = new Properties();
            toRet.setProperty("ENTITY_TYPE",(String)r.get("ENTITY_TYPE"));
            toRet.put("ENTITY_ID",(Long)r.get("ENTITY_ID"));
            toRet.setProperty("ENTITY_NAME",(String)r.get("ENTITY_NAME"));
            return toRet;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A DataObject without a vCenter row gives a null ManagedObject row here and so a null result;
     * a null DataObject throws and is logged.
     */
    public static String getvCenterMONameForEntity(Long eMoid){
        try{
            DataObject entityDO = VMwareDBUtil.getInstance().getEntityMOvCenterDO(eMoid);
            Row vcenterRow = entityDO.getRow("VwVCENTERPROPS");
            Row vcenterMORow = entityDO.getRow("ManagedObject",vcenterRow);
            if(vcenterMORow == null){
                return null;
            }
            return (String)vcenterMORow.get("NAME");
        }
        catch(Exception e){
            VirtualLogger.printErr(1, "API exception -> getvCenterMONameForEntity for Moid "+eMoid,e);
            return null;
        }
    }

    public static String getAllMonitoredVMwareServersQuery(){
        return VMwareUtil.getAllMonitoredVMwareServersQuery(null);
    }

    /**
     * A null type selects every entity from both mapping tables; a type filters both halves of the
     * UNION ALL with the same value.
     */
    public static String getAllMonitoredVMwareServersQuery(String vserverType){
        if(vserverType!=null){
            // quotes are doubled so the type stays inside the SQL string literal
            String safeType = vserverType.replace("'", "''");
            return "SELECT vie.MOID, DISPLAYNAME FROM VwENTITYMOMAPPING vie JOIN ManagedObject mObj ON vie." +
                    "MOID = mObj.MOID WHERE ENTITY_TYPE = '"+safeType+"' UNION ALL SELECT mObjj.MOID, DISPLAYNAME " +
                    "FROM VIEntityMOMap viee JOIN VIEntity ON VIEntity.ENTITY_ID = viee.ENTITY_ID JOIN ManagedObject " +
                    "mObjj on viee.MO_ID=mObjj.MOID WHERE VIEntity.ENTITY_TYPE='"+safeType+"'";
        }
        return "SELECT vie.MOID, DISPLAYNAME FROM VwENTITYMOMAPPING vie JOIN ManagedObject mObj ON vie.MOID = mObj.MOID UNION ALL SELECT mObjj.MOID, DISPLAYNAME FROM VIEntityMOMap viee JOIN VIEntity on VIEntity.ENTITY_ID=viee.ENTITY_ID JOIN ManagedObject mObjj ON viee.MO_ID = mObjj.MOID ";
    }

    public static String getTypeOfVMwareAgentBasedMonitoring(){
        try{
            String toRet = "none";
            DataObject vCenterDO = VMwareDBUtil.getInstance().getAllvCenterEntitiesDO();
            if(vCenterDO.isEmpty()){
                return toRet;
            }
            Iterator<Row> vcIter = vCenterDO.getRows("VwVCENTERPROPS");
            boolean isVC = Boolean.FALSE;
            boolean isHS = Boolean.FALSE;
            while(vcIter.hasNext()){
                Row r = vcIter.next();
                String apiType = (String)r.get("VCENTER_APITYPE");
                String prodType = (String)r.get("PRODUCT_TYPE");
                // Each flag is set once and never cleared, so the loop only collects whether any
                // row of each kind exists.
                if(!isVC && apiType.equals("VirtualCenter") && prodType.equals("vpx")){
                    isVC = Boolean.TRUE;
                }
                // Both conditions must fail for a host to count: a row with API type
                // "VirtualCenter" but another product type, or the reverse, sets neither flag, and
                // if all rows are like that the result stays "none".
                if(!isHS && (!apiType.equals("VirtualCenter") && !prodType.equals("vpx"))){
                    isHS = Boolean.TRUE;
                }
            }
            // Returns "Both", "vCenter", "HostSystem" or "none"; null is returned only when
            // reading the rows fails.
            if(isVC && isHS){
                toRet = "Both";
            }else if(isVC && !isHS){
                toRet = "vCenter";
            }else if(!isVC && isHS){
                toRet = "HostSystem";
            }
            return toRet;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public Map getVMwareLeftTabDetails(HttpServletRequest request) throws Exception {
        Map toReturn = new HashMap();
        boolean noVCenter = Boolean.TRUE;
        DataObject vCenterDO = VMwareDBUtil.getInstance().getAllvCenterEntitiesDO(request);
        ArrayList<Map> vcList = new ArrayList<Map>();
        ArrayList<Map> esxList = new ArrayList<Map>();
        ArrayList<Map> vmsList = new ArrayList<Map>();
        ArrayList<Map> entDtList = new ArrayList<Map>();
        List<String> vcMOList = new ArrayList<String>();
        if(vCenterDO != null && !vCenterDO.isEmpty()){
            int totalvcs = vCenterDO.size("VwVCENTERPROPS");
            Iterator<Row> vcIter = vCenterDO.getRows("ManagedObject");
            while(vcIter.hasNext()){
                Row r = vcIter.next();
                Row vRow = vCenterDO.getRow("VwVCENTERPROPS",r);
                String apitype = (String)vRow.get("VCENTER_APITYPE");
                // A null API type or "HostAgent" keeps the row out of the vCenter tab, yet it
                // still counts toward totalvcs, so a standalone host alone is enough to go on and
                // load entities.
                if(apitype != null && !apitype.equals("HostAgent")){
                    vcMOList.add((String)r.get("NAME"));
                    Map im = new HashMap();
                    im.put("Status", ((Integer) r.get("STATUS")).toString());
                    im.put("Count", "1");
                    im.put("Label", SeverityInfo.getInstance().getName((Integer) r.get("STATUS")));
                    vcList.add(im);
                }
            }
            if(totalvcs>0){
                noVCenter = Boolean.FALSE;
            }
        }
        // With no VwVCENTERPROPS rows, every category is returned as an empty array so callers
        // always find the same four keys.
        if(noVCenter){
            toReturn.put("vCenter", vcList.toArray());
            toReturn.put("ESX Servers", esxList.toArray());
            toReturn.put("Virtual Machines", vmsList.toArray());
            toReturn.put("Datastores", entDtList.toArray());
            return toReturn;
        }
        DataObject moEntities = VMwareDBUtil.getInstance().getAllVMwareMOEntitiesDO(request);
        if(moEntities != null && !moEntities.isEmpty()){
            Iterator<Row> moIter = moEntities.getRows("VwENTITYMOMAPPING");
            while(moIter.hasNext()){
                Row eRow = moIter.next();
                Row eMoRow = moEntities.getRow("ManagedObject", eRow);
                String eMOName = (String)eMoRow.get("NAME");
                Map im = new HashMap();
                im.put("Status", ((Integer) eMoRow.get("STATUS")).toString());
                im.put("Count", "1");
                im.put("Label", SeverityInfo.getInstance().getName((Integer) eMoRow.get("STATUS")));
                String entityType = (String)eRow.get("ENTITY_TYPE");
                if(entityType.equals("HostSystem")){
                    // A host that is also listed as a vCenter is removed from vcMOList here, but
                    // vcList was already filled above, so the vCenter counts keep that entry.
                    if(vcMOList.contains(eMOName)){
                        vcMOList.remove(eMOName);
                    }
                    esxList.add(im);
                }
                else if(entityType.equals("VirtualMachine")){
                    vmsList.add(im);
                }
            }
        }
        DataObject nonMOEntities = VMwareDBUtil.getInstance().getAllVMwareNonMOEntitiesDO(request);
        if(nonMOEntities != null && !nonMOEntities.isEmpty()){
            nonMOEntities.size("VwENTITYMOMAPPING");
            Iterator<Row> entIter = nonMOEntities.getRows("VwENTITYMOMAPPING");
            while(entIter.hasNext()){
                Row eR = entIter.next();
                Row dtRow = nonMOEntities.getRow("VwDATASTOREPROPS", eR);
                Row moRow = nonMOEntities.getRow("ManagedObject", eR);
                Map im = new HashMap();
                // IS_ACCESSIBLE is read before the moRow null check, so a datastore row without a
                // managed object still needs a VwDATASTOREPROPS row, or the unboxing throws and
                // aborts the whole method.
                boolean isAccessible = (Boolean) dtRow.get("IS_ACCESSIBLE");
                if(moRow == null){
                    continue;
                }
                im.put("Status", ""+moRow.get("STATUS"));
                im.put("Count", "1");
                im.put("isAccessible", isAccessible);
                entDtList.add(im);
            }
        }
        toReturn.put("vCenter", vcList.toArray());
        toReturn.put("ESX Servers", esxList.toArray());
        toReturn.put("Virtual Machines", vmsList.toArray());
        toReturn.put("Datastores", entDtList.toArray());
        return toReturn;
    }

    /**
     * TRUE whenever any vCenter props exist for this MOID; a lookup failure is treated as FALSE.
     */
    public static Boolean isESXAddedAsSelfMonitoring(Long moid){
        try{
            DataObject vcESXDO = VMwareDBUtil.getInstance().getVCenterPropsDO(moid);
            if(vcESXDO == null || vcESXDO.isEmpty()){
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }catch(Exception e){
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }

    /**
     * Host UUIDs in row order; an empty result or any error, which is silently ignored, gives the
     * shared immutable empty list.
     */
    public static List<String> getAllHostUuidLists() {
        try {
            DataObject hostDO = VMwareDBUtil.getInstance().getVmHostListDO();
            if (!hostDO.isEmpty()) {
                List<String> toRet = new ArrayList<String>();
                Iterator hostItr = hostDO.getRows("VwHOSTPROPS");
                while(hostItr.hasNext()) {
                    toRet.add((String)((Row)hostItr.next()).get("UUID"));
                }
                return toRet;
            }
        } catch (Exception e) {
        }

        return Collections.EMPTY_LIST;
    }
}
