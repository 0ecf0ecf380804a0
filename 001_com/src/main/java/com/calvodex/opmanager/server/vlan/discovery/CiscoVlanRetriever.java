/*
 * Collects a switch's VLAN membership over SNMP. Each update method walks one fixed OID through
 * util.getOidResultMap against snmpTarget and stores the resulting map in the inherited
 * vlanMembers holder. updatePortAndIndex iterates the VLAN index-name map from vlanMembers, so
 * updateVlanIndexName has to run before it. getVlanProps then reads the stored maps back and joins
 * them into one Properties per VLAN, keyed by the numeric VLAN index.
 */
package com.calvodex.opmanager.server.vlan.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class CiscoVlanRetriever
		extends DefaultVlanRetriever {
	
	public CiscoVlanRetriever(VlanDiscoveryParams vlanDiscoveryParams) {
		super(vlanDiscoveryParams);
	}
	
	@Override
	public void updateVlanIndexName() {
		Map<String,String> indexNameMap = util.getOidResultMap(snmpTarget,".1.3.6.1.4.1.9.9.46.1.3.1.1.4");
		// A null walk result leaves whatever name map vlanMembers already holds untouched.
		if(indexNameMap==null){
			return;
		}
		Map<String,String>  vlanIndexNameMap = new HashMap<String,String>(indexNameMap.size());
		
		for(Entry<String, String> vlanIndexName:indexNameMap.entrySet()) {
			String vlanIndexNum = vlanIndexName.getKey();
			// substring(2) drops the first two characters of the returned key, so a key "1.10"
			// becomes VLAN index "10"; a key shorter than two characters throws here, and nothing
			// in this method catches it.
			vlanIndexNum = vlanIndexNum.substring(2);
			vlanIndexNameMap.put(vlanIndexNum,vlanIndexName.getValue());	
		}
		OpManagerLogger.printLog(1, "VlanDiscovery CiscoVlanRetriever vlanIndexNameMap::::"+vlanIndexNameMap);
		vlanMembers.setVlanIndexNameMap(vlanIndexNameMap);
	}
	
	@Override
	public void updateVlanIndexStatus() {
		// The walk result is stored exactly as returned, including null.
		Map<String,String>  vlanIndexStatusMap = util.getOidResultMap(snmpTarget,".1.3.6.1.4.1.9.9.68.1.2.2.1.3");
		OpManagerLogger.printLog(1, "VlanDiscovery CiscoVlanRetriever vlanIndexStatusMap::::"+vlanIndexStatusMap);
		vlanMembers.setVlanIndexStatusMap(vlanIndexStatusMap);
	}
	
	@Override
	public void updateIfIndexAndVlanIndex() {
		Map<String,String>  vlanIfIndex = util.getOidResultMap(snmpTarget,".1.3.6.1.4.1.9.9.46.1.3.1.1.18");
	if(vlanIfIndex==null){
			return;
		}
		Map<String,String> vlanIndexVsIfIndex = new  HashMap<String,String>(vlanIfIndex.size());
		for(Entry<String, String> vlanIfIndexes:vlanIfIndex.entrySet()){
			String vlanIndex = vlanIfIndexes.getKey();
			// The same two-character trim as in updateVlanIndexName, e.g. "1.20" becomes "20".
			vlanIndex = vlanIndex.substring(2);
			String ifIndex = vlanIfIndexes.getValue();
			vlanIndexVsIfIndex.put(vlanIndex, ifIndex);
		}
		OpManagerLogger.printLog(1, "VlanDiscovery CiscoVlanRetriever vlanIndexVsIfIndex::::"+vlanIndexVsIfIndex);
	}
	
	@Override
	public void updatePortAndVlanIndex() {
		// Stored unchanged; getVlanProps later splits its values on commas.
		Map<String,String> portVsVlanIndex = util.getOidResultMap(snmpTarget,".1.3.6.1.4.1.9.9.68.1.2.2.1.2");
		OpManagerLogger.printLog(1, "VlanDiscovery CiscoVlanRetriever portVsVlanIndex::::"+portVsVlanIndex);
		vlanMembers.setPortVlanIndexMap(portVsVlanIndex); 
	}
	
	@Override
	public void updatePortAndIndex() {
		Map<String,String> portVsIfIndexMap = new HashMap<String,String>();
		Map<String,String> indexMap = vlanMembers.getVlanIndexNameMap();
		Map<String,String> portVsIfIndex = util.getOidResultMap(snmpTarget,".1.3.6.1.2.1.17.1.4.1.2");
		// The walk with the plain community is merged first, and each per-VLAN walk is put on top,
		// so a port key that repeats keeps the value from the last VLAN read.
		portVsIfIndexMap.putAll(portVsIfIndex);
		// The base community is captured once so that every VLAN suffix is appended to it, rather
		// than to the previous suffixed value.
		String community = snmpTarget.getCommunity();
		Map<String,String> vlanIndexIfIndexMap = new HashMap<String,String>();
		for(Entry<String, String> indexMapEntry:indexMap.entrySet()){
			try{
				String vlanIndex =indexMapEntry.getKey();
				// community string indexing: query the bridge table of each VLAN
				snmpTarget.setCommunity(community+"@"+vlanIndex);
				portVsIfIndex = util.getOidResultMap(snmpTarget,".1.3.6.1.2.1.17.1.4.1.2");
				portVsIfIndexMap.putAll(portVsIfIndex);
				// This builds a comma-separated list of the non-empty values, e.g. values "3", ""
				// and "5" give "3,5"; the order follows HashMap iteration and is unspecified.
				Boolean comma = false;
				StringBuilder str = new StringBuilder();
				for(Entry<String, String> entry:portVsIfIndex.entrySet()){
					String value = entry.getValue();
					if(value == null || value.isEmpty()){
						continue;
					}
					str = comma ? str.append(",").append(value): str.append(value);
					comma=true;
				}
				vlanIndexIfIndexMap.put(vlanIndex, str.toString());
			}catch(Exception ex){
				OpManagerLogger.printErr(1, "VlanDiscovery CiscoVlanRetriever Error while updatePortAndIndex : ", ex);
			}
		}
		OpManagerLogger.printLog(1, "VlanDiscovery CiscoVlanRetriever portVsIfIndexMap::::"+portVsIfIndexMap);
		OpManagerLogger.printLog(1, "VlanDiscovery CiscoVlanRetriever vlanIndexIfIndexMap::::"+vlanIndexIfIndexMap);
		vlanMembers.setVlanIndexVsIfIndex(vlanIndexIfIndexMap);
		vlanMembers.setPortIndexMap(portVsIfIndexMap);
	}

	@Override
	public Map<Integer, Properties> getVlanProps() {
		Map<String, String> vlanIndexNameMap = vlanMembers.getVlanIndexNameMap();
		Map<String, String> vlanIndexVsIfIndex = vlanMembers.getVlanIndexIfIndexMap();
		Map<String, String> ifIndexPortMap = vlanMembers.getIndexPortMap();
		Map<String, String> vlanIndexPortMap = vlanMembers.getVlanIndexVsPortMap();
		Map<String, String> ifIndexStatusMap = vlanMembers.getVlanIndexStatusMap();
		String switchName = vlanMembers.getSwitchName();
		
		Map<Integer, Properties> vlanPropsMap = new HashMap<Integer, Properties>();
		for (Entry<String, String> vlanIndexName : vlanIndexNameMap.entrySet()) {
			try {
				Set<Integer> vlanPorts = new HashSet<Integer>();
				Set<Integer> ifIndexes = new HashSet<Integer>();
				String vlanIndex = vlanIndexName.getKey();
				String vlanName = vlanIndexName.getValue();
				Properties props = new Properties();
				props.put("vlanName", vlanName);
				props.put("vlanIndex", vlanIndex);
				props.put("switchName", switchName);
				props.put("vlanName", vlanName);
				// The tokens are interface indexes; each one is looked up in ifIndexPortMap to
				// find its port number, and indexes with no mapping add no port.
				String ifIndexString = vlanIndexVsIfIndex.get(vlanIndex);
				if (ifIndexString != null) {
					StringTokenizer st = new StringTokenizer(ifIndexString, ",");
					while (st.hasMoreElements()) {
						String ifIndex = st.nextToken();
						if(ifIndex != null){
							ifIndexes.add(Integer.parseInt(ifIndex));
							String port = ifIndexPortMap.get(ifIndex);
							if (port != null) {
								vlanPorts.add(Integer.parseInt(port));
							}
						}	
					}
				}
				
				// Tokens from the port list also go into ifIndexes, so the status loop below
				// checks them as well.
				String portString = vlanIndexPortMap.get(vlanIndex);
				if(portString != null){
					StringTokenizer st = new StringTokenizer(portString, ",");
					while (st.hasMoreElements()) {
						String port = st.nextToken();
						if(port != null && !port.trim().isEmpty()){
							ifIndexes.add(Integer.parseInt(port));
							String actualport = ifIndexPortMap.get(port);
							if (actualport != null) {
								vlanPorts.add(Integer.parseInt(actualport));
							}
						}	
					}
				}
				// The VLAN status is the largest status among its indexes, starting from
				// UNKNOWN_VLANSTATUS; statuses 1 and 2 give 2 unless UNKNOWN_VLANSTATUS is larger.
				int vlanStatus = UNKNOWN_VLANSTATUS;
				for (Integer index : ifIndexes) {
					String ifIndex = index.toString();
					// An index with no status entry makes parseInt throw, and the catch below then
					// drops the whole VLAN.
					int tempStatus = Integer.parseInt(ifIndexStatusMap.get(ifIndex));
					vlanStatus = tempStatus > vlanStatus ? tempStatus : vlanStatus;
				}
				props.put("vlanStatus", String.valueOf(vlanStatus));
				props.put("ports", vlanPorts);
				props.put("ifIndexes", ifIndexes);
				// A non-numeric VLAN index throws here and that VLAN is left out of the result.
				vlanPropsMap.put(Integer.parseInt(vlanIndex), props);
			}
			catch (Exception ex) {
				OpManagerLogger.printErr(1, "VlanDiscovery CiscoVlanRetriever Error while getVlanProps : ", ex);
			}
		}
		return vlanPropsMap;
	}
}
