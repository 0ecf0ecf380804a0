/*
 * Builds the source-side queries for each node module and hands them to migrationUtil, which fills
 * the shared swDO. collectSWData resolves the module and runs the fetch, and storeSWData passes
 * the filled object on to swWriter. getBasicDetails reports a node count for display.
 */
package com.calvodex.opmanager.server.sw;

import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * NodesData table is used to fetch node details from SW. Each module in this
 * class will have custom implementation.
 */
public class SWNodeDataFetcher extends SWDataFetcher {

    public SWNodeDataFetcher(String module, String moduleType) {
        super(module, moduleType);
    }
    
    @Override
    public Map getBasicDetails() {
        Map<String, String> nodeMap = new HashMap<>();
        // Counts only rows with subtype SNMP, ICMP or WMI; the count is stored as a string under a
        // localized label.
        String query = "select COUNT(*) from NodesData where EntityType='Orion.Nodes' and (ObjectSubType = 'SNMP' OR ObjectSubType = 'ICMP' OR ObjectSubType = 'WMI')";

        int nodeCount = migrationUtil.executeCount(query);
        nodeMap.put(NmsUtil.GetString("webclient.swmigration.count.nodes"), nodeCount+"");
        
        return nodeMap;
    }
    
    @Override
    SWDataObject collectSWData() throws Exception {
        // module is set by the constructor; a name that is not a NodeModules constant makes
        // valueOf throw.
        SWConstants.NodeModules moduleName = SWConstants.NodeModules.valueOf(module);

        doFetch(moduleName);

        // Returns the same swDO that doFetch filled through migrationUtil, not a new object.
        return swDO;
    }

    @Override
    Map<String, Object> storeSWData(SWDataObject swDO) throws Exception {
        this.swWriter.writeData(swDO);
        // Always returns null; the writer's database changes are the only result.
        return null;
    }

    private void doFetch(SWConstants.NodeModules moduleName) throws Exception {
        List<String> queryList = null;

        // Each case sets its queries on swDO before asking migrationUtil to run them, since the
        // util reads them from swDO.query or swDO.opmQuery.
        switch (moduleName) {
            
            case NODE_MO:
                queryList = new LinkedList<>();
                // The first query reads node identity, SNMP settings and credentials; the second
                // pairs each node with the name of its WMI credential.
                queryList.add("select NodeID,ObjectSubType,IP_Address,IP_Address_Type,"
                        + "DNS,MachineType, "
                                + "Community,RWCommunity,SysName, Description, Vendor,"
                                + "SysObjectID,PollInterval,AgentPort,SNMPV2Only,"
                                + "SNMPVersion,SNMPV3Username,SNMPV3Context,"
                                + "SNMPV3PrivMethod,SNMPV3PrivKey,SNMPV3PrivKeyIsPwd,"
                                + "SNMPV3AuthMethod,SNMPV3AuthKey,SNMPV3AuthKeyIsPwd,TotalMemory from NodesData where EntityType='Orion.Nodes' and (ObjectSubType = 'SNMP' OR ObjectSubType = 'ICMP' OR ObjectSubType = 'ICMP' OR ObjectSubType = 'WMI')");
                queryList.add("select Name,NodeID,SettingName,SettingValue from NodeSettings inner join credential on credential.ID=NodeSettings.SettingValue where SettingName='WMICredential'");

                swDO.query = queryList;
                // Only this module attaches default node properties to swDO.
                swDO.defaultProps = migrationUtil.getDefaultNodeProps();

                migrationUtil.querySWData(swDO);
                break;

            case NODE_VLAN:
                queryList = new LinkedList<>();
                queryList.add("select NodeID,VlanId,VlanName,VlanIfIndex,VlanStatus from NodeVlans");
                swDO.query = queryList;
                migrationUtil.querySWData(swDO);
                break;

            case DEPENDENCY:
                queryList = new LinkedList<>();
                // Keeps only dependencies whose parent and child are both node entities.
                queryList.add("select Name,ParentUri,ChildUri from Dependencies where ParentEntityType='Orion.Nodes' and ChildEntityType='Orion.Nodes'");
                swDO.query = queryList;

                migrationUtil.querySWData(swDO);
                break;
                
            case NODE_CUSTOMFIELD:
                queryList = new LinkedList<>();
                queryList.add("select * from NodesCustomProperties");
                swDO.query = queryList;
                migrationUtil.querySWData(swDO);
                break;
                
            case NODE_MONITORS:
                queryList = new LinkedList<>();
                // Unlike the other cases, this reads the local mapping of migrated nodes, so it
                // sets opmQuery and calls queryOpmData. Rows exist only for nodes that an earlier
                // node migration recorded.
                queryList.add("select mo.name, sw.moid, sw.objid, mo.type from SWMigrationObjects sw inner join ManagedObject mo on mo.moid=sw.moid where objtype="+SW_NODE);
		swDO.opmQuery = queryList;
		migrationUtil.queryOpmData(swDO);
                break;
                
            case NODE_THRESHOLD:
                queryList = new LinkedList<>();
                // InstanceId is returned under the name NodeID, the same column name the other
                // node queries use.
                queryList.add("select InstanceId as NodeID, ThresholdNameId, ThresholdOperator, Warning, Critical from Thresholds");
                swDO.query = queryList;
                migrationUtil.querySWData(swDO);
                break;
                
        }

    }

}
