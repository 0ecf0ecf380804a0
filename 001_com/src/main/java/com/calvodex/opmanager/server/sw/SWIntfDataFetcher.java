/*
 * Fetches interface data for migration. getBasicDetails counts the source interfaces.
 * collectSWData maps the module string to an IntfModules constant and fills the inherited swDO,
 * which storeSWData then passes to swWriter. For both modules the local query runs first, listing
 * objects from SWMigrationObjects with their name, community and SNMP port, and the source
 * Interfaces rows are read after it.
 */
package com.calvodex.opmanager.server.sw;

import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SWIntfDataFetcher extends SWDataFetcher {

    public SWIntfDataFetcher(String module, String moduleType){
        super(module, moduleType);
    }

    @Override
    public Map getBasicDetails(){
        Map<String, String> intfMap = new HashMap<>();
        String query = "select COUNT(*) from Interfaces";
        int intfCount = migrationUtil.executeCount(query);
        intfMap.put(NmsUtil.GetString("webclient.swmigration.count.intf"), intfCount+"");
        return intfMap;
    }

    @Override
    SWDataObject collectSWData() throws Exception {
        // An unknown module string makes valueOf throw IllegalArgumentException before any query
        // runs.
        SWConstants.IntfModules moduleName = SWConstants.IntfModules.valueOf(module);
        doFetch(moduleName);
        return swDO;
    }

    @Override
    Map<String, Object> storeSWData(SWDataObject swDO) throws Exception {
        swWriter.writeData(swDO);
        return null;
    }

    private void doFetch(SWConstants.IntfModules moduleName) throws Exception{
        List<String> queryList = null;
        switch(moduleName){
        case INTF_MO:
            queryList = new LinkedList<>();
            // Local rows are limited to SWMigrationObjects entries of type SW_NODE, joined to
            // ManagedObject and TopoObject by moid and name.
            queryList.add("select mo.name, sw.moid, sw.objid, tp.community, tp.snmpport from SWMigrationObjects sw inner join ManagedObject mo on mo.moid=sw.moid inner join TopoObject tp on mo.name = tp.name where objtype="+SW_NODE);
            swDO.opmQuery = queryList;
            migrationUtil.queryOpmData(swDO);
            // A new list is built rather than reusing the one now held in swDO.opmQuery, so the
            // local query list stays unchanged.
            queryList = new LinkedList<>();
            queryList.add("select NodeID, InterfaceID, InterfaceName, InterfaceIndex, InterfaceType, InterfaceTypeName, InterfaceTypeDescription, InterfaceSpeed, PhysicalAddress, AdminStatus, OperStatus, PollInterval,InterfaceAlias, IfName from Interfaces"); 
            swDO.query = queryList;
            migrationUtil.querySWData(swDO);
            break;
        case INTF_CUSTOMFIELD:
            queryList = new LinkedList<>();
            // The custom field module lists objects of type SW_INTF instead, and it reads every
            // Interfaces column rather than the fixed set used for INTF_MO.
            queryList.add("select mo.name, sw.moid, sw.objid, tp.community, tp.snmpport from SWMigrationObjects sw inner join ManagedObject mo on mo.moid=sw.moid inner join TopoObject tp on mo.name = tp.name  where objtype="+SW_INTF);
            swDO.opmQuery = queryList;
            migrationUtil.queryOpmData(swDO);
            queryList = new LinkedList<>();
            queryList.add("select * from Interfaces"); 
            swDO.query = queryList;
            migrationUtil.querySWData(swDO);
            break;
        }
    }



}
