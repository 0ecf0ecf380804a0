/*
 * Migrates node records from another monitoring product's export into OpManager's database, one
 * module at a time. writeData picks a handler from the module name carried by the data object.
 * Node import derives each device's /24 network, creates that network row if absent, and then
 * inserts the device's rows in one batch; devices whose insert fails are passed to network
 * discovery instead. The later modules (dependencies, custom fields, device types) look devices up
 * by names the node import already wrote, so they depend on that import having run first.
 */
package com.calvodex.opmanager.server.sw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.devicetype.ApplyDeviceType;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.RunPoll;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.FoundFilterList;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class SWNodeDataWriter extends SWDataWriter{


	public void writeData(SWDataObject swDO) throws Exception{
		try{
			// valueOf throws for a module name with no matching constant; the catch below logs it
			// and rethrows, so the caller sees the failure.
			SWConstants.NodeModules moduleName = SWConstants.NodeModules.valueOf( swDO.moduleName );
			switch( moduleName ){
			case NODE_MO:	writeNodeMODetails(swDO);
			break;
			case DEPENDENCY: writeDependency(swDO);
			break;
			case NODE_CUSTOMFIELD : writeCustomFields(swDO);
			break;
			case NODE_MONITORS : writeMonitors(swDO);
			break;
			case NODE_VLAN : writeVLANs(swDO);
			default:
				break;
			}
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Error while executing NodeDataWriter : ");
			throw ex;
		}
	}

	/**
	 * The node rows come from "data1" and the per-node WMI setting rows from "data2". Each node is
	 * handled independently, so one failure does not stop the rest.
	 */
	private void writeNodeMODetails(SWDataObject swDO) throws Exception{
		List failedDevices = new ArrayList();
		Map<String,Object> nodeMoData = swDO.swData;
		List<Map<String,String>> nodeData = (List<Map<String,String>>)nodeMoData.get("data1");
		logger.log(Level.INFO, "SWNodeDataWriter SW Data : "+nodeData);
		List<Map<String,String>> wmiList = (List<Map<String,String>>)nodeMoData.get("data2");
		logger.log(Level.INFO, "SWNodeDataWriter wmiList Data : "+wmiList);
		Map<String, Map<String, String>> wmiData = reArrangeWMIData(wmiList);
		for(Map<String,String> moDetails : nodeData){
			// addNetwork must run first: it stores the derived "network" value in moDetails, and
			// addNode reads that value for the IpAddress row. Its return value is not checked
			// here.
			addNetwork(moDetails);
			boolean isAdded = addNode(moDetails,wmiData);
			if(!isAdded){
				String ipAddress = moDetails.get("ip_address");
				failedDevices.add(ipAddress);
			}
		}
		logger.log(Level.INFO, "SWNodeDataWriter sw devices failed in OpManager : "+failedDevices);
		// Devices that could not be inserted directly are handed to network discovery, keyed by IP
		// address.
		if(!failedDevices.isEmpty()){
			migrationUtil.startNetworkDiscovery(failedDevices);
		}
	}
	
	/**
	 * Groups WMI setting rows by "nodeid" into one map per node. Each setting row adds its
	 * settingname/settingvalue pair to the node's accumulated map, and that map is then copied
	 * over the current row. Example: rows {nodeid=7, settingname=A, settingvalue=1, name=x} then
	 * {nodeid=7, settingname=B, settingvalue=2} leave node 7 mapped to the second row holding A=1,
	 * B=2, name=x. Because of putAll, same-named columns such as settingname come from the node's
	 * first row. An empty list yields an empty map.
	 */
	private Map<String, Map<String, String>> reArrangeWMIData(List<Map<String, String>> wmiList) throws Exception{
		Map<String, Map<String, String>> tempData = new HashMap<String, Map<String, String>>();
		for(Map<String, String> tempMap : wmiList){
			String nodeId = tempMap.get("nodeid");
			Map<String, String> wmiData = tempData.get(nodeId);
			wmiData = wmiData == null ? new HashMap<String, String>() : wmiData;
			String keyName = tempMap.get("settingname");
			String value = tempMap.get("settingvalue");
			wmiData.put(keyName, value);
			tempMap.putAll(wmiData);
			tempData.put(nodeId, tempMap);
		}
		return tempData;
	}

	/**
	 * Returns true when the network already exists or was inserted. It returns false when no
	 * managed-object id could be allocated (-1) or when any step throws, including getNetwork on
	 * an address with fewer than three dotted parts.
	 */
	private boolean addNetwork(Map<String,String> moDetails) throws Exception{
		try{
			String ipAddress = moDetails.get("ip_address");
			logger.log(Level.INFO, "SWNodeDataWriter ipAddress : "+ipAddress);
			String network = getNetwork(ipAddress);
			logger.log(Level.INFO, "SWNodeDataWriter network : "+network);
			moDetails.put("network", network);
			boolean networkExists = isNetworkExists(network);
			logger.log(Level.INFO, "SWNodeDataWriter networkExists : "+networkExists);
			if(networkExists){
				return true;
			}
			Long moId = migrationUtil.addManagedObjectID();
			if(moId!=-1){
				long currTime = System.currentTimeMillis();	
				// The network name is used as both name and display name, and the same timestamp
				// fills both time columns.
				String query1 = "insert into ManagedObject values ('"
						+network+"','"+network+"','NULL','Network','true',5,1,0,1800,'"+currTime+"','"+currTime+"','max','null','Network','NULL','NULL','false','true', 'false',1,"+moId+",0,0)";
				String query2 = "insert into Network values ('"+network+"','false',1,'NULL','null','')";
				List<String> networkQuries = new ArrayList<String>(2);
				networkQuries.add(query1);
				networkQuries.add(query2);
				migrationUtil.executeQueries(networkQuries);
				return true;
			}
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Error while adding network",ex);
		}
		return false;
	}

	/**
	 * Builds every row for one device and runs them together through executeTransQueries. Any
	 * exception, such as a missing "dns" or "vendor" value, is logged and yields false, which
	 * sends the device to discovery.
	 */
	private boolean addNode(Map<String,String> moDetails, Map<String, Map<String, String>> wmiData) {
		try {
			logger.log(Level.INFO, "SWNodeDataWriter moDetails : "+moDetails);
			String dnsName = moDetails.get("dns").toLowerCase();
			dnsName = migrationUtil.removeDotAtEnd(dnsName);

			String pollInterval = moDetails.get("pollinterval");
			// A blank or missing interval defaults to 300. The value is written back because
			// getStatPDQuery reads "pollinterval" from the map.
			pollInterval = (pollInterval==null || pollInterval.trim().equals(""))?"300":pollInterval;
			moDetails.put("pollinterval",pollInterval);

			String machineType = moDetails.get("machinetype");
			String ipAddress = moDetails.get("ip_address");
			// The name is lowercased and its trailing dot removed before this blank check, so a
			// blank DNS name falls back to the IP address.
			dnsName = (dnsName == null || dnsName.trim().equals("")) ? ipAddress : dnsName;

			String objectSubType = moDetails.get("objectsubtype");
			String network = moDetails.get("network");
			boolean snmpDevice = "SNMP".equals(objectSubType);
			String community = "public";
			String port = "161";
			String snmpVersion = "";
			String isSnmp = "false";
			// Non-SNMP devices keep the defaults "public" and 161. For SNMP devices any version
			// other than "2" is treated as v3.
			if(snmpDevice){
				community = moDetails.get("community");
				port = moDetails.get("agentport");
				snmpVersion = moDetails.get("snmpversion");	
				snmpVersion = snmpVersion.equals("2") ? "v2" : "v3";
				isSnmp = "true";
			}
			// These are written back for getStatPDQuery and getCredentialQuery, which read them
			// from the map.
			moDetails.put("community",community);
			moDetails.put("agentport",port);
			moDetails.put("issnmp",isSnmp);
			Long moId = migrationUtil.addManagedObjectID();
			// -1 means no managed-object id was available; the device is reported as failed before
			// any row is written.
			if (moId == -1) {
				return false;
			}
			moDetails.put("moid",moId+"");

			String vendorName = moDetails.get("vendor");
			// The OS column is set only when the vendor is exactly "windows", ignoring case;
			// otherwise it stays empty.
			String os = vendorName.equalsIgnoreCase("windows") ? "Windows" : "";
			String sysName = moDetails.get("sysname");
			String nodeId = moDetails.get("nodeid");
			String sysObjectId = moDetails.get("sysobjectid");
			String desc = moDetails.get("description");
			long currTime = System.currentTimeMillis();
			Map<String, String> vendorDetails = getVendorDetails(sysObjectId, vendorName, machineType, desc);
			logger.log(Level.INFO,"SWNodeDataWriter vendorDetails : "+vendorDetails);
			String category = vendorDetails.get("categoryname");
			// Missing lookup values fall back to "Unknown", and a missing vendor id becomes -1.
			category = category==null ? "Unknown" : category;
			String devicetype = vendorDetails.get("devicetype");
			devicetype = devicetype==null ? "Unknown" : devicetype;
			vendorName = vendorDetails.get("name");
			String vId = vendorDetails.get("vendorid");
			Long vendorId = vId == null ? -1l : Long.parseLong(vId);

			List<String> queries = new ArrayList<String>();

			String moQuery = "insert into ManagedObject values ('"
					+ dnsName
					+ "','"
					+ dnsName
					+ "','NULL','"
					+ devicetype
					+"','true',5,1,0,"
					+pollInterval+",'"
					+ currTime
					+"','"+currTime+"','usertest','com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller','OpManagerObject','NULL','NULL','true','true', 'false',1,"
					+ moId +",0,0)";

			String topoQuery = "insert into TopoObject values ('"
					+ dnsName
					+ "','"
					+ ipAddress
					+ "','255.255.255.0','" + community + "','" + community
					+ "'," + port + ",'false','','NULL','" + snmpVersion
					+ "','','','" + isSnmp + "','true','false','false',5,0,'NULL','false')";

			String nodeQuery = "insert into Node values ('" + dnsName
					+ "','false','NULL','" + dnsName + "')";

			String ipQuery = "insert into IpAddress values ('IF-" + dnsName
					+ "','" + dnsName + "','" + network + "','NULL')";

			String opmQuery = "insert into OpManagerObject values ('" + dnsName
					+ "','NULL','',0,0,0,'false','" + category + "','" + os
					+ "','','ISO-8859-1',0," + vendorId + ",'-1')";

			String snmpNodeQuery = "insert into SnmpNode values ('" + dnsName
					+ "','255.255.255.0','','" + sysName + "','" + sysObjectId
					+ "','NULL','false')";

			String availabilityQuery = "insert into AvailabilityElementID values ("
					+moId+")";

			// This insert reads the raw "dns" value from the map, not the lowercased name the
			// other rows use.
			String pdQuery = getStatPDQuery(moDetails);
			String credentialQuery = getCredentialQuery(snmpDevice, moDetails, wmiData);

			// This row links the new name and moId to the source node id, which writeDependency
			// later uses to match ids to names.
			String swQuery = "insert into SWMigrationObjects values ('"
					+ dnsName + "'," + moId+ "," + SWConstants.SW_NODE
					+ ", " + nodeId + ")";

			queries.add(moQuery);
			queries.add(topoQuery);
			queries.add(ipQuery);
			queries.add(opmQuery);
			queries.add(nodeQuery);
			queries.add(snmpNodeQuery);
			queries.add(availabilityQuery);
			queries.add(pdQuery);
			// A credential mapping is added only when a matching stored credential was found.
			if(credentialQuery != null){
				queries.add(credentialQuery);	
			}
			queries.add(swQuery);

			migrationUtil.executeTransQueries(queries);

			// The scheduler is told about the new poll using the same timestamp written into the
			// rows.
			RunPoll.notifySchedulerAboutNewPoll(currTime);

			return true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error while adding Node : "+moDetails,ex);
		}
		return false;
	}


	/**
	 * Returns an insert that links the device's moid to an existing credential id, or null when
	 * none matches. Non-SNMP devices look for a CredentialManager entry named "SW_WMI" plus the
	 * node's WMI "name" value. SNMP v2 devices match on read community and port, and v3 devices on
	 * user name, port and context.
	 */
	private String getCredentialQuery(boolean snmpDevice, Map<String,String> moDetails, Map<String, Map<String, String>> wmiData) throws Exception{
		String nodeId = moDetails.get("nodeid");
		String moId = moDetails.get("moid");
		String query = "insert into ";
		if(!snmpDevice){
			Map<String, String> wmiMap = wmiData.get(nodeId);
			if(wmiMap != null){
				String value = wmiMap.get("WMICredential");
				String name = "SW_WMI" + wmiMap.get("name");
				String credQuery = "select credentialid from CredentialManager where credentialname='"
						+name+"'";
				Map<String,String> data = migrationUtil.queryData(credQuery);
				String credentialId = data.get("credentialid");
				if(credentialId != null){
					query += " WMICredentialMap values ("+moId+","+credentialId+")";
					return query;
				}
			}
			return null;
		}
		String snmpVersion = moDetails.get("snmpversion");
		if(snmpVersion.equals("2")){
			String community = moDetails.get("community");
			String port = moDetails.get("agentport");
			String credQuery = "select credentialid from SnmpCredentialDetails where readcommunity='"
					+community+"' and port="+port;
			Map<String,String> data = migrationUtil.queryData(credQuery);
			String credentialId = data.get("credentialid");
			if(credentialId != null){
				query += " SnmpCredentialMap values ("+moId+","+credentialId+")";	
				return query;
			}
		}else{
			String port = moDetails.get("agentport");
			String context = moDetails.get("snmpv3context");
			String userName = moDetails.get("snmpv3username");
			String credQuery = "select credentialid from SnmpV3CredentialDetails where username='"
					+userName+"' and port="+port+" and contextname='"+context+"'";
			Map<String,String> data = migrationUtil.queryData(credQuery);
			String credentialId = data.get("credentialid");
			if(credentialId != null){
				query += " SnmpCredentialMap values ("+moId+","+credentialId+")";	
				return query;
			}
		}
		return null;
	}

	private Map<String,String> getVendorDetails(String sysOid, String vendorName, String machineType, String desc) throws Exception{
		Map<String,String> data = Collections.EMPTY_MAP;
		try {
			String deviceType = "Unknown";
			// A sysObjectID is looked up with a leading dot added; without one, the type is
			// guessed from the Windows machine-type text.
			if(sysOid != null && !sysOid.trim().isEmpty()){
				deviceType = getDeviceType("." + sysOid, desc);	
			}else{
				data = getWindowsDeviceType(vendorName, machineType, desc);
				deviceType = data.get("devicetype");				
			}
			String query = "select DEVICETYPE,DevicePackageToVendor.VENDORID,NAME,CategoryDefinition.CATEGORYID, CATEGORYNAME from DevicePackage inner join DevicePackageToVendor on "
					+"DevicePackageToVendor.DEVICETYPEID=DevicePackage.DEVICETYPEID inner join VENDORDETAILS on VENDORDETAILS.VENDORID = DevicePackageToVendor.VENDORID inner join "
					+"DevicePackageToCategory on DevicePackage.DEVICETYPEID=DevicePackageToCategory.DEVICETYPEID inner join CategoryDefinition on CategoryDefinition.CATEGORYID="
					+"DevicePackageToCategory.CATEGORYID WHERE DevicePackage.DEVICETYPE = '"+ deviceType + "'";

			// A null result gets the fallback map below. A non-null map missing keys leaves
			// addNode's own defaults ("Unknown", vendor id -1) to apply.
			data = migrationUtil.queryData(query);
			logger.log(Level.INFO, "getVendorDetails deviceType::::" + deviceType);
			if (data == null){
				data = new HashMap<String, String>();
				data.put("devicetype", machineType);
				data.put("name", vendorName);
				data.put("vendorid", "0");
				data.put("categoryname", "Unknown");
			}
			return data;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error while getting vendor details : "+ex);
			throw ex;
		}
	}
	
	/**
	 * Takes the first entry contained in machineType, matching case-sensitively, so longer names
	 * must come before their prefixes. Example: "Microsoft Windows 2008 R2 Server" yields "Windows
	 * 2008 R2", because it is checked before "Windows 2008". Returns "Unknown" when nothing
	 * matches.
	 */
	private Map<String,String> getWindowsDeviceType(String vendor, String machineType, String desc) throws Exception{
		Map<String,String> data = new HashMap<String, String>();
		String[] deviceTypes = {"Windows 2008 R2", "Windows 2012 R2", "Windows 2012", "Windows 2008", "Windows 8", "Windows 7",
				"Windows Vista", "Windows XP", "Windows 2003", "Windows 2000", "WindowsNT", "Windows 98"};
		String type = "Unknown";
		for(String deviceType : deviceTypes){
			if(machineType.indexOf(deviceType) > -1){
				type = deviceType;
				break;
			}
		}
		data.put("devicetype", type);
		return data;
	}

	private String getDeviceType(String sysOid, String desc) {
		try {
			FoundFilterList fFilterList = DBServer.filterList;
			// These two sysObjectID patterns are resolved together with the description through
			// getWindowsVersion. All others use the first device type of the nearest known OID.
			if (sysOid.startsWith(".1.3.6.1.4.1.311.1.1.3.")
					|| sysOid.equals(".1.3.6.1.4.1.8072.3.2.13")) {
				return fFilterList.getWindowsVersion(sysOid, desc);
			} else {
				List deviceTypeList = fFilterList.getDeviceType(fFilterList
						.getNearestOID(sysOid));
				return (String) deviceTypeList.get(0);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error while getting device type : ", ex);
		}
		// Any lookup failure, for example an empty device-type list, yields "Unknown".
		return "Unknown";
	}

	/**
	 * Builds the 'stat' PolledData row that status-polls the device, using a fresh id from PollMgr
	 * and the device's community, interval and port. Errors are rethrown so addNode fails the
	 * device.
	 */
	private String getStatPDQuery(Map<String,String> moDetails) throws Exception{
		try {
			String pdQuery = "select max(id) as id from PolledData";

			Long pdId = PollMgr.getNextPollId();
			String dnsName = moDetails.get("dns");
			String community = moDetails.get("community");
			String pollInterval = moDetails.get("pollinterval");
			String agentPort = moDetails.get("agentport");
			long currTime = System.currentTimeMillis();

			String pdInsertQuery = "insert into PolledData values "
					+ "('stat',"
					+ pdId
					+ ",'"
					+ dnsName
					+ "','"
					+ community
					+ "',"
					+ pollInterval
					+ ",'true','2.2.1.16','false','','true','false','true',5,1,'false','false',"
					+ agentPort
					+ ",'','default',0,0,"
					+ currTime
					+ ",'OpManagerDeviceStatusPoll','','"
					+ dnsName
					+ "','','STATSDATA%','',0,1,'NULL','"
					+ dnsName
					+ "','SPOLL',1,0,'false','','','',5,0)";
			return pdInsertQuery;
		} catch (Exception ex) {

			logger.log(Level.SEVERE, "Error while getting pd query : ", ex);
			throw ex;
		}
	}

	private String getNetwork(String ipAddress) throws Exception{
		StringTokenizer token = new StringTokenizer(ipAddress, ".");
		String network = "";

		for (int i = 0; i < 3; i++) {
			if (network.equals("")) {
				network = token.nextToken();
			} else {
				network = network + "." + token.nextToken();
			}
		}
		network = network + ".0";
		return network;
	}

	/**
	 * Any ManagedObject row of type Network with this name counts as existing.
	 */
	private boolean isNetworkExists(String network) {
		String query = "select * from ManagedObject where name ='" + network + "' and type='Network'";
		Map<String, String> data = migrationUtil.queryData(query);
		if (data.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Each entry's parent and child URIs end in "NodeID=<id>". Everything after the marker is
	 * taken as the source node id, so ".../NodeID=42" gives "42". Both ids are mapped to OpManager
	 * names through the SWMigrationObjects rows written by addNode. The dependency is updated only
	 * when both are found, and a failing entry is logged and skipped.
	 */
	private void writeDependency(SWDataObject swDO) {
		Map<String,Object> depData = swDO.swData;
		List<Map<String,String>> depList = (List<Map<String,String>>)depData.get("data1");
		if(depList == null){
			return;
		}
		for(Map<String,String> depMap : depList){
			try {
				String parentPath = depMap.get("parenturi");
				String childPath = depMap.get("childuri");
				String nodeId = "NodeID=";
				int len = nodeId.length();
				int pIdx = parentPath.indexOf(nodeId);
				String parentId = parentPath.substring(pIdx+len, parentPath.length());
				int cIdx = childPath.indexOf(nodeId);
				String childId = childPath.substring(cIdx+len, childPath.length());
				String query = "select moname, moid, objid from SWMigrationObjects where (objid="
						+parentId+" or objid="+childId+") and objtype="+SW_NODE;
				List<Map<String,String>> data = migrationUtil.getQueryData(query);
				String parentName = null;
				String childName = null;
				for(Map<String,String> map : data){
					String node = map.get("objid");
					if(node.equals(parentId)){
						parentName = map.get("moname");
					}else if(node.equals(childId)){
						childName = map.get("moname");
					}
				}
				if(parentName != null && childName != null){
					logger.log(Level.INFO, "Dependency is going to update for "+childName+" with parent "+parentName);
					updateDependency(parentName, childName);
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Error while updating dependency : ", ex);
			}
		}
	}

	/**
	 * Records the parent's name in the child's dependent column.
	 */
	private void updateDependency(String parentName, String childName) throws Exception{
		try {
			String query="update OpManagerObject set dependent='"
					+parentName+"' where name='"+childName+"'";
			migrationUtil.executeQuery(query);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error while executing update query for dependency ");
			throw ex;
		}
	}

	/**
	 * Copies custom-field values into each device's CustomFieldsForDevices row, updating an
	 * existing row or adding a new one. Only source keys present in the alias map are copied, and
	 * null values are skipped. A device with nothing to copy is not written, and errors are logged
	 * per device so the loop continues.
	 */
	private void writeCustomFields(SWDataObject swDO) throws Exception{
		Map<String,Object> swData = swDO.swData;
		List<Map<String,String>> nodeCustomList = (List<Map<String,String>>)swData.get("data1");
		if(nodeCustomList == null){
			return;
		}
		String tableName = "CustomFieldsForDevices";
		logger.log(Level.INFO, "SWNodeSataWriter nodeCustomList::::"+nodeCustomList);
		Map<String,String> fieldAliasMap = getCustomFieldAliasMap();
		DataObject dObj = null;
		for(Map<String,String> customFiled : nodeCustomList){
			try {
				String deviceName = customFiled.get("dns");
				String value = "";
				boolean rowFlag = false;
				boolean isUpdate = false;
				dObj = getDOForDevice(deviceName, tableName);
				Row row=null;
				if(!dObj.isEmpty()){
					row = dObj.getRow(tableName);
					isUpdate=true;
				}else{
					row = new Row(tableName);
					row.set("DEVICENAME", deviceName);
				}

				for(Map.Entry<String, String> entry : customFiled.entrySet()){
					String key = entry.getKey();
					String aliasName = fieldAliasMap.get(key);
					if(aliasName == null){
						continue;
					}
					value = entry.getValue();
					if(value != null){
						row.set(aliasName, value);
						rowFlag = true;	
					}
				}
				if(!rowFlag){
					continue;	
				}
				if(isUpdate){
					dObj.updateRow(row);
				}else{
					dObj.addRow(row);
				}
				DataAccess.update(dObj);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Error while adding custom field : "+customFiled,ex);
			}
		}
	}

	/**
	 * Selects rows whose DEVICENAME equals the given name; an empty DataObject means the device
	 * has no row yet.
	 */
	private DataObject getDOForDevice(String deviceName, String tableName) throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
		sq.addSelectColumn(new Column(tableName, "DEVICENAME"));
		sq.setCriteria(new Criteria(new Column(tableName,"DEVICENAME"),deviceName,0));

		DataObject dObj = DataAccess.get(sq);
		return dObj;
	}

	/**
	 * Maps each custom field name to its column alias for device-type custom fields (OBJECTTYPE
	 * 1).
	 */
	private Map<String,String> getCustomFieldAliasMap(){
		String query = "select FIELDNAME, ALIASNAME from CustomFieldsDefinition INNER JOIN RelationshipTable ON CustomFieldsDefinition.CUSTOMFIELDID="
				+ "RelationshipTable.CUSTOMFIELDID INNER JOIN FieldsMetaData ON RelationshipTable.ID=FieldsMetaData.ID where CustomFieldsDefinition.OBJECTTYPE = 1";

		Map<String,String> fieldAlias = migrationUtil.queryDataMap(query);
		return fieldAlias;
	}

	/**
	 * Reads device names and types from opmData, not swData, and applies each known type. Devices
	 * typed "Unknown" are left as they are.
	 */
	private void writeMonitors(SWDataObject swDO) throws Exception{
		Map<String,Object> opmData = swDO.opmData;
		List<Map<String,String>> nodeMOList = (List<Map<String,String>>)opmData.get("data1");
		if(nodeMOList == null){
			return;
		}
		for(Map<String,String> nodes : nodeMOList){
			String deviceName = nodes.get("name");
			String type = nodes.get("type");
			if(type.equals("Unknown")){
				continue;
			}
			applyDeviceType(deviceName, type);
		}
	}

	/**
	 * Failures are only logged, so one device's error does not stop the others.
	 */
	private void applyDeviceType(String deviceName, String type){
		try{
			logger.log(Level.INFO," DT apply Device Name : "+deviceName);
			logger.log(Level.INFO," DT apply Device type : "+type);
			ApplyDeviceType adt = new ApplyDeviceType();
			adt.applyDeviceType(deviceName, type);
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Error while applying DT ");	
		}
	}

	private void writeVLANs(SWDataObject swDO) throws Exception{

	}

}
