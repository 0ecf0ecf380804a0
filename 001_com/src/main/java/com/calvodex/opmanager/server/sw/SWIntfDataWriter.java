/*
 * Writes migrated interface data into the local database, choosing the work from the module name
 * carried by each SWDataObject. For interface objects, it first indexes the node rows from opmData
 * by objid. Then, for each interface row, it reserves a managed-object id, builds seven SQL
 * inserts (managed object, topology, IP, SNMP interface, polled data, availability and migration
 * mapping) and hands them to migrationUtil as one list. For custom fields, it resolves each source
 * interface id to the interface name recorded in SWMigrationObjects, then adds or updates that
 * interface's row in CustomFieldsForInterfaces. Text values have their quotes doubled, and numeric
 * text is checked by parsing before it goes into SQL.
 */
package com.calvodex.opmanager.server.sw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.poll.RunPoll;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class SWIntfDataWriter extends SWDataWriter {

    @Override
    public void writeData(SWDataObject swDO) throws Exception {
        try {
            // valueOf throws IllegalArgumentException for a name that is not an IntfModules
            // constant; the catch logs it and rethrows it. Any constant other than the two cases
            // below passes through the switch with nothing written.
            SWConstants.IntfModules moduleName = SWConstants.IntfModules.valueOf(swDO.moduleName);
            
            switch (moduleName) {
                case INTF_MO:
                    writeIntfMODetails(swDO);
                    break;
                case INTF_CUSTOMFIELD:
                    writeCustomFields(swDO);
                    break;
                    
            }
        }
        catch (Exception ex) {
            // The message carries no exception details; the exception itself reaches the caller
            // through the rethrow.
            logger.log(Level.SEVERE, "Error while executing IntfDataWriter : ");
            throw ex;
        }
    }

   
    private void writeIntfMODetails(SWDataObject swDO) throws Exception {
        
        Map<String, Object> intfMoData =  swDO.swData;
        // data1 of swData holds one map per source interface, and data1 of opmData holds the node
        // rows used to find each interface's device.
        List<Map<String, String>> intfData = (List<Map<String, String>>) intfMoData.get("data1");
        
        Map<String, Object> opmData =  swDO.opmData;
        List<Map<String, String>> swOpmDataList = (List<Map<String, String>>) opmData.get("data1");
        // If either list is absent, the module writes nothing and reports no error.
        if (intfData == null || swOpmDataList == null) {
            return;
        }
        Map<String, Map<String, String>> swNodesMap = getSWMigrationNodeProps(swOpmDataList);
        
       
        // addInterface's boolean result is not checked, so a failed interface is only logged and
        // the loop moves on to the next one.
        for (Map<String, String> moDetails : intfData) {
            addInterface(moDetails, swNodesMap);
        }
        
    }
    
    /**
     * Returns true once all inserts for one interface have been executed and the poll scheduler
     * has been told. Returns false when no managed-object id could be reserved or when any step
     * throws, including a NullPointerException when the row's nodeid has no entry in swNodesMap.
     */
    private boolean addInterface(Map<String, String> moDetails, Map<String, Map<String, String>> swNodesMap) {
        try {
            String nodeId = moDetails.get("nodeid");
            Map<String, String> nodeDetails = swNodesMap.get(nodeId);

            String deviceName = nodeDetails.get("name");
            String community = nodeDetails.get("community");
            String port = nodeDetails.get("snmpport");

            
            // A result of -1 means no id was reserved, and nothing is inserted for this interface.
            Long moId = migrationUtil.addManagedObjectID();
            if(moId == -1) {
                return false;
            }
            // For device name core1 and moId 42 this gives IF-core1-42, the key in every insert
            // below. It is stored back into moDetails because getStatPDQuery reads intfMoName from
            // there, so this put must happen before that call.
            String interfaceName = "IF-" + deviceName + "-" + moId;
            moDetails.put("intfMoName", interfaceName);
            
            
            String intfId = moDetails.get("interfaceid");
            String ifIndex = moDetails.get("interfaceindex");
            String physmedia = moDetails.get("interfacetype");
            String phyAddr = moDetails.get("physicaladdress");
            String ifSpeed = moDetails.get("interfacespeed");
            String ifDesc = moDetails.get("interfacename");
            String ifName = moDetails.get("ifname");
            String ifAlias = moDetails.get("interfacealias");
            String pollInterval = moDetails.get("pollinterval");
            String adStatus = moDetails.get("adminstatus");
            String opStatus = moDetails.get("operstatus");

            // An interface name eth0 with alias uplink gives the display name "eth0 - uplink"; a
            // missing value shows as the text null.
            String dispName = ifDesc + " - " + ifAlias;
            
            
            long currTime = System.currentTimeMillis();
            
            String network =  "255.255.255.0";

            String snmpVersion = "v2";
            
            List<String> queries = new ArrayList<>();
            
            // numericValue throws NumberFormatException on non-numeric text, which stops this
            // interface before any query runs. A null value is concatenated as the bare word null.
            String moQuery = "insert into ManagedObject values ('" + escapeText(interfaceName) + "','" + escapeText(dispName) + "','NULL', 'Interface' ,'true',5,1,0,"+ numericValue(pollInterval) + ",'" + currTime + "','" + currTime + "','usertest','null','SnmpInterface','NULL','NULL','true','true', 'false',1," + moId + ",0,0)";
            String topoQuery = "insert into TopoObject values ('" + escapeText(interfaceName) + "','','255.255.255.0','" + escapeText(community) +"','"+ escapeText(community) + "'," + numericValue(port) +",'false','','NULL','" + snmpVersion + "','','','true','true','false','false',5,0,'NULL','false')";
            String ipQuery = "insert into IpAddress values ('" + escapeText(interfaceName) + "','" + escapeText(deviceName) + "','" + network + "','NULL')";
            String snmpQuery = "insert into SnmpInterface values('" + escapeText(interfaceName) + "',''," + numericValue(ifIndex) + "," + numericValue(physmedia) + ",'" + escapeText(phyAddr) + "'," + numericValue(ifSpeed) + ",'" + escapeText(ifDesc) + "','','NULL',"+ numericValue(ifSpeed) + "," + numericValue(ifSpeed) + ",'" + escapeText(ifName) + "'," + numericValue(adStatus) + "," + numericValue(opStatus) + ",'','" + escapeText(ifAlias) + "','true','false')";
            // Queries the current maximum PolledData id, so this read happens before any of this
            // interface's inserts are executed.
            String pdQuery = getStatPDQuery(moDetails, nodeDetails);
            String swQuery = "insert into SWMigrationObjects values ('" + escapeText(interfaceName) + "'," + moId + "," + SW_INTF + ", " + numericValue(intfId) + ")";
            String availabilityQuery = "insert into AvailabilityElementID values ("+ moId + ")";


                    
                    
            // ManagedObject is added first and the migration mapping last; the list order is the
            // order passed to executeTransQueries.
            queries.add(moQuery);
            queries.add(topoQuery);
            queries.add(ipQuery);
            queries.add(snmpQuery);
            queries.add(pdQuery);
            queries.add(availabilityQuery);
            queries.add(swQuery);
            
            migrationUtil.executeTransQueries(queries);
            
            // Tells the poller about a new poll at currTime, after the inserts, including the
            // PolledData row, have run.
            RunPoll.notifySchedulerAboutNewPoll(currTime);
            
            return true;
        }
        
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while adding interfaces : " + moDetails, ex);
        }
        
        return false;
    }

    /**
     * Keys each node row by its objid; a repeated objid keeps the last row. Interfaces look up
     * their device here by their nodeid value.
     */
    private Map<String, Map<String, String>> getSWMigrationNodeProps(List<Map<String, String>> swOpmDataList) throws Exception {
        
        Map<String, Map<String, String>> tempData = new HashMap<>();

        for(Map<String, String> tempMap : swOpmDataList) {
            
            String swnodeid = tempMap.get("objid");
            tempData.put(swnodeid, tempMap);
   
        }
        
        return tempData;
    }
    
    
    
    
    /**
     * Builds, but does not run, the PolledData insert for one interface's traffic statistics. The
     * new id is max(id)+1 at the moment of the call, so a maximum of 120 gives 121. An empty table
     * gives a null id and parseLong throws, which is logged and rethrown to addInterface.
     */
    private String getStatPDQuery(Map<String, String> moDetails, Map<String, String> nodeDetails) throws Exception {
        try {
            String pdQuery = "select max(id) as id from PolledData";
            Map<String, String> pdIdData = migrationUtil.queryData(pdQuery);
            Long pdId = Long.parseLong(pdIdData.get("id")) + 1;
            
            
            
            
            String dnsName = nodeDetails.get("name");
            String intfMoName = moDetails.get("intfMoName");
            String community = nodeDetails.get("community");
            String pollInterval = moDetails.get("pollinterval");
            String agentPort = nodeDetails.get("snmpport");
            String ifIndex = moDetails.get("interfaceindex");
            
            long currTime = System.currentTimeMillis();
            
            
            
            // The OID is the fixed prefix followed by the interface index, so index 3 gives
            // 2.2.1.16.3. The DNS name, community and port come from the node row, and the poll
            // interval from the interface row.
            String pdInsertQuery = "insert into PolledData values ('IntfStats',"+ pdId +",'"+ escapeText(dnsName) + "','"
                    + escapeText(community) + "',"+ numericValue(pollInterval) +",'true','2.2.1.16."+ escapeText(ifIndex)
                    +"','false','','true','false','true',5,1,'false','false',"+ numericValue(agentPort) +",'','default',0,0,"+ currTime
                    +",'IntfTemplate_InterfaceTraffic','','"+ escapeText(dnsName) +"','','STATSDATA%','',0,1,'NULL','"+ escapeText(intfMoName) +"','INTF',1,0,'false','','','',5,0)";
            return pdInsertQuery;
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Error while getting pd query : ", ex);
            throw ex;
        }
    }
    
    
    /**
     * Applies custom field values only to interfaces whose names can be found through
     * SWMigrationObjects, that is, ones written by the interface-object path.
     */
    private void writeCustomFields(SWDataObject swDO) throws Exception{
        Map<String, Object> swData =  swDO.swData;
        List<Map<String, String>> intfCustomList = (List<Map<String, String>>) swData.get("data1");

        if(intfCustomList == null) {
            return;
        }
        String tableName = "CustomFieldsForInterfaces";
        logger.log(Level.INFO, "SWNodeSataWriter intfCustomList::::" + intfCustomList);
        
        // Maps each incoming field key to the column it is stored in; keys without an entry are
        // ignored.
        Map<String,String> fieldAliasMap = getCustomFieldAliasMap();
        DataObject dObj = null;
        for (Map<String, String> customFiled : intfCustomList) {
            try {
                String interfaceid = customFiled.get("interfaceid");
                String interfacename = getIntfName(interfaceid);
                // An interface id with no migrated name ends the whole method, so later entries in
                // the list are not processed.
                if(interfacename != null) {
                    boolean isUpdate = false;
                    String aliasName;
                    dObj = getDOForDevice(interfacename,tableName);
                       Row row;
                    // An existing row for the interface is updated in place; otherwise a new row
                    // keyed by DEVICENAME is created.
                    if (!dObj.isEmpty()) {
                        row = dObj.getRow(tableName);
                        isUpdate = true;
                    }
                    else {
                        row = new Row(tableName);
                        row.set("DEVICENAME", interfacename);
                     }
                    // Every key in the source row, interfaceid included, is tried; only keys found
                    // in fieldAliasMap set a column.
                    for(Map.Entry<String, String> entry : customFiled.entrySet()) {
                        String key = entry.getKey();
                        aliasName = fieldAliasMap.get(key);
                        if(aliasName == null) {
                            continue;
                        }
                        row.set(aliasName, entry.getValue());
                     }
                    if (isUpdate) {
                         dObj.updateRow(row);
                        }
                        else {
                         dObj.addRow(row);
                        }
                        // Each interface is persisted on its own, so a failure in one entry is
                        // logged by the catch and does not undo earlier ones.
                        DataAccess.update(dObj);
                    }
                else {
                    return;
                }
                    
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Error while adding custom field : " + customFiled, ex);
            }
        }
        
    }
    
     /**
      * Returns the moname that addInterface's mapping insert recorded for this source id with the
      * interface object type.
      */
     private String getIntfName(String interfaceid) {
        String query = "select moname from SWMigrationObjects where objid="+numericValue(interfaceid)+" and objtype="+SW_INTF;
        Map<String, String> data = migrationUtil.queryData(query);
        String interfacename = data.get("moname");
        return interfacename;
    }

    /**
     * Fetches the rows of tableName whose DEVICENAME matches deviceName; an empty DataObject means
     * the interface has no row yet.
     */
    private DataObject getDOForDevice(String deviceName,String tableName) throws Exception{
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName, "DEVICENAME"));
        sq.setCriteria(new Criteria(new Column(tableName, "DEVICENAME"), deviceName, 0));
        DataObject dObj = DataAccess.get(sq);
        return dObj;

       
    }
    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal: O'Brien becomes
     * O''Brien. Null stays null.
     */
    private static String escapeText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the trimmed text after checking that BigDecimal can parse it: " 100 " becomes "100",
     * while "abc" throws NumberFormatException. Null passes through as null.
     */
    private static String numericValue(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        new BigDecimal(trimmed);
        return trimmed;
    }

    /**
     * Reads the custom field definitions with OBJECTTYPE 1, joined through RelationshipTable to
     * FieldsMetaData; writeCustomFields uses each key as an incoming field name and its value as
     * the column to set.
     */
    private Map<String,String> getCustomFieldAliasMap() {
        String query = "select FIELDNAME, ALIASNAME from CustomFieldsDefinition INNER JOIN RelationshipTable ON CustomFieldsDefinition.CUSTOMFIELDID= RelationshipTable.CUSTOMFIELDID INNER JOIN FieldsMetaData ON RelationshipTable.ID=FieldsMetaData.ID where CustomFieldsDefinition.OBJECTTYPE = 1";
    Map<String,String> fieldAlias = migrationUtil.queryDataMap(query);
        return fieldAlias;
    }
}
