/*
 * Keeps an in-memory copy of the VIThreshold table, nested by managed-object ID, threshold OID,
 * entity ID and instance ID down to one row map, and each method that writes that table changes
 * the copy first. loadVIThresholds fills the copy and the per-OID VIThresholdTemplate properties
 * in threshOidVsCommonProps, and checkAgainstThresholds reads both, so that load must come first.
 * During polling, checkAgainstThresholds pairs cached rows with ThresholdObjects from
 * ThresholdUtil.threshHash, tests each polled value against two levels, raises events through
 * OpManagerServerUtil.generateEvent and stores the new previous severity and failure count through
 * updateVIThreshold. Other methods remove rows and ThresholdObjects for hosts, VMs and datastores,
 * shape rows for display, push template thresholds onto a device, and reset or toggle stored rows.
 */
package com.calvodex.opmanager.vservers.poll;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.server.util.DevicePackageUtil;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.ThresholdObject;
import com.adventnet.nms.poll.ThresholdUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.vservers.events.VIEventUtil;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import com.calvodex.opmanager.vservers.templates.DefaultTemplateObject;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members, so the two maps below are one shared state for every caller in the
 * process.
 */
public class VIThresholdUtil {

    /**
     * Cache of VIThreshold rows: MOID maps to threshold OID, then to ENTITY, then to INSTANCE_ID
     * (-1 for a threshold with no instance), then to the row map of column name to value. Row maps
     * are held by reference, so a putAll on a cached row changes what every holder of that map
     * sees.
     */
    static HashMap<Long, Map> viThreshold = new HashMap<Long, Map>();
    /**
     * Threshold OID mapped to its VIThresholdTemplate row (DISPLAYNAME, UNIT, INSTANCEKEY,
     * CONSECUTIVETIMES) with THRESHOLDOID itself taken out; entries are only ever added or
     * overwritten, never cleared.
     */
    static HashMap<String, Map> threshOidVsCommonProps = new HashMap<String, Map>();
    
    
     /**
      * Rebuilds the whole cache from every VIThreshold row the query generator returns, then
      * reloads the template properties. Any exception is logged and swallowed, so a failure part
      * way leaves the cache holding only the rows read before it.
      */
     public static void loadVIThresholds(){
        try{
                // Cleared first so rows deleted from the table since the last load do not stay
                // cached.
                viThreshold.clear();
            final List<HashMap> viThreshList = VMMonitorQueryGenerator.getInstance().getAllVIThreshold();
            String key = "";
            // Rows lacking MOID or THRESHOLDOID, or with MOID -1, are logged by
            // addOrUpdateVIThresholdMap and left out.
            for(HashMap viThreshRow : viThreshList){
                addOrUpdateVIThresholdMap(viThreshRow);
            }

            // Template properties are loaded after the rows; createVIThresholdMap and
            // checkAgainstThresholds look them up by OID.
            createThreshOidVsCommonProps();
        }
        catch(Exception thExp){
            OpManagerLogger.printErr(1, "[vimonitor.exception] VMWare Threshold loading failed on Server Start UP : ", thExp);
        }
    }
     

    /**
     * Puts one row into the nested cache, creating any missing level, and returns true; returns
     * false with a log line when MOID is null or -1 or THRESHOLDOID is null. ENTITY is not
     * checked, so a null ENTITY becomes a null key at the entity level. Example: MOID 5,
     * THRESHOLDOID o1, ENTITY 12, no INSTANCE_ID gives viThreshold[5][o1][12][-1] = row.
     */
    private static boolean addOrUpdateVIThresholdMap(final Map viThreshRow) {
        Long moID = (Long)viThreshRow.get("MOID");
        String threshOID = (String)viThreshRow.get("THRESHOLDOID");
        if(moID!=null && moID!=-1  && threshOID!=null){

            Long entity = (Long)viThreshRow.get("ENTITY");
            Long instanceID = (Long)viThreshRow.get("INSTANCE_ID");
            // A missing instance is stored under -1, the same key that createVIThresholdMap and
            // the bulk methods use for lookups.
            if(instanceID==null){ 
                instanceID = new Long(-1);
            }

            Map<Long, Map> entityVsinstVsThresh = null;
            Map<String, Map>oidVsEntityVsInstVsThresh = null;
            Map<Long, Map>instanceVsThresh = null;

            if(viThreshold.containsKey(moID)){
                oidVsEntityVsInstVsThresh = viThreshold.get(moID);
                if(oidVsEntityVsInstVsThresh.containsKey(threshOID)){
                    entityVsinstVsThresh = oidVsEntityVsInstVsThresh.get(threshOID);
                    if(entityVsinstVsThresh.containsKey(entity)){
                        instanceVsThresh = entityVsinstVsThresh.get(entity);
                        if(instanceVsThresh.containsKey(instanceID)){
                            // An existing row is merged rather than replaced: keys in the new map
                            // overwrite, keys absent keep their old values. An update carrying
                            // only PREVIOUSSEVERITY therefore leaves THRESHOLDENABLED and the rest
                            // untouched, and the map object already in the cache stays the same.
                            Map oldThresh = instanceVsThresh.get(instanceID);//update threshold info....... 
                            oldThresh.putAll(viThreshRow);
                        }
                        else{
                            // A new instance stores the caller's map itself, not a copy, so any
                            // later change the caller makes to that map also changes the cached
                            // row.
                            instanceVsThresh.put(instanceID, viThreshRow);
                        }
                    }
                    else{
                        instanceVsThresh = new HashMap<Long, Map>();
                        instanceVsThresh.put(instanceID, viThreshRow);
                        entityVsinstVsThresh.put(entity, instanceVsThresh);
                    }
                }
                else{
                    entityVsinstVsThresh = new HashMap<Long, Map>();
                    instanceVsThresh = new HashMap<Long, Map>();
                    instanceVsThresh.put(instanceID, viThreshRow);
                    entityVsinstVsThresh.put(entity, instanceVsThresh);
                    oidVsEntityVsInstVsThresh.put(threshOID,entityVsinstVsThresh);
                }
            }
            else{
                instanceVsThresh = new HashMap<Long, Map>();
                entityVsinstVsThresh = new HashMap<Long, Map>();
                oidVsEntityVsInstVsThresh = new HashMap<String, Map>();
                instanceVsThresh.put(instanceID, viThreshRow);
                entityVsinstVsThresh.put(entity, instanceVsThresh);
                oidVsEntityVsInstVsThresh.put(threshOID,entityVsinstVsThresh);
                viThreshold.put(moID,oidVsEntityVsInstVsThresh);
            }
            return true;
        }else{
            OpManagerLogger.printLog(1,"[vimonitor.exception] Add or update VIThreshold : Exception Primary Key is Null : "+viThreshRow);
        }
        return false;
    }

    /**
     * Adds rows to both cache and table; the outer keys of viThresholdMap are ignored and only its
     * values are used. Each row accepted by addOrUpdateVIThresholdMap becomes a VIThreshold Row,
     * and all are inserted in one DataAccess.add call. The cache is changed before the insert, so
     * if DataAccess.add throws the new rows remain cached.
     */
    public static void addVIThreshold(HashMap<String, HashMap> viThresholdMap) throws DataAccessException{

        DataObject addDO = new WritableDataObject();
        for(HashMap viThreshRow : viThresholdMap.values()){
            if(addOrUpdateVIThresholdMap(viThreshRow)){
                Row row = new Row("VIThreshold");
                row.setAll(viThreshRow);
                // THRESHOLDENABLED, when present, must be an Integer; 0 becomes false and any
                // other number true before insert.
                Integer thresholdInt = (Integer)row.get("THRESHOLDENABLED");
                if(thresholdInt!=null){
                    row.set("THRESHOLDENABLED", (thresholdInt==0 ? false : true));
                }
                addDO.addRow(row);
            }
        }


        // No insert is attempted when every row was rejected.
        if(addDO.size("VIThreshold")>0){
            DataAccess.add(addDO);
            OpManagerLogger.printLog(4, "[vimonitor.info] addVIThreshold : "+addDO);
        }//no need to catch the exception since we are already catching DataAccessException in the calling method

        // Loads the template properties on first use so evaluation can find them even when
        // loadVIThresholds has not filled them.
        if(threshOidVsCommonProps.isEmpty()){
            createThreshOidVsCommonProps();
        }

    }

    
    /**
     * Merges each map into the cache, then turns it into one UPDATE on VIThreshold: the key
     * columns MOID, ENTITY, THRESHOLDOID and INSTANCE_ID are removed from the map to form the
     * criteria, and every entry left becomes a SET column. The caller's maps are therefore
     * changed. Returns false if any map lacked its keys, while the other maps are still updated;
     * an empty list runs nothing and returns true.
     */
    public static boolean updateVIThreshold(final List<Map> updateList) throws DataAccessException{

        List<UpdateQueryImpl> updateQueryList = new ArrayList<UpdateQueryImpl>();
        boolean result = true;
        String tableName = "VIThreshold";
        for (Map<String, Object> viThreshRow : updateList) {
            if(addOrUpdateVIThresholdMap(viThreshRow)){
                UpdateQueryImpl updateQry = new UpdateQueryImpl(tableName);

                // remove both reads the key and drops it, so the key columns are never written as
                // SET columns.
                Criteria criteria = new Criteria(new Column(tableName, "MOID"), (Long)viThreshRow.remove("MOID"), 0);
                Long entity = (Long)viThreshRow.remove("ENTITY");
                Long instanceID = (Long)viThreshRow.remove("INSTANCE_ID");
                // Without ENTITY the criteria match every entity of that MOID and OID.
                if(entity!=null){
                    criteria = criteria.and(new Criteria(new Column(tableName, "ENTITY"), entity, 0));
                }
                criteria = criteria.and(new Criteria(new Column(tableName, "THRESHOLDOID"), viThreshRow.remove("THRESHOLDOID"), 0));
                
                // Without INSTANCE_ID the table update covers every instance row, while the cache
                // merge above went only to instance -1.
                if(instanceID!=null){
                    criteria = criteria.and(new Criteria(new Column(tableName, "INSTANCE_ID"), instanceID, 0));
                }
                updateQry.setCriteria(criteria);
                
                for(String colName : viThreshRow.keySet()){
                    Object value = viThreshRow.get(colName);

                    // THRESHOLDENABLED is parsed from its string form: 1 becomes true, any other
                    // integer false. A value whose text is not an integer, such as true, makes
                    // Integer.valueOf throw NumberFormatException.
                    if(colName.equals("THRESHOLDENABLED")){
                        int enabled=Integer.valueOf(value.toString());
                        if(enabled==1) {
                            value = true;
                        }else {
                            value = false;
                        }
                    }
                    updateQry.setUpdateColumn(colName, value);
                }
                updateQueryList.add(updateQry);
            }
            else{
                result = false;
            }
        }
        // All queries go in one DataAccess.update call, and none is made when no map was accepted.
        if(updateQueryList.size()>0){
            DataAccess.update(updateQueryList);
        }
        return result;
        
    }

    
     /**
      * Deletes through PollAPI the ThresholdObjects named in the THRESHOLDLIST of PolledData rows
      * for this agent, narrowed by PARENTOBJ when given. The VIThreshold cache and table are not
      * touched. Any exception, including a null agentMO at toLowerCase, is logged and ends the
      * deletions that remain.
      */
     public static void removeThresholdObjects(String agentMO, String parentObj){
        try{
            
            // Lowercased before matching against the DNSNAME column.
            agentMO = agentMO.toLowerCase();
            ArrayList<String> tNames = getThresholdObjsFromPDs(agentMO, parentObj);
            OpManagerLogger.printLog(4, "[vimonitor.info] removeThresholdObjects : agent MO : " + agentMO + " : parentObj : " + parentObj + " : tNames : " +tNames);

            if (!tNames.isEmpty()){
                final PollAPI api = (PollAPI) NmsUtil.getAPI("PollAPI");
                for(String toName:tNames){
                    // Names that DevicePackageUtil reports as device-package thresholds are left
                    // in place.
                    if(!DevicePackageUtil.getInstance().isDevicePackageThreshold(toName)){
                        api.deleteThresholdObject(toName);
                    }
                }
            }
        }
        catch(Exception ex){
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while removing ThresholdObjects -> agentMO : " + agentMO + " : parentObj : " +parentObj,ex);
        }
    }

    
    
    
    /**
     * For HostSystem, adds to moIDList (the caller's list, changed in place) the MOIDs of VMs
     * whose VHOST_ID is in entityIDList, then drops cache entries and table rows for all of them
     * in one delete. For VirtualMachine, deletes every row of each MOID one at a time. Other types
     * do nothing, an empty or null moIDList does nothing even for hosts, and exceptions are
     * logged.
     */
    public static void removeVIThreshold(ArrayList<Long> moIDList, String entityType, ArrayList<String> entityIDList){
        
        PreparedStatement stmt = null;
        try{
            if(moIDList!=null && moIDList.size()!=0){
                if(entityType.equals("HostSystem")){
                    // One placeholder per host ID; the loop below binds them in the same order, so
                    // list position i fills parameter i+1.
                    String whereClause=VIEntityUtil.getINClassFromArrayListForPreparedStmt(entityIDList);
                    // Selects the managed-object IDs mapped to VMs that sit on the given hosts.
                    String selQuery="SELECT MOID FROM ManagedObject LEFT JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME WHERE MOID IN " +
                            "(SELECT MO_ID FROM VIEntityMOMap LEFT JOIN VMProperties ON VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID" +
                            " WHERE VHOST_ID IN (" + whereClause + "))";
                    stmt=ConnectionPool.getInstance().getPreparedStatement(selQuery);
                    if(entityIDList != null && entityIDList.size() != 0){
                        for(int i = 0; i < entityIDList.size(); i++){
                            // IDs are parsed with Long.parseLong; a non-numeric ID throws, is
                            // logged by the catch, and nothing is deleted.
                            stmt.setLong(i+1, Long.parseLong(entityIDList.get(i)));
                        }
                    }
                    List<HashMap> rowList=VMMonitorDBUtil.executeQuery(stmt);
                    // Each result row holds only MOID, so each row adds one ID to the list.
                    for(HashMap<String,Long> row : rowList){
                    	for(Long vmMOID : row.values()){
                    		moIDList.add(vmMOID);
                    	}
                    }
                    // The host MOIDs and their VM MOIDs go into a single OR-ed delete.
                    removeVIThreshold(moIDList);
                }
                else if(entityType.equals("VirtualMachine")){
                    // Each VM uses the two-argument form with a null entity, which removes all
                    // rows of that MOID.
                    for(int k=0; k<moIDList.size(); k++){
                        Long delMoid = moIDList.get(k);
                        removeVIThreshold(delMoid, null);
                    }
                }
            }
        }
        catch(Exception ee){
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while getting removing VIThreshold -> moIDList : " + moIDList + " : entityType : " +entityType,ee);
        }finally{
        	try{
        		if(stmt!=null){
        			stmt.close();
        		}
        	}catch(Exception e){
        		//handled
        	}
        }
    }
    
    /**
     * Collects the ThresholdObject names listed in PolledData.THRESHOLDLIST for rows with this
     * DNSNAME, and this PARENTOBJ when non-null. A null agtDNS returns an empty list; duplicates
     * across rows are kept; on an exception the names gathered so far are returned.
     */
    private static ArrayList<String> getThresholdObjsFromPDs(String agtDNS, String parentObj){
        ArrayList<String> thresholdNames = new ArrayList<String>();
     

        PreparedStatement stmt = null;
        ResultSet rs = null;
        if(agtDNS == null){
            return thresholdNames;
        }
        // LinkedHashMap keeps insertion order, so parameter numbers start at 1 and follow the
        // order the placeholders were appended.
        LinkedHashMap<Integer,String> queryParams = new LinkedHashMap<Integer,String>();
        int queryParamsKey=1;
        String whereCondition = " WHERE THRESHOLDLIST != '' AND DNSNAME = ?";
        queryParams.put(queryParamsKey, agtDNS);
        queryParamsKey++;
        if(parentObj!=null){
            whereCondition += " AND PARENTOBJ = ?";
            queryParams.put(queryParamsKey,parentObj);
            queryParamsKey++;
        }
        String query = "SELECT THRESHOLDLIST FROM PolledData "+whereCondition;
        try {
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            for(Map.Entry<Integer,String> entry : queryParams.entrySet()){
                stmt.setString(entry.getKey(), entry.getValue());
            }
            rs=stmt.executeQuery();
            while(rs.next()){
                Object value = rs.getObject(1);
                if(value!=null){
                    // Each comma-separated list is appended name by name, e.g. a,b adds a then b.
                    VIThresholdUtil.splitNInsert(value.toString(), thresholdNames, ",");
                }
            }
        }
        catch(Exception e){
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while getting threshold names -> agent : " + agtDNS + " : parentObj : " + parentObj,e);
            return thresholdNames;
        }finally{
            // Runs even on the early return in the catch, so both the result set and the statement
            // are closed.
            VMMonitorDBUtil.closeResultSetAndStatement(rs, stmt);
        }
        return thresholdNames;
    }
    
    
   
    
    
    
    
    /**
     * Returns at once for a null or non-positive moID or a blank agent name. Otherwise deletes the
     * ThresholdObjects from getThresholdNames, then removes VIThreshold rows by entityType: a
     * host's rows together with its VMs' rows, a VM's rows, or only the given datastore's rows
     * under moID. For any other entityType the ThresholdObjects are deleted but no rows are
     * removed. Exceptions are logged.
     */
    public static void removeVIThreshold(Long moID, String entityType, String agentMOName, String parentObj, Long entityID){
        
        PreparedStatement stmt = null;
        try{
            if(moID==null || moID < 1 || VIEntityUtil.isNullOrBlank(agentMOName)){
                return;
            }   
            
            ArrayList<String> tNames=getThresholdNames(agentMOName, entityType, parentObj, entityID);
            ArrayList<Long> moIDList = new ArrayList<Long>();
            OpManagerLogger.printLog(1, "[vimonitor.info] removeVIThreshold : entity : " + entityID + " : agentName : " + agentMOName + " : tNames : " +tNames+" Entity type is :: "+entityType+" moId is :: "+moID);
           
            // Device-package thresholds are skipped here in the same way as in
            // removeThresholdObjects.
            if (!tNames.isEmpty()){
                final PollAPI api = (PollAPI) NmsUtil.getAPI("PollAPI");
                for(String toName:tNames){
                    if(!DevicePackageUtil.getInstance().isDevicePackageThreshold(toName)){
                        api.deleteThresholdObject(toName);
                    }
                }
            }

            if(entityType.equals("HostSystem")){
                if(VIEntityUtil.isNullOrBlank(parentObj)){          //the VMs of the host are fetched only when no parent object is given
                    //To take care if multiple child VM is there in same host
                    String vmSelQuery = "SELECT MO_ID FROM VIEntityMOMap vie LEFT JOIN VMProperties vmp ON vie.ENTITY_ID=vmp.VM_ID WHERE VHOST_ID IN (SELECT ENTITY_ID FROM VIEntityMOMap JOIN VHostProps on VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID WHERE MO_ID = ?)";
                    stmt = ConnectionPool.getInstance().getPreparedStatement(vmSelQuery);
                    stmt.setLong(1,moID);
                    List<HashMap> rowList=VMMonitorDBUtil.executeQuery(stmt);
                    for(HashMap<String,Long> row : rowList){
                    	for(Long vmMOID : row.values()){
                    		moIDList.add(vmMOID);
                    	}
                    }
                }
                
                // The host's own moID is added after its VMs, so one OR-ed delete covers them all.
                moIDList.add(moID);
                removeVIThreshold(moIDList);
            }
            else if(entityType.equals("VirtualMachine")){
                removeVIThreshold(moID, null);
            }
            else if(entityType.equals("Datastore")){
                // Passing the datastore ID limits the delete to rows whose ENTITY is that
                // datastore.
                removeVIThreshold(moID, entityID);
            }
        }
        catch(Exception ex){
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while removing VI Thresholds -> entityID : " + entityID+" : agentName : "+agentMOName, ex);
        }finally{
        	try{
        		if(stmt!=null){
        			stmt.close();
        		}
        	}catch(Exception e){
        		//handled
        	}
        }
    }

    
    
    /**
     * Removes the VIThreshold rows of all the given moIDs.
     * @param moIDList
     * @throws DataAccessException 
     */
    private static void removeVIThreshold(ArrayList<Long> moIDList) throws DataAccessException{

        // Grows an OR of MOID conditions, e.g. [5, 9] gives MOID=5 OR MOID=9, which is deleted in
        // one call.
        Criteria criteria = null;
        String tableName = "VIThreshold";
        OpManagerLogger.printLog(4, "[vimonitor.info] removeVIThreshold : "+moIDList);
        for(Long moID: moIDList){ 
            
            // The cache entry is dropped first; null IDs get false here and are left out of the
            // criteria.
            if(deleteVIThresholdMap(moID, null)){
                if(criteria==null){
                    criteria = new Criteria(new Column(tableName, "MOID"), moID, 0);
                }
                else{
                    criteria = criteria.or(new Criteria(new Column(tableName, "MOID"), moID, 0));
                }  
            }
        }
        
        // An empty list, or one holding only nulls, leaves criteria null and runs no delete.
        if(criteria!=null){
            DataAccess.delete(criteria);
        }

    }

    /**
     * Removes VIThreshold rows containing the moID (and entityID in case of Datastore) respectively. No inner transaction involved
     * @param moID
     * @param entityID (Contains the datastore ID in case of datastore)
     * @throws DataAccessException 
     */
    private static void removeVIThreshold(Long moID, Long entityID) throws DataAccessException{
        String tableName = "VIThreshold";
        // Cache first, then table, matching the order used by the other write methods.
        if(deleteVIThresholdMap(moID, entityID)){
            Criteria criteria = new Criteria(new Column(tableName, "MOID"), moID, 0);
            // An entity of null or -1 deletes every row of the MOID; any other value adds the
            // ENTITY condition.
            if(entityID!=null && entityID!=-1){ 
                criteria = criteria.and(new Criteria(new Column(tableName, "ENTITY"), entityID, 0));
            }
            DataAccess.delete(criteria);
        }
    }

    /**
     * With an entity other than null or -1, removes that entity under every OID of the MOID;
     * otherwise drops the whole MOID. Returns true for any non-null moID, even when nothing was
     * cached, and false only for a null moID. The entity branch reads the MOID's map directly, so
     * it relies on that MOID being cached.
     */
    private static boolean deleteVIThresholdMap(Long moID, Long entityID){
        if(moID==null){
            return false;
        }
        Map deleteRow = null;
        if(entityID!=null && entityID!=-1){
            Map<String, Map>oidVsEntityVsInstVsThresh = viThreshold.get(moID);
            for(Map<Long, Map>entityVsinstVsThresh : oidVsEntityVsInstVsThresh.values()){
                deleteRow = entityVsinstVsThresh.remove(entityID);
            }
        }
        else{
            deleteRow = viThreshold.remove(moID);
        }
        OpManagerLogger.printLog(4, "[vimonitor.info] deleted VIThreshold Row"+deleteRow);
        return true;
    }

    /**
     * Walks the four cache levels and returns the live cached row, or null when any level is
     * missing. The entity string is parsed with Long.valueOf, so a non-numeric or null entity
     * throws NumberFormatException. Example: (5, "12", o1, -1) returns viThreshold[5][o1][12][-1].
     * Changing the returned map changes the cache.
     */
    private static Map getVIThresholdMap(Long moID, String entity, String threshOID, Long instanceID) {
        Map viThresh = null;
        
        Map<Long, Map> instanceVsThresh = null;
        
        Map<String, Map> oidVsEntityVsInstVsThresh = viThreshold.get(moID);
        
        if(oidVsEntityVsInstVsThresh!=null){
            Map<Long, Map> entityVsinstVsThresh = oidVsEntityVsInstVsThresh.get(threshOID);
            if(entityVsinstVsThresh!=null){
                instanceVsThresh = entityVsinstVsThresh.get(Long.valueOf(entity));
            }
            if(instanceVsThresh!=null){
                viThresh = instanceVsThresh.get( instanceID);
            }
        }
        return viThresh;
    }

    /**
     * Reads every VIThresholdTemplate row into threshOidVsCommonProps, keyed by THRESHOLDOID with
     * that column taken out of the row. Existing entries are overwritten but never removed, and
     * errors are only printed.
     */
    private static void createThreshOidVsCommonProps() {
        PreparedStatement stmt = null;
        try{
            String query= "SELECT THRESHOLDOID, DISPLAYNAME as \"DISPLAYNAME\", UNIT, INSTANCEKEY, CONSECUTIVETIMES FROM VIThresholdTemplate";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            List<HashMap> rowList = VMMonitorDBUtil.executeQuery(stmt);
            for(HashMap<String, String> rowDetails : rowList){
                // If two template rows share an OID, the one read last wins.
                threshOidVsCommonProps.put(rowDetails.remove("THRESHOLDOID"), rowDetails);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }finally{
        	try{
        		if(stmt!=null){
        			stmt.close();
        		}
        	}catch(Exception e){
        		//handled
        	}
        }
    }

    /**
     * Groups template rows by the string form of VAR_ID; each list keeps query order. On an
     * exception, such as a null VAR_ID, the groups built so far are returned.
     */
    public static Map getVIThresholdTemplate(){
        Map<String, List> viThresholdTemplate = new HashMap();
        PreparedStatement stmt = null;
        try {
            String query = VMMonitorQueryGenerator.getInstance().getVIThresholdTemplate();
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);    
            List<Map> rowList = VMMonitorDBUtil.executeQuery(stmt);
            for(Map rowDetails : rowList){

                String varID           = rowDetails.get("VAR_ID").toString();
                if(viThresholdTemplate.containsKey(varID)){
                    List<Map> groupedOnVarID = viThresholdTemplate.get(varID);
                    groupedOnVarID.add(rowDetails);
                } else {
                    List<Map> groupedOnVarID =  new ArrayList<Map>();
                    groupedOnVarID.add(rowDetails);
                    viThresholdTemplate.put(varID, groupedOnVarID);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(stmt!=null){
                    stmt.close();
                }
            }catch(Exception e){
                //handled
            }
        }
        return viThresholdTemplate;
    }
    
    /**
     * Builds one property map per key entityID_OID_-1 from the polled elements. For each name in
     * THRESHOLDNAMES known to ThresholdUtil.threshHash, the first ThresholdObject for a key fills
     * the level-1 fields plus cached-row and template values, and a second one for the same key
     * fills the level-2 fields. Names not in threshHash are skipped silently, disabled rows are
     * skipped, and a missing cached row is logged. Example: entity 12 with two ThresholdObjects
     * for OID o1 gives key 12_o1_-1 holding both levels.
     */
    private static HashMap createVIThresholdMap(List<Map> thresholdElements){
        HashMap<String, HashMap> viThresholdMap = new HashMap<String, HashMap>();
        for(Map thresholdElementMap : thresholdElements){
            Vector<String>threshNames = (Vector<String>)thresholdElementMap.get("THRESHOLDNAMES");
            String entityID           = (String)thresholdElementMap.get("ENTITY_ID");
            Long moID                 = (Long)thresholdElementMap.get("MO_ID");
            String moName                 = (String)thresholdElementMap.get("NAME");
            String moDisplayName                 = (String)thresholdElementMap.get("DISPLAYNAME");

            Long instanceID           = new Long(-1);
            String key = "";
            
            for(String name : threshNames){
                if(!ThresholdUtil.threshHash.containsKey(name)){
                    continue;
                }
                ThresholdObject to = (ThresholdObject)ThresholdUtil.threshHash.get(name);
               
                String threshOID = to.getOidValue();
                // Same format as the key checkAgainstThresholds builds for the instance-less row.
                key = entityID+"_"+threshOID+"_"+instanceID.toString();//this key is used for retrieving the data-set from data source
                
                Map viThreshMap = getVIThresholdMap(moID, entityID, threshOID, instanceID);
                if(viThreshMap!=null && !viThreshMap.isEmpty()){
                    // THRESHOLDENABLED may be stored as 0/1, t/true or a Boolean; 0 and 1 are
                    // kept, t and true become 1, and anything else, such as false, becomes 0.
                    String enabledValue = viThreshMap.get("THRESHOLDENABLED").toString();
                    int thresholdEnabled = new Integer((enabledValue.equals("0") || enabledValue.equals("1"))? enabledValue :
                        ((enabledValue.equals("t") || enabledValue.equals("true")) ? "1" : "0") );
                    if(thresholdEnabled == 0){
                        continue;
                    }
                    
                    int severity            = to.getSeverity();
                    String kind             = to.getKind();
                    String type             = to.getThresholdType();

                    HashMap threshProps;
                    // A second ThresholdObject for the same key supplies the level-2 values.
                    // checkAgainstThresholds reads both levels, so a key that received only one
                    // ThresholdObject has no level-2 entries.
                    if(viThresholdMap.containsKey(key)){ 
                        threshProps = viThresholdMap.get(key);

                        threshProps.put("SEVERITY2", severity);
                        threshProps.put("THRESHOLDTYPE2", type);

                        // Only kind long carries numeric threshold and rearm values; the other
                        // kinds store the disallowed and allowed value sets instead, and
                        // checkAgainstThresholds evaluates kind long only.
                        if(kind.equals("long")){
                            threshProps.put("THRESHOLDVALUE2", to.getThresholdValue());
                            threshProps.put("REARMVALUE2", to.getRearmValue());
                        }else{
                            threshProps.put("THRESHOLDVALUE2", to.getDisAllowedValues());//String Type
                            threshProps.put("REARMVALUE2", to.getAllowedValues());//String Type
                        }
                        threshProps.put("FAILURECOUNT", viThreshMap.get("FAILURECOUNT"));
                    }
                    else{
                        threshProps = new HashMap();

                        threshProps.put("MOID", moID.longValue());
                        
                        threshProps.put("KIND", to.getKind());
                        threshProps.put("CATEGORY", to.getCategory());        
                        threshProps.put("MESSAGE", to.getMessage());

                        threshProps.put("OID", threshOID);
                        threshProps.put("OIDTYPE", to.getOidType());
                        // The instance is always -1 here; per-instance rows are looked up during
                        // evaluation.
                        threshProps.put("INSTANCEID", new Long(-1));

                        threshProps.put("THRESHOLDTYPE1", type);
                        threshProps.put("SEVERITY1", severity);
                        if(kind.equals("long")){
                            threshProps.put("THRESHOLDVALUE1", to.getThresholdValue());
                            threshProps.put("REARMVALUE1", to.getRearmValue());
                        }else{
                            threshProps.put("THRESHOLDVALUE1", to.getDisAllowedValues());//String Type
                            threshProps.put("REARMVALUE1", to.getAllowedValues());//String Type
                        }
                        
                        threshProps.put("ENTITYTYPE", viThreshMap.get("TYPE"));
                        threshProps.put("PREVIOUSSEVERITY", viThreshMap.get("PREVIOUSSEVERITY"));
                        threshProps.put("FAILURECOUNT", viThreshMap.get("FAILURECOUNT"));
                        threshProps.put("MO_NAME", moName);
                        threshProps.put("MO_DISPLAYNAME", moDisplayName);
                        
                        // Template properties supply DISPLAYNAME, UNIT, INSTANCEKEY and
                        // CONSECUTIVETIMES; an entry must exist for the OID.
                        Map commonProps = threshOidVsCommonProps.get(threshOID);
                        threshProps.putAll(commonProps);
                    }
                    viThresholdMap.put(key, threshProps);
                }
                else{
                    OpManagerLogger.printErr(1,"[vimonitor.exception] viThreshMap is NULL -> KEY : "+key+" : MOID : "+moID, null);
                }
            }
        }
        return viThresholdMap;
    }

    /**
     * Evaluates polled values against the cached thresholds. For each template object with a data
     * source, each entity ID and each OID in that data source, the matching entry from
     * createVIThresholdMap is checked per value, or per instance when the OID has an INSTANCEKEY.
     * A change of severity raises an event, after enough repeats when starting from clear, and
     * then writes the new previous severity and failure count back. Only kind long is evaluated.
     */
    public static void checkAgainstThresholds(List thresholdElements, List<DefaultTemplateObject> templateObjList){

        // Built once per call; entries are removed as they are evaluated, so a key is evaluated at
        // most once per call even if several template objects carry the same entity and OID.
        HashMap<String, HashMap> viThreshMap = createVIThresholdMap(thresholdElements);
        if(viThreshMap.size()==0){
            OpManagerLogger.printErr(1,"[vimonitor.exception] VIThreshold : ThresholdObjects missing for following elements : "+thresholdElements, null);
            return;
        }
        int clearSeverity = SeverityInfo.getInstance().getClear();
       
      //now begin the evaluation 
        for(DefaultTemplateObject dto : templateObjList){
              // Maps an OID, instance key or internal key to a list of values, where list position
              // is the instance position.
              HashMap<String, ArrayList> dataSource = (HashMap<String, ArrayList>)dto.getDataSource();
              if(dataSource==null){
                continue;//if datasource is null, do not evaluate any thresholds for this type of element list 
              }
              String key = null;
              // Reloads the template properties for each template object with a data source, so a
              // changed CONSECUTIVETIMES takes effect within this call; each reload is a database
              // query.
              createThreshOidVsCommonProps();
              String entityType = dto.getEntityType();
              String entityName = dto.getName();
              List<Long> entityIdList=dto.getEntityIDList();
              for(Long entity:entityIdList){
                  long entityID = entity;
                  for(String viThreshOid : dataSource.keySet()){
                      boolean isAsc;
                      int currentSeverity = -1;
                      long thresholdValue = -1;
                      Long instanceID = new Long(-1); 
                      entityName = dto.getName();
                      // E.g. entity 12 and OID o1 give 12_o1_-1, the key format used by
                      // createVIThresholdMap.
                      key = entityID+"_"+viThreshOid+"_"+instanceID;
                      List<Number> valList = dataSource.get(viThreshOid);
                      if(viThreshMap.containsKey(key) && valList!=null && !valList.isEmpty()){
                          HashMap threshProps = viThreshMap.remove(key);
                          Long moID = (Long)threshProps.get("MOID");
                          String kind = (String)threshProps.get("KIND");
                          
                          // The stored severity from the cached instance -1 row; in the
                          // per-instance case it is replaced for each instance below.
                          int previousSeverity = (Integer)threshProps.get("PREVIOUSSEVERITY");
                          String thresholdType1 = (String)threshProps.get("THRESHOLDTYPE1");
                          int threshSeverity1 = (Integer)threshProps.get("SEVERITY1");
                          
                          String thresholdType2 = (String)threshProps.get("THRESHOLDTYPE2");
                          int threshSeverity2 = (Integer)threshProps.get("SEVERITY2");
                          
                          String instanceKey = (String)threshProps.get("INSTANCEKEY");
                          int failureCount = 0;
                          ArrayList instanceNameList = null;
                          boolean isInstance = false;

                          // Read from the freshly reloaded template map; the value must be an
                          // Integer.
                          int consecutiveTimes = (Integer)threshOidVsCommonProps.get((String)threshProps.get("OID")).get("CONSECUTIVETIMES");

                          // INSTANCEKEY names another data-source entry whose list gives the
                          // instance ID for each position of valList.
                          if(instanceKey!=null){
                              instanceNameList = dataSource.get(instanceKey);
                              isInstance = true;
                          }
                          
                          if("long".equals(kind)){
                              long thresholdValue1 = (Long)threshProps.get("THRESHOLDVALUE1");
                              long rearmValue1 = (Long)threshProps.get("REARMVALUE1");
                              long thresholdValue2 = (Long)threshProps.get("THRESHOLDVALUE2");
                              long rearmValue2 = (Long)threshProps.get("REARMVALUE2");
                              if(threshProps.get("FAILURECOUNT")!=null) {
                                  failureCount = (Integer)threshProps.get("FAILURECOUNT");
                              }
                              isAsc = true;
                              // When SeverityInfo compares SEVERITY1 below SEVERITY2, level 2 is
                              // tested first; otherwise level 1 is tested first.
                              if(SeverityInfo.getInstance().compare(threshSeverity1,threshSeverity2) < 0){
                                  isAsc = false;
                              }
                              
                              int size = valList.size();
                              for(int instanceNum = 0; instanceNum < size; instanceNum++){
                                  Number val = valList.get(instanceNum);
                                  // Null positions are skipped, so other instances are still
                                  // evaluated.
                                  if(val==null){
                                      continue;
                                  }
                                  double value = val.doubleValue();
                                 
                                  
                                  if( isInstance==true){
                                      // A length mismatch is logged and stops the rest of this
                                      // OID's instances.
                                      if(instanceNameList.size()!=size){
                                          OpManagerLogger.printErr(1, "[vimonitor.exception] VIThreshold : Instance Name & Value size mismatch for "+entityName+" : Instance Key : " + instanceKey +" : instanceNameList : " + instanceNameList + "valList : "+valList, null);
                                          break;
                                      }
                                      String instanceName = instanceNameList.get(instanceNum)+"";
                                      // Instance names must parse as Long, e.g. 3; a non-numeric
                                      // name throws NumberFormatException, which this method does
                                      // not catch.
                                      instanceID = Long.valueOf(instanceName);
                                      Map viInsThresholdRow = getVIThresholdMap(moID,String.valueOf(entityID),viThreshOid, instanceID);
                                      if(viInsThresholdRow == null || viInsThresholdRow.size() == 0){
                                          // The first time an instance is seen, a shallow copy of
                                          // the -1 row gets this INSTANCE_ID and is inserted into
                                          // cache and table through addVIThreshold, and its
                                          // previous severity counts as clear. failureCount keeps
                                          // the value it already had in this loop.
                                          viInsThresholdRow = (HashMap)((HashMap)getVIThresholdMap( moID,String.valueOf(entityID),viThreshOid,new Long(-1))).clone();
                                          key = entityID+"_"+viThreshOid+"_"+instanceID;
                                          viInsThresholdRow.put("INSTANCE_ID", instanceID);
                                          HashMap viThreshold = new HashMap();
                                          viThreshold.put(key, viInsThresholdRow);
                                          try {
                                              addVIThreshold(viThreshold);
                                          } catch (DataAccessException dae) {
                                              OpManagerLogger.printErr(1, "[vimonitor.exception] Not able to add new viThreshold row : " + viThreshold, dae);
                                              // A failed insert is logged and stops the remaining
                                              // instances of this OID.
                                              break;
                                          }
                                          previousSeverity = OpManagerUtil.getInstance().getClearSeverity();
                                      } else{
                                          // An instance already cached brings its own previous
                                          // severity and failure count.
                                          previousSeverity = (Integer)viInsThresholdRow.get("PREVIOUSSEVERITY");
                                          failureCount = (Integer) viInsThresholdRow.get("FAILURECOUNT");
                                      }
                                  }
                                  currentSeverity = -1;
                                  thresholdValue = -1;
                                  // The first level tested decides unless it returns clear, in
                                  // which case the other level is tested and its value is
                                  // reported. Example with isAsc true, level 1 max 90 and level 2
                                  // max 70, previous clear: value 95 yields SEVERITY1 with 90;
                                  // value 80 clears level 1 and yields SEVERITY2 with 70.
                                  if(isAsc){
                                      currentSeverity = checkRearmOrThreshold(value, thresholdType1, thresholdValue1,rearmValue1,threshSeverity1, previousSeverity);
                                      if(currentSeverity == clearSeverity){
                                          currentSeverity = checkRearmOrThreshold(value, thresholdType2, thresholdValue2,rearmValue2,threshSeverity2, previousSeverity);
                                          thresholdValue = thresholdValue2;
                                      }
                                      else{
                                          thresholdValue = thresholdValue1;
                                      }
                                  }else{
                                      currentSeverity = checkRearmOrThreshold(value, thresholdType2, thresholdValue2,rearmValue2,threshSeverity2, previousSeverity);
                                      if(currentSeverity == clearSeverity){
                                          currentSeverity = checkRearmOrThreshold(value, thresholdType1, thresholdValue1,rearmValue1,threshSeverity1, previousSeverity);
                                          thresholdValue = thresholdValue1;
                                      }
                                      else{
                                          thresholdValue = thresholdValue2;
                                      }
                                  }
                                  // Alarm Handling
                                  if(previousSeverity != currentSeverity){
                                      String moName = (String)threshProps.get("MO_NAME");
                                      String displayName = (String)threshProps.get("MO_DISPLAYNAME");
                                      // E.g. moID 5, OID o1, entity 12, instance -1 gives
                                      // 1_5_o1_12_-1; actionForClearOrDeleteAlarm splits this on
                                      // underscores and reads fields 1 to 4.
                                      String alarmEntity = "1_"+moID+"_"+viThreshOid+"_"+entityID+"_"+instanceID;
                                      String category = "VirtualDevice";//To identify threshold alarm in 'Generate Event' function. 
                                      String alarmCode = (String)threshProps.get("OIDTYPE");
                                      String eventType = (String)threshProps.get("ENTITYTYPE");
                                      String unit = (String)threshProps.get("UNIT");
                                      // LinkedHashMap keeps the placeholder substitution order.
                                      LinkedHashMap<Pattern,String> keyVsValueMap = new LinkedHashMap<Pattern, String>();
                                      keyVsValueMap.put(VIEventUtil.keyVsPatternList.get("MONITOR"), NmsUtil.GetString((String)threshProps.get("DISPLAYNAME")));
                                      keyVsValueMap.put(VIEventUtil.keyVsPatternList.get("CURRENTVALUE"), val+"");    
                                      keyVsValueMap.put(VIEventUtil.keyVsPatternList.get("UNITS"), unit);
                                      keyVsValueMap.put(VIEventUtil.keyVsPatternList.get("ENTITY"), entityName);
                                      keyVsValueMap.put(VIEventUtil.keyVsPatternList.get("THRESHOLDVALUE"), thresholdValue+"");
                                      
                                      // The instance placeholder is filled only when an instance
                                      // list exists.
                                      if(instanceNameList!=null && instanceNameList.size()>0){
                                          keyVsValueMap.put(VIEventUtil.keyVsPatternList.get("INSTANCE"), instanceNameList.get(instanceNum).toString());
                                      }
                                      String message = NmsUtil.GetString((String)threshProps.get("MESSAGE"));
                                      // Every internal key found in the message is filled from the
                                      // data source at the same position, or from the database
                                      // when the data source lacks it.
                                      List<String> messageKeyList = getInternalKeysFromMessage(message);
                                      for(String internalKey : messageKeyList){
                                          List internalKeyValueList = dataSource.get(internalKey);
                                          String internalKeyValue = "";
                                        if(internalKeyValueList != null){
                                            Object objVal = internalKeyValueList.get(instanceNum);
                                            if(objVal != null){
                                               internalKeyValue = internalKeyValueList.get(instanceNum).toString();
                                            }
                                        }else{
                                            internalKeyValue = getInternalKeyValueFromDB(internalKey, String.valueOf(instanceID));
                                        }
                                        Pattern internalKeyPattern = VIEventUtil.keyVsPatternList.get(internalKey);
                                          if(internalKeyPattern == null){
                                              // A key with no registered pattern gets one for the
                                              // literal placeholder ${oid:key}, cached in the
                                              // shared VIEventUtil.keyVsPatternList for later
                                              // calls.
                                              internalKeyPattern = Pattern.compile("\\$\\{oid:"+internalKey+"\\}");
                                              VIEventUtil.keyVsPatternList.put(internalKey, internalKeyPattern);
                                          }
                                          keyVsValueMap.put(internalKeyPattern, internalKeyValue);
                                      }
                                      message = VIEventUtil.substituteKeyWithValue(keyVsValueMap, message, true);
                                      // From clear, each non-clear result raises failureCount, and
                                      // the event fires only once it reaches CONSECUTIVETIMES,
                                      // which then resets the count and stores the new severity.
                                      // Example with 3: the first two results leave the stored
                                      // severity clear with counts 1 and 2, and the third fires.
                                      // From any other severity the event fires on the first
                                      // change, including the return to clear.
                                      if(previousSeverity==SeverityInfo.getInstance().getClear()){
                                          failureCount++;
                                          if(failureCount >= consecutiveTimes) {//generate alarm only in consecutive occurrence of this Threshold
                                              failureCount = 0;
                                              previousSeverity = currentSeverity;
                                              OpManagerServerUtil.generateEvent(moName, currentSeverity, alarmEntity, category, message, alarmCode, displayName, eventType);
                                          }
                                      }else{
                                          previousSeverity = currentSeverity;
                                          OpManagerServerUtil.generateEvent(moName, currentSeverity, alarmEntity, category, message, alarmCode, displayName, eventType);
                                      }
                                      // Written back on every severity change, even when no event
                                      // fired, so the count survives to the next poll; each change
                                      // is a separate update of cache and table.
                                      HashMap updateViThresh = new HashMap();
                                      updateViThresh.put("THRESHOLDOID", viThreshOid);
                                      updateViThresh.put("ENTITY", entityID);
                                      updateViThresh.put("INSTANCE_ID", instanceID);
                                      updateViThresh.put("MOID", moID);
                                      updateViThresh.put("PREVIOUSSEVERITY", previousSeverity);
                                      updateViThresh.put("FAILURECOUNT", failureCount);
                                      List updateList = new ArrayList();
                                      updateList.add(updateViThresh);
                                      try{
                                          updateVIThreshold(updateList);
                                      }catch(DataAccessException dae){
                                          OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured on updating viThreshold : "+updateList,dae);
                                      }
                                  }
                              } // end for each instance                              
                            }// end if long
                      }
                  }
              }
        }

    }

    /**
     * Resolves one internal key from the database; only vdatastoreName is handled, looked up by
     * host disk ID, and any other key returns an empty string. With several matching rows the last
     * DATASTORE_NAME read wins. The instance value must parse as Long; errors are printed and an
     * empty or partial result returned.
     */
    private static String getInternalKeyValueFromDB(String internalKey, String instanceKeyValue){
        String intKeyValue = "";
        String qry = null;
        PreparedStatement stmt = null;
    	  try{
                  if(internalKey.equals("vdatastoreName")){
                      qry = "select DATASTORE_NAME from VHostLunMapping join VDatastoreExtents on VHostLunMapping.LUN_ID = VDatastoreExtents.LUN_ID join VDatastoreProps on VDatastoreProps.VDATASTORE_ID = VDatastoreExtents.VDATASTORE_ID "
                      		+ "where VHostLunMapping.VHOSTDISK_ID = ?";
                  }
                  
                  if(qry == null){
                      return intKeyValue;
                  }
                  stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
                  stmt.setLong(1, Long.parseLong(instanceKeyValue));
                  List<Map> rowList = VMMonitorDBUtil.executeQuery(stmt);				
                  Iterator<Map> itr = rowList.iterator();
                  Map row;
                  while(itr.hasNext()){
                        row = itr.next();
                        if(row.containsKey("DATASTORE_NAME")){
                      	  intKeyValue = (row.get("DATASTORE_NAME") + "");
                        }
                  }
          	}catch(Exception e){
          		e.printStackTrace();
          	}finally{
          		try {
                 	if(stmt!=null){
                 		stmt.close();
                 	}
          		}catch(Exception e){
          			//HANDLED
          		}
          	}
          
          return intKeyValue;
    }
    
    /**
     * Returns capture group 1 of every match of the shared INTERNAL_KEY pattern, in message order
     * with duplicates kept; the pattern must already be registered in
     * VIEventUtil.keyVsPatternList.
     */
    private static List getInternalKeysFromMessage(String message){
        List keyList = new ArrayList();
        Pattern keyRegex = VIEventUtil.keyVsPatternList.get("INTERNAL_KEY");
        Matcher match = keyRegex.matcher(message);
        while(match.find()){
            keyList.add(match.group(1));
        }
        return keyList;
    }

    /**
     * Decides one level's severity. If previousSeverity equals this level's severity, the level is
     * active and returns clear once the rearm condition holds, otherwise previousSeverity. If not,
     * it returns threshSeverity when the threshold condition holds, otherwise clear. Example, max
     * with threshold 90 and rearm 80: active, 85 keeps it and 75 clears; inactive, 95 raises and
     * 85 gives clear. An unknown type keeps an active level and clears an inactive one.
     */
    private static int checkRearmOrThreshold(double val,String thresholdType,long thresholdValue,long rearmValue,int threshSeverity, int previousSeverity)
    {
        int severityToReturn = previousSeverity;
        int clearSeverity = SeverityInfo.getInstance().getClear();
        if (previousSeverity==threshSeverity)
        {
            if (thresholdType.equalsIgnoreCase("max")&&val<=rearmValue)
            {
                severityToReturn = clearSeverity;
            }
            else if (thresholdType.equalsIgnoreCase("min")&&val>=rearmValue)
            {
                severityToReturn = clearSeverity;
            }
            else if (thresholdType.equalsIgnoreCase("equal")&&val==rearmValue)
            {
                severityToReturn = clearSeverity;
            } 
            else if (thresholdType.equalsIgnoreCase("notEqual")&&val==thresholdValue)
            {
                severityToReturn = clearSeverity;
            }
        }
        else
        {
            if (thresholdType.equalsIgnoreCase("max")&&val>thresholdValue)
            {
                severityToReturn = threshSeverity;
            }
            else if (thresholdType.equalsIgnoreCase("min")&&val<thresholdValue)
            {
                severityToReturn = threshSeverity;
            }
            else if (thresholdType.equalsIgnoreCase("equal")&&val==thresholdValue)
            {
                severityToReturn = threshSeverity;
            }
            else if (thresholdType.equalsIgnoreCase("notEqual")&&val!=thresholdValue)
            {
                severityToReturn = threshSeverity;
            }
            else
            {
                severityToReturn = clearSeverity;
            }
        }
        return severityToReturn;
    }

    /**
     * Lists a managed object's threshold rows for display, adding a host's datastore rows when
     * entityType is HostSystem. Rows sharing OID and ENTITY merge into one Properties whose
     * ATTENTION and CRITICAL fields come from the row with each severity, and each merged entry
     * gets a 1-based INDEX in first-seen order. A failed query is printed, and the rows already
     * read are still shaped.
     */
    public static List getThresholdObjects(Long moID, String entityType) {
        
        PreparedStatement stmt = null, stmt1=null;
        List<Properties> thresholdMonList=new ArrayList<Properties>();
        try{
            String selectVIThresholds=VMMonitorQueryGenerator.getInstance().getThresholdObjects(moID.toString(), entityType);
            stmt = ConnectionPool.getInstance().getPreparedStatement(selectVIThresholds);
            thresholdMonList=IPSLADBUtil.executeQueryAsPreparedStmt(stmt);
            if("HostSystem".equals(entityType)){
                //the datastore thresholds of the host are listed as well
                selectVIThresholds=VMMonitorQueryGenerator.getInstance().getDatastoreThresholdObjects(moID.toString());
                stmt1 = ConnectionPool.getInstance().getPreparedStatement(selectVIThresholds);
                List<Properties> datastoreThresholdMonList=IPSLADBUtil.executeQueryAsPreparedStmt(stmt1);
                thresholdMonList.addAll(datastoreThresholdMonList);
                
                
                // Sorts by THRESHOLDENABLED descending, so 1 comes before 0; Collections.sort is
                // stable, so equal rows keep query order.
                Collections.sort(thresholdMonList,new Comparator(){
                    public int compare(Object o1, Object o2){
                        Properties p1=(Properties)o1;
                        Properties p2 = (Properties)o2;
                        Integer enable1  = (Integer)p1.get("THRESHOLDENABLED");
                        Integer enable2  = (Integer)p2.get("THRESHOLDENABLED");
                        return enable2.compareTo(enable1);
                    }
                });
            }
    }
        catch(Exception e){
            e.printStackTrace();
        }finally{
        	try{
        		if(stmt!=null){
        			stmt.close();
        		}
        		if(stmt1!=null){
        			stmt1.close();
        		}
        	}catch(Exception e){
        		//handled
        	}
        }

        LinkedHashMap<String, Properties> refineMap = new LinkedHashMap<String, Properties>();
        int index=1;
        for(Properties threshMonitors : thresholdMonList){
            String threshOID = threshMonitors.getProperty("THRESHOLDOID");
            String type = threshMonitors.getProperty("TYPE");
            Long entity = (Long)threshMonitors.get("ENTITY");
            String dataStoreName = threshMonitors.getProperty("DATASTORE_NAME");
            // THRESHOLDVALUE is taken out of the row and must be a Double.
            Double threshValue = (Double) threshMonitors.remove("THRESHOLDVALUE");
            Integer severity= (Integer)threshMonitors.get("SEVERITY");
            String unit = threshMonitors.getProperty("UNIT");
            String thresholdValue="";
            // No unit means an empty unit and the raw value text.
            if(unit == null){
                unit="";
                thresholdValue = threshValue.toString();
            }else if(unit.equals("KBps")){
                int numberAfterDecimal = 2;
                int digits = threshValue.toString().length();
                while(digits<6 && digits>0) {
                    digits=digits+1;
                    numberAfterDecimal = numberAfterDecimal+1;
                }
                Double thresholdDouble = threshValue.doubleValue();
                String previousUnit = unit;
                unit = "GBps";
                thresholdValue = VIEntityUtil.convertToUnit(thresholdDouble, previousUnit, unit, numberAfterDecimal);
            }else{
                thresholdValue = threshValue.toString();
            }
            // max shows as >, min as <, notEqual as <>, and anything else, equal included, as an
            // empty string.
            String operator = threshMonitors.getProperty("THRESHOLDTYPE");
            if(operator.equalsIgnoreCase("max")){
                operator=">";
            }else if(operator.equalsIgnoreCase("min")){
                operator="<";
            }else if(operator.equalsIgnoreCase("notEqual")){
                operator="<>";
            }else{
                operator="";
            }
            String key = threshOID+"_"+entity.toString();
            if(refineMap.containsKey(key)){
                Properties props = refineMap.get(key);
                // Merged PREVIOUSSEVERITY: a disabled first row forces the unknown severity,
                // otherwise the later row's severity is taken when SeverityInfo.compare returns
                // exactly -1.
                Integer existing = (Integer)props.get("PREVIOUSSEVERITY");
                Integer next     = (Integer)threshMonitors.get("PREVIOUSSEVERITY");
                if(((Integer)props.get("THRESHOLDENABLED")).intValue() == 0){
                    props.put("PREVIOUSSEVERITY", SeverityInfo.getInstance().getUnknown());
                }else if(SeverityInfo.getInstance().compare(existing, next) == -1){
                    props.put("PREVIOUSSEVERITY", next);
                }
                // The attention severity fills the ATTENTION fields; every other severity fills
                // the CRITICAL fields.
                if(severity == OpManagerUtil.getInstance().getAttentionSeverity()){
                    props.put("ATTENTIONTHRESHOLD", thresholdValue);
                    props.put("ATTENTIONUNIT", unit);
                    props.put("ATTENTIONOPERATOR", operator );
                    props.put("ATTENTIONDISPLAY", operator + " "+ thresholdValue);
                }else{
                    props.put("CRITICALTHRESHOLD", thresholdValue);
                    props.put("CRITICALUNIT", unit);
                    props.put("CRITICALOPERATOR", operator );
                    props.put("CRITICALDISPLAY", operator + " "+ thresholdValue);
                }
            } else{
                // The display name is localised, and for a datastore row its ENTITY placeholder is
                // replaced by the datastore name.
                String monitorName = NmsUtil.GetString(threshMonitors.getProperty("DISPLAYNAME"));
                if(type.equals("Datastore")){
                    HashMap keyVsValueMap = new HashMap();
                    keyVsValueMap.put(VIEventUtil.keyVsPatternList.get("ENTITY"), dataStoreName);
                    threshMonitors.setProperty("DISPLAYNAME", VIEventUtil.substituteKeyWithValue(keyVsValueMap, monitorName, true));
                }else{
                    threshMonitors.setProperty("DISPLAYNAME", monitorName);
                }

                if(severity == OpManagerUtil.getInstance().getAttentionSeverity()){
                    threshMonitors.put("ATTENTIONTHRESHOLD", thresholdValue);
                    threshMonitors.put("ATTENTIONUNIT", unit);
                    threshMonitors.put("ATTENTIONOPERATOR", operator );
                    threshMonitors.put("ATTENTIONDISPLAY", operator + " "+ thresholdValue);
                }else{
                    threshMonitors.put("CRITICALTHRESHOLD", thresholdValue);
                    threshMonitors.put("CRITICALUNIT", unit);
                    threshMonitors.put("CRITICALOPERATOR", operator );
                    threshMonitors.put("CRITICALDISPLAY", operator + " "+ thresholdValue);
                }
                // INDEX increments only when a new OID and entity pair is added.
                threshMonitors.put("INDEX", (index++)+"");
                refineMap.put(key, threshMonitors);
            }
            
        }
        return new ArrayList(refineMap.values());
    }

    /**
     * Resets PREVIOUSSEVERITY to clear for every cached row of this managed object, in cache and
     * table; FAILURECOUNT is left as is. An uncached MOID does nothing. instanceID carries over
     * from the previous row when a row has no INSTANCE_ID.
     */
    public static void actionForThresholdsInChangeCategory(Long moid){
        
        if(viThreshold == null){
            return;
        }
        Long instanceID = new Long(-1);
        
        Map<String, Map> oidVsEntityVsInstVsThresh = null;
        
        oidVsEntityVsInstVsThresh = viThreshold.get(moid);
            
        
        if(oidVsEntityVsInstVsThresh == null){
            return;
        }
        List updateList = new ArrayList();
        for(Map<String, Map>entityVsinstVsThresh : oidVsEntityVsInstVsThresh.values()){
            for(Map<Long, Map>instanceVsOldThresh : entityVsinstVsThresh.values()){
                for(Map oldThresh : instanceVsOldThresh.values()){
                    String threshoid = (String)oldThresh.get("THRESHOLDOID");
                    Long oldMoid = (Long)oldThresh.get("MOID");
                    
                    if(oldThresh.get("INSTANCE_ID")!=null){
                        instanceID = (Long)oldThresh.get("INSTANCE_ID");
                    }
                    if(oldMoid.equals(moid)){
                        Long entityID = (Long)oldThresh.get("ENTITY");
                        
                        HashMap updateViThresh = new HashMap();
                        updateViThresh.put("THRESHOLDOID", threshoid);
                        updateViThresh.put("MOID", moid);
                        updateViThresh.put("ENTITY", entityID);
                        updateViThresh.put("INSTANCE_ID", instanceID);
                        updateViThresh.put("PREVIOUSSEVERITY", SeverityInfo.getInstance().getClear());
                        
                        updateList.add(updateViThresh);
                    }
                }
            }
        }
        // Updates run once after the loop, so the cache maps are not changed while they are being
        // iterated.
        try{
            updateVIThreshold(updateList);
        }catch(DataAccessException dae){
            dae.printStackTrace();
        }
    }
    /**
     * Parses an alarm entity of the form built in checkAgainstThresholds, e.g. 1_5_o1_12_-1 gives
     * MOID 5, OID o1, entity 12 and instance -1, and resets that row to clear with FAILURECOUNT 0.
     * Fewer than five parts are ignored; a non-numeric ID makes Long.valueOf throw out of this
     * method.
     */
    public static void actionForClearOrDeleteAlarm(String alarmEntity){
        String[] arr = alarmEntity.split("_");
        if(arr==null || arr.length<5){
            return;
        }
        Long moID = Long.valueOf(arr[1]);
        String threshoid = arr[2];
        Long entityID = Long.valueOf(arr[3]);
        Long instanceID = Long.valueOf(arr[4]);
        
        HashMap updateViThresh = new HashMap();
        updateViThresh.put("THRESHOLDOID", threshoid);
        updateViThresh.put("MOID", moID);
        updateViThresh.put("ENTITY", entityID);
        updateViThresh.put("INSTANCE_ID", instanceID);
        updateViThresh.put("PREVIOUSSEVERITY", SeverityInfo.getInstance().getClear());
        updateViThresh.put("FAILURECOUNT", new Integer(0));

        List updateList = new ArrayList();
        updateList.add(updateViThresh);

        try{
            updateVIThreshold(updateList);
        }catch(DataAccessException dae){
            OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured on updating viThreshold for alarm clear or delete : "+updateList,dae);
        }
        // Logs the cached row after the update, showing the merged values.
        OpManagerLogger.printLog(4, "[vimonitor.info] actionForClearOrDeleteAlarm : "+getVIThresholdMap(moID, entityID.toString(), threshoid, instanceID));
    }
    
    
    /**
     * Collects ThresholdObject names from PolledData rows of policy VMMonitor for this AGENT,
     * narrowed by PARENTOBJ when non-blank. When entityType is non-blank and entityID is positive,
     * it is also narrowed by COMMUNITY equal to entityType and NAME equal to the entity ID text.
     * Errors are logged and the names gathered so far returned.
     */
    private static ArrayList<String> getThresholdNames(String agentMOName, String entityType, String parentObj, Long entityID){
        ArrayList<String> thresholdNames = new ArrayList<String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean checkCommunity=false;
        if(!VIEntityUtil.isNullOrBlank(entityType)&&entityID!=null&&entityID>0){
            checkCommunity=true;
        }
        
        LinkedHashMap<Integer,String> queryParams = new LinkedHashMap<Integer,String>();
        int queryParamsKey=1; 
        String query = "SELECT THRESHOLDLIST FROM PolledData WHERE THRESHOLDLIST !='' AND POLICYNAME = 'VMMonitor' AND AGENT=? ";
        
        queryParams.put(queryParamsKey, agentMOName);
        queryParamsKey++;

        if(!VIEntityUtil.isNullOrBlank(parentObj)){
            query += " AND PARENTOBJ = ?";
            queryParams.put(queryParamsKey,parentObj);
            queryParamsKey++;
        }  
        
        if(checkCommunity){
            query += " AND COMMUNITY = ?";
            queryParams.put(queryParamsKey,entityType);
            queryParamsKey++;
            query += " AND NAME = ?";
            queryParams.put(queryParamsKey,entityID.toString());
            queryParamsKey++;
        }
        

        try{
            stmt=ConnectionPool.getInstance().getPreparedStatement(query);
            for(Map.Entry<Integer,String> entry:queryParams.entrySet()){
                stmt.setString(entry.getKey(), entry.getValue());
            }
            rs=stmt.executeQuery();
            while(rs.next()){
                Object value=rs.getObject(1);
                if(value!=null){
                    VIThresholdUtil.splitNInsert(value.toString(), thresholdNames, ",");
                }
            }
        }
        catch(Exception e){
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while getting threshold names -> agent : " + agentMOName + " : entityid : " + entityID+" : Type : "+entityType, e);
        }finally{
            VMMonitorDBUtil.closeResultSetAndStatement(rs,stmt);
        }
        return thresholdNames;
    }
    private static void splitNInsert(String line, ArrayList<String> list, String delimiter){
        try{
            // String.split treats the delimiter as a regex and drops trailing empty strings, so
            // a,b, gives a and b, while ,a gives an empty name then a; names are not trimmed.
            String[] namesArr=line.split(delimiter);
            for(String name :namesArr){
                list.add(name);
            }
        }
        catch(Exception ex){
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while splitting the Threshold Lists",ex);
        }
    }

    /**
     * Parses pairs of the form entity:::oid, each ending in a comma, e.g. 12:::o1,13:::o2, gives
     * (12,o1) and (13,o2), and sets THRESHOLDENABLED on each cached instance -1 row. A last pair
     * with no comma makes substring throw. Pairs with no cached row are skipped; enable 1 stores
     * true and any other value false. Returns true unless the update throws.
     */
    public static boolean bulkEnableOrDisableVIThreshold(String entityAndOid, int enable, final long moID) throws DataAccessException{
       List monitorList = new ArrayList();
       int entityIndex = -1;
       Long instanceID = new Long(-1);
       while((entityIndex = entityAndOid.indexOf(":::"))!=-1){
           String entity = entityAndOid.substring(0, entityIndex);
           entityAndOid = entityAndOid.substring(entityIndex+3);
           int oidIndex = entityAndOid.indexOf(",");
           String oid = entityAndOid.substring(0, oidIndex);
           entityAndOid = entityAndOid.substring(oidIndex+1);
           Map oldThreshMap = getVIThresholdMap(moID, entity, oid, instanceID);
           if((oldThreshMap == null) || (oldThreshMap.size() == 0)){
               continue;
           }
           String entityType = (String)oldThreshMap.get("TYPE");
           HashMap updateViThresh = new HashMap();
           updateViThresh.put("THRESHOLDOID", oid);
           updateViThresh.put("ENTITY", Long.valueOf(entity));
           updateViThresh.put("MOID", moID);
           updateViThresh.put("INSTANCE_ID", instanceID);
           updateViThresh.put("THRESHOLDENABLED", enable);
           
           
           monitorList.add(updateViThresh);
       }
       updateVIThreshold(monitorList);
       return true;
   }
    
    /**
     * Applies edited attention and critical values: the edit keys are removed from the map, values
     * are converted to the template unit, and both ThresholdObjects name_1 and name_2 are modified
     * through PollAPI. The remaining map, which must still hold MOID, ENTITY and THRESHOLDOID,
     * then updates the VIThreshold row. Returns false when the instance -1 row is not cached, a
     * ThresholdObject is missing, or an exception occurs; if the second object is missing, the
     * first has already been modified.
     */
    public static boolean updateNewThresholdValues(HashMap newThresholdValues){
        boolean status = false;
        Long moID = (Long)newThresholdValues.get("MOID");
        Long entity = (Long)newThresholdValues.get("ENTITY");
        String viThreshOid = (String)newThresholdValues.get("THRESHOLDOID");
        String attentionThreshold = (String)newThresholdValues.remove("ATTENTIONVALUE");
        String criticalThreshold = (String)newThresholdValues.remove("CRITICALVALUE");
        String attentionRearm = (String)newThresholdValues.remove("ATTENTIONREARMVALUE");
        String criticalRearm = (String)newThresholdValues.remove("CRITICALREARMVALUE");
        String attentionUnit =(String)newThresholdValues.remove("ATTENTIONUNIT");
        String criticalUnit =(String)newThresholdValues.remove("CRITICALUNIT");
        String criticalThreshType =(String)newThresholdValues.remove("CRITICALTHRESHOLDTYPE");
        String attentionThreshType =(String)newThresholdValues.remove("ATTENTIONTHRESHOLDTYPE");
        
        // Read outside the try, so template properties must be cached for this OID.
        Map commonProps = threshOidVsCommonProps.get(viThreshOid);
        
        String unit = (String)commonProps.get("UNIT");
        if(unit != null){
            // A value in another unit is converted to the template unit with no decimals, so it
            // parses as Long below.
            if(attentionUnit != null && !(unit.equals(attentionUnit))){
                attentionThreshold = VIEntityUtil.convertToUnit(Double.valueOf(attentionThreshold),attentionUnit,unit,0);
            }
            if(criticalUnit != null && !(unit.equals(criticalUnit))){
                criticalThreshold = VIEntityUtil.convertToUnit(Double.valueOf(criticalThreshold),criticalUnit,unit,0);
            }
        }
        
        Map viThreshMap = getVIThresholdMap(moID, entity.toString(), viThreshOid, new Long(-1));
        if(viThreshMap == null || viThreshMap.size()==0){
            return status;
        }
        
        String entityType = (String)viThreshMap.get("TYPE");
        
        String thresholdName = "";
        // E.g. MOID 5, entity 12, OID o1: a datastore gives 5_DS_12_o1, a host 5_HS_o1 and a VM
        // 5_VM_o1, the same names updateDeviceThresholdMonitors builds.
        if("Datastore".equals(entityType)){
             thresholdName = moID+"_DS_"+entity+"_"+viThreshOid;
        }else if("HostSystem".equals(entityType)){
            thresholdName = moID+"_HS_"+viThreshOid;
        }else if("VirtualMachine".equals(entityType)){
            thresholdName = moID+"_VM_"+viThreshOid;
        }
        
        Long value;
        try{
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            for(int i = 1; i<=2; i++){
                ThresholdObject to = ThresholdSupport.getInstance().getRequiredThresholdObject(thresholdName+"_"+i);
                if(to == null){
                    status = false;
                    break;
                }
                // The object with the attention severity takes the attention values; the other
                // takes the critical values.
                if(to.getSeverity() == OpManagerUtil.getInstance().getAttentionSeverity()){
                    value = Long.valueOf(attentionThreshold);
                    to.setThresholdValue(value);
                    to.setThresholdType(getThresholdType(attentionThreshType));
                    // A blank rearm value falls back to the threshold value.
                    if(attentionRearm != null && !"".equals(attentionRearm)){
                        value = Long.valueOf(attentionRearm);
                    }
                    to.setRearmValue(value);
                }else{
                    value = Long.valueOf(criticalThreshold);
                    to.setThresholdValue(value);
                    to.setThresholdType(getThresholdType(criticalThreshType));
                    if(criticalRearm != null && !"".equals(criticalRearm)){
                        value = Long.valueOf(criticalRearm);
                    }
                    to.setRearmValue(value);
                }
                pollAPI.modifyThresholdObject(to);
                status = true;
            }
            List monitorList = new ArrayList(2);
            monitorList.add(newThresholdValues);
            // Thanks to the short-circuit, the row is updated only when both ThresholdObjects were
            // modified.
            if(status && updateVIThreshold(monitorList)){
                status = true;
            }
        }catch(Exception ex){
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on updating new threshold values : "+newThresholdValues, ex);
            status = false;
        }
        return status;
    }
    
    /**
     * Merges the template monitor rows per lowercase oid into one Properties carrying a
     * thresholdSet of per-threshold Properties (name, thresholdType, thresholdValue, rearmValue,
     * severity). The first row of an oid also gets the protocol name, poll interval and failure
     * threshold. Returned in first-seen oid order.
     */
    public static List getVMWareWebserviceMonitors(String entityType){
        List<Properties> monitorList = IPSLADBUtil.executeQueryAsPreparedStmt(VMMonitorQueryGenerator.getInstance().qryToGetVMWareWebserviceMonitors(entityType));
        Map<String, Properties> monitorsMergeMap = new LinkedHashMap<String, Properties>();
        for(Properties monProps :monitorList) {
            String oid = monProps.getProperty("oid");
            String operator = (String)monProps.remove("THRESHOLDTYPE");
            String consecutiveTimes = ((Integer)monProps.remove("CONSECUTIVETIMES")).toString();
            
            Set<Properties> thSet = null;
            String rearmValue = monProps.remove("REARMVALUE").toString();
            Integer severity = Integer.parseInt(monProps.remove("SEVERITY").toString());
            if(monitorsMergeMap.containsKey(oid)){
                thSet = (Set<Properties>) monitorsMergeMap.get(oid).get("thresholdSet");
                // A later attention row copies its rearm value onto every threshold already in the
                // set. Example: a critical row with rearm 80 then an attention row with rearm 70
                // leaves both entries at 70.
                if(OpManagerUtil.getInstance().getAttentionSeverity()==severity){
                    for(Properties threshProp : thSet){
                        threshProp.put("rearmValue", rearmValue);
                    }
                }
            }
            else{
                thSet = new HashSet<Properties>();
                monProps.put("thresholdSet", thSet);
                monProps.setProperty(GraphConstants.PROTOCOLNAME, "VIWebService");
                monProps.put(GraphConstants.TIMEINTERVAL,monProps.remove("POLL_INTERVAL") + "");
                monProps.put(GraphConstants.FAILURETHRESHOLD, consecutiveTimes+"");
                monitorsMergeMap.put(oid,monProps);
            }
            
            Properties threshProps = new Properties();
            threshProps.put("name",monProps.remove("THRESHOLDNAME"));
            threshProps.put("thresholdType",operator);
            threshProps.put("thresholdValue",monProps.remove("THRESHOLDVALUE"));
            threshProps.put("rearmValue",rearmValue);
            threshProps.put("severity",severity+"");
            
            // Properties hash by content, so two threshold entries with identical content share
            // one set slot.
            thSet.add(threshProps);
        }
        List<Properties> monList = new ArrayList<Properties>();
        for(Properties monProp : monitorsMergeMap.values()){
            monList.add(monProp);
        }
        
        return monList;
    }
    
    /**
     * Writes each threshold of each monitor to the VIThresholdTemplate row with the same
     * THRESHOLDNAME: value, type, rearm, enabled (only Enabled counts as true) and consecutive
     * times (default 1). All updates go in one batch; returns true only when at least one update
     * ran without an exception. threshOidVsCommonProps is not refreshed here.
     */
    public static boolean updateVMWareWebserviceMonitorTemplate(List<Properties> monList){
        boolean status = false;
        List<UpdateQueryImpl> updateQueryList = new ArrayList<UpdateQueryImpl>();
        try{
            for(Properties monProp : monList) {
                String thresholdStatus = monProp.getProperty("THRESHOLDENABLED");
                String consecutiveTimes = monProp.getProperty(GraphConstants.FAILURETHRESHOLD,"1");
                boolean threshEnabled = false;
                if("Enabled".equals(thresholdStatus)){
                    threshEnabled = true;
                }
                Set<Properties> thrSet = (Set<Properties>)monProp.get("thresholdSet");
                String thresholdName = null;
                for(Properties thresholdProp :thrSet) {
                    thresholdName = thresholdProp.getProperty("name");
                    String thresholdValue = thresholdProp.getProperty("thresholdValue");
                    String thresholdType = thresholdProp.getProperty("thresholdType");
                    String rearmValue = thresholdProp.getProperty("rearmValue");
                    Integer severity = Integer.valueOf(thresholdProp.get("severity").toString());
                    // A critical threshold always stores its rearm value equal to its threshold
                    // value.
                    if(OpManagerUtil.getInstance().getCriticalSeverity()==severity.intValue()){
                        rearmValue=thresholdValue;
                    }
                    
                    UpdateQueryImpl updateQry = new UpdateQueryImpl("VIThresholdTemplate");
                    final String tableName = "VIThresholdTemplate";

                    Criteria criteria = new Criteria(new Column(tableName, "THRESHOLDNAME"), thresholdName, 0);
                    updateQry.setCriteria(criteria);
                    updateQry.setUpdateColumn("THRESHOLDVALUE", thresholdValue);
                    updateQry.setUpdateColumn("THRESHOLDTYPE", thresholdType);
                    updateQry.setUpdateColumn("REARMVALUE", rearmValue);
                    updateQry.setUpdateColumn("THRESHOLDENABLED", threshEnabled);
                    updateQry.setUpdateColumn("CONSECUTIVETIMES", Integer.valueOf(consecutiveTimes));
                    updateQueryList.add(updateQry);
                }
            }
            if(updateQueryList.size()>0){
                DataAccess.update(updateQueryList);
                status = true;
            }
        }catch(Exception ex){
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on updating webservice monitors threshold template : "+updateQueryList, ex);
        }
       return status;
    }
    /**
     * Returns the entity ID keys cached under this MOID and OID, or an empty list when either is
     * not cached.
     */
    private static List getEntityNamesAssociatedWithMonitors(long moID, String thresholOID){
        ArrayList entityNameList = new ArrayList(10);
        if(viThreshold.containsKey(moID)){
            Map<String, Map>oidVsEntityVsInstVsThresh = viThreshold.get(moID);
            if(oidVsEntityVsInstVsThresh.containsKey(thresholOID)){
                Map<Long, Map>entityVsinstVsThresh = oidVsEntityVsInstVsThresh.get(thresholOID);
                for(Long entityID : entityVsinstVsThresh.keySet()){
                    entityNameList.add(entityID);
                }
            }
        }
        return entityNameList;
    }
    /**
     * Pushes template monitors (as built by getVMWareWebserviceMonitors) onto one device. For each
     * threshold named OID_1 or OID_2 and each target entity, it modifies the ThresholdObject and
     * sets THRESHOLDENABLED. A missing cached row is queued as a new VIThreshold row and a missing
     * ThresholdObject as a new object, and both queues are added at the end only if something
     * failed.
     */
    public static boolean updateDeviceThresholdMonitors(String moName, List<Properties> monitorList) {
    	boolean updateStatus = true, updateMonitor = true;
    	PreparedStatement stmt = null;
        List<Map> entityList = new ArrayList<Map>();
        try{
	        final String qry = "select MO_ID, VIEntityMOMap.ENTITY_NAME as ENTITY_NAME, VIEntityMOMap.ENTITY_ID as ENTITY_ID  from VIEntity join VIEntityMOMap on VIEntityMOMap.ENTITY_ID = VIEntity.ENTITY_ID "
	                + "join ManagedObject on MOID = MO_ID where ManagedObject.NAME = ?";
	        stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
	        stmt.setString(1, moName);
	        // Finds the device's MO_ID and ENTITY_ID by managed-object name.
	        entityList = VMMonitorDBUtil.executeQuery(stmt);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
        	try{
        		if(stmt!=null){
        			stmt.close();
        		}
        	}catch(Exception e){
        		//handled
        	}
        }
        if(entityList.isEmpty()){
            OpManagerLogger.printErr(1,"[vimonitor.exception] Threshold update discarded, couldn't find relevant Entity information for device : "+moName + " : prop : " + monitorList, null);
            return false;
        }
        PollAPI pollAPI = null;
        HashMap<String, HashMap> viThresholdMap = new HashMap<String, HashMap>();
        List<ThresholdObject> threshObjList = new ArrayList<ThresholdObject>();
        // Only the first result row is used.
        Map entityMap = entityList.get(0);//considering there is only one entity with the moName
        Long moID = (Long)entityMap.get("MO_ID");
        Long entityID = (Long)entityMap.get("ENTITY_ID");
        for(Properties monProp : monitorList){
            HashMap viThresholdRow = new HashMap();
            if ( monProp.containsKey("ENTITY") )
            {
                Long entity = (Long)monProp.get("ENTITY");
                if ( entity != null )
                {
                    // An ENTITY in the monitor replaces entityID for this monitor and every later
                    // one, since entityID is not reset.
                    entityID = entity;
                }
            }
            String viThreshOid = (String)monProp.get("oid");
            String entityType = (String)monProp.get("OIDTYPE");//VM,HOST,DATASTORE
            Map hostDSMap = null;
            List<HashMap> entityNameList = new ArrayList<HashMap>();//details of the entities the thresholds apply to
            HashMap entityDetail = new HashMap();
            if("Datastore".equals(entityType)){
            	// A datastore monitor targets each entry of the index map; other types target the
            	// single entity.
            	hostDSMap = VMMonitorDBUtil.getDatastoreIndexMap(entityID);
            	for(Object key : hostDSMap.keySet()){
            		entityDetail = (HashMap)hostDSMap.get(key);
            		entityNameList.add(entityDetail);
                }
            }else{
                entityDetail.put("VIEntity_ID", entityID);
                entityNameList.add(entityDetail);
            }
            Set<Properties> monitorThresholdSet = (HashSet<Properties>) monProp.get("thresholdSet");
            Map commonProps  = threshOidVsCommonProps.get(viThreshOid);
            for ( HashMap eDetail : entityNameList )
            {
                for(Properties threshProp: monitorThresholdSet){
                    boolean doNotContinue = false;
                    // eID stays -1 and the name stays unprefixed when the name does not match
                    // OID_1 or OID_2.
                    Long eID = new Long(-1);
                    String threshName = (String)threshProp.getProperty("name");
                    // String.matches needs the whole name to match, and the OID is used as regex
                    // text, e.g. OID o1 accepts o1_1 and o1_2 but not o1_3.
                    if(threshName!=null && (threshName.matches(viThreshOid+"_[1-2]"))){		//NO I18N
                        if("Datastore".equals(entityType)){
                            eID = (Long)eDetail.get("VDATASTORE_ID");
                            // E.g. MOID 5, datastore 7 and name o1_1 give 5_DS_7_o1_1; a host
                            // gives 5_HS_o1_1 and a VM 5_VM_o1_1.
                            threshName = moID+"_"+"DS"+"_"+eID+"_"+threshName;//NO I18N
                        }else if("HostSystem".equals(entityType)){
                            eID = (Long)eDetail.get("VIEntity_ID");
                            threshName = moID+"_"+"HS"+"_"+threshName;//NO I18N
                        }else if("VirtualMachine".equals(entityType)){//NO I18N
                            eID = (Long)eDetail.get("VIEntity_ID");
                            threshName = moID+"_"+"VM"+"_"+threshName;//NO I18N
                        }
                    }
                    Map viThreshMap = getVIThresholdMap(moID, eID.toString(), viThreshOid, new Long(-1));
                    int thresholdEnabled=0;
                    String threshEnabledString = monProp.get("THRESHOLDENABLED").toString();
                    // Enabled or 1 counts as enabled; any other text as disabled.
                    if("Enabled".equals(threshEnabledString) || "1".equals(threshEnabledString)){
                        thresholdEnabled = 1;
                    }
                    HashMap props = new HashMap();
                    String viThreshKey = "";
                    // A missing row is queued under moID_eID_OID, so both thresholds of one OID
                    // share a single queued row with period 300, clear severity and count 0. The
                    // ThresholdObject lookup below still runs, so a missing object is queued too.
                    if(viThreshMap == null || viThreshMap.size()==0){
                        OpManagerLogger.printErr(1,"[vimonitor.exception] Threshold update discarded for monitor : Going to Adding New Entry :: VIThreshold : "+viThreshOid+" : device : "+moName + " : entityID : " + eID, null);
                        updateStatus = false;
                        viThreshKey = moID+"_"+eID+"_"+viThreshOid;
                        props = new HashMap();
                        props.put("THRESHOLDOID", viThreshOid);
                        props.put("MOID", moID);
                        props.put("ENTITY", eID);
                        props.put("TYPE", entityType);
                        props.put("THRESHOLDENABLED", thresholdEnabled);
                        props.put("PERIOD", new Integer(300));
                        props.put("PREVIOUSSEVERITY", OpManagerUtil.getInstance().getClearSeverity());
                        props.put("FAILURECOUNT", new Integer(0));
                        viThresholdMap.put(viThreshKey, props);
                        doNotContinue = true;
                    }
                    String thresholdType = (String)threshProp.getProperty("thresholdType");
                    Long thresholdValue = Long.parseLong((String)threshProp.getProperty("thresholdValue"));
                    Long rearmValue = Long.parseLong((String)threshProp.getProperty("rearmValue"));
                    String severity = (String)threshProp.getProperty("severity");
                    // A critical threshold uses its threshold value as its rearm value.
                    if((Long.valueOf(severity)) == OpManagerUtil.getInstance().getCriticalSeverity()){
                        rearmValue=thresholdValue;
                    }
                    try{
                         pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                        ThresholdObject threshObj = ThresholdSupport.getInstance().getRequiredThresholdObject(threshName);
                        if(threshObj == null){
                            OpManagerLogger.printErr(1,"[vimonitor.exception] Threshold update discarded, no TO found : Adding New Entry :: ThresholdObject : "+threshName+" : device : "+moName, null);
                            updateStatus = false;
                            // Only names ending in OID_1 or OID_2 get a new object: _1 with the
                            // critical severity, _2 with the attention severity.
                            if(threshName!=null && (threshName.endsWith(viThreshOid+"_1") || threshName.endsWith(viThreshOid+"_2"))){
                                threshObj = new ThresholdObject(threshName);

                                threshObj.setCategory("VirtualDevice");//NO I18N
                                threshObj.setKind("long");//NO I18N
                                threshObj.setMessage(monProp.getProperty("ALARMMESSAGE"));
                                threshObj.setClrMessage(monProp.getProperty("ALARMMESSAGE"));
                                threshObj.setSendClearStatus(true);
                                threshObj.setOidValue(monProp.getProperty("oid"));
                                threshObj.setOidType(monProp.getProperty("ALARMCODE"));
                                threshObj.setThresholdType(thresholdType);
                                threshObj.setThresholdValue(thresholdValue);
                                threshObj.setRearmValue(rearmValue);
                                if(threshName.endsWith(viThreshOid+"_1")){
                                    threshObj.setSeverity(OpManagerUtil.getInstance().getCriticalSeverity());
                                }else if(threshName.endsWith(viThreshOid+"_2")){//NO I18N
                                    threshObj.setSeverity(OpManagerUtil.getInstance().getAttentionSeverity());
                                }
                                threshObjList.add(threshObj);
                            }
                            doNotContinue = true;
                        }
                        if(doNotContinue){
                            continue;
                        }
                        long value =  Long.valueOf(thresholdValue);
                        threshObj.setThresholdValue(value);
                        threshObj.setThresholdType(getThresholdType(thresholdType));
                        if(rearmValue != null && !"".equals(rearmValue)){
                            value = Long.valueOf(rearmValue);
                        }
                        threshObj.setRearmValue(value);
                        pollAPI.modifyThresholdObject(threshObj);
                        List viThresholdList = new ArrayList(2);
                        Map newVIThreshMap = new HashMap();
                        viThresholdList.add(newVIThreshMap);
                        newVIThreshMap.put("MOID", moID);
                        // The update row carries entityID rather than eID and no INSTANCE_ID, so
                        // the table update covers every instance row of that entity.
                        newVIThreshMap.put("ENTITY", entityID);
                        newVIThreshMap.put("THRESHOLDOID", viThreshOid);
                        newVIThreshMap.put("THRESHOLDENABLED", thresholdEnabled);
                        if(!updateVIThreshold(viThresholdList)){
                            OpManagerLogger.printErr(1,"[vimonitor.exception] Updating new VI threshold values failed : "+viThresholdList + " : device props : " + monProp, null);
                            updateMonitor = false;
                            updateStatus = false;
                            continue;
                        }
                        updateStatus &= true;
                        updateMonitor &= true;
                    }catch(Exception ex){
                        OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on updating new threshold values : "+threshProp + " : device props : " + monProp, ex);
                        updateStatus = false;
                    }
                }
            }
        }
        boolean updMissing = true;
        // Missing rows and ThresholdObjects are added only when updateStatus went false; each
        // ThresholdObject is added on its own, and failures are logged while the loop continues.
        if(!updateStatus){//if update status is false then some monitors or threshold objects missing
            if(viThresholdMap.size()>0){
                try{
                    addVIThreshold(viThresholdMap);
                    updMissing &= true;
                }
                catch(DataAccessException dae){
                    updMissing = false;
                    OpManagerLogger.printErr(1,"[vimonitor.exception] Not able to add Missing viThreshold row : "+viThresholdMap,dae);
                }
            }
            for(ThresholdObject to : threshObjList){
                try{
                    pollAPI.addThresholdObject(to);
                    updMissing &= true;
                }catch(Exception ex){
                    updMissing = false;
                    OpManagerLogger.printErr(1,"[vimonitor.exception] adding Missing Threshold -> Error "+ex+" occured on adding missing threshold object : "+to.getProperties(),ex);
                }
            }
        }
        // The result is true whenever no VIThreshold update returned false and every queued
        // addition succeeded, whatever else set updateStatus false.
        if(updateMonitor && updMissing){
            updateStatus = true;
        }
        return updateStatus;
    }
    /**
     * Pushes the template monitors for entityType onto the named device and logs when that fails.
     */
    public static boolean applyDeviceTemplate(String entityType,String moName){
        List<Properties> monitorsList = getVMWareWebserviceMonitors(entityType);
        boolean status = updateDeviceThresholdMonitors(moName, monitorsList);
        if(!status){
            OpManagerLogger.printErr(1,"[vimonitor.exception] Device Template update failed for device : "+moName + " : device props : " + monitorsList, null);
        }
        return status;
    }

    /**
     * Maps < to min, > to max and = to equal, and returns any other value unchanged, so max passes
     * through as max.
     */
    public static String getThresholdType(String cond){
    	if (cond.equals("<")){
    		return "min";
    	}else if (cond.equals(">")){
    		return "max";
    	}else if (cond.equals("=")){
    		return "equal";
    	}else{
    		return cond;
    	}
    }
    
    
    /**
     * Sets THRESHOLDENABLED on the cached instance -1 row of each comma-separated OID for one
     * entity, skipping OIDs with no cached row. Any exception, including a non-numeric entity or a
     * failed update, is printed and returns false.
     */
    public static boolean bulkEnableOrDisableThreshold(String thresholdOID, int enable, final long moID,String entity) throws DataAccessException{
        List monitorList = new ArrayList();
        int entityIndex = -1;
        Long instanceID = new Long(-1);
        String[] oidArr=thresholdOID.split(",");
        try{
            for(String oid: oidArr){
                Map oldThreshMap = getVIThresholdMap(moID, entity, oid, instanceID);
                if((oldThreshMap == null) || (oldThreshMap.size() == 0)){
                    continue;
                }
                HashMap updateViThresh = new HashMap();
                updateViThresh.put("THRESHOLDOID", oid);
                updateViThresh.put("ENTITY", Long.valueOf(entity));
                updateViThresh.put("MOID", moID);
                updateViThresh.put("INSTANCE_ID", instanceID);
                updateViThresh.put("THRESHOLDENABLED", enable);


                monitorList.add(updateViThresh);
            }
            updateVIThreshold(monitorList);
            return true;
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
        
    }
    
}
