/*
 * Records an IPMI controller and the servers it manages after discovery. addIPMIDetails first tags
 * the managed object with its IPMI type. It then gathers managed-server properties, either from
 * REST API results passed in or through an SNMP query. It writes one mapping row plus one row per
 * server in a single update, notifies a remote monitor when the server role is 2, and starts the
 * schedule on first discovery. Errors come back as an "ErrorMessage" entry in the returned map
 * instead of as exceptions, and an empty map means success.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IPMIDiscoveryUtil {
	/**
	 * Both helpers are singletons, fetched once per instance in the constructor.
	 */
	IPMIUtil ipmiUtil = null;
    IPMIDiscoveryHandler ipmiDiscHandler = null;
    
    public IPMIDiscoveryUtil() {
    	ipmiUtil = IPMIUtil.getInstance();
    	ipmiDiscHandler = IPMIDiscoveryHandler.getInstance();
	}
    
    public Map addIPMIDetails(long moid, Map<String, String> paramsMap, Map<String, Object> ipmiProps, boolean isRestAPI, boolean reDiscovery)
    {
	String moName = paramsMap.get("moName");
	String vendor = paramsMap.get("vendor");
	String type = paramsMap.get("type");
	String category = paramsMap.get("category");
	String ipmiVType = paramsMap.get("ipmiVType");
	String uniqueValueType = paramsMap.get("uniqueValueType");
	String apiCredential=paramsMap.get("credentialName");
	// Keyed by position 0..n-1. The loop below calls get(i) for each i below size, so keys must
	// run contiguously from zero, or a lookup returns null.
	Map<Integer, HashMap> managedServerProps = new HashMap<Integer, HashMap>();
	Map toRet = new HashMap();
		try {
			Map moProps = new HashMap();
			/*update the IPMIType , categoryName and ipmiVirtualType to the MO */
			boolean isUpdateIPMISuccess = IPMIUtil.updateIPMIType(moName, type, category, ipmiVType);
			// Returns before any row is written, so a failed type update leaves the mapping tables
			// untouched.
			if (!isUpdateIPMISuccess) {
				toRet.put("ErrorMessage", NmsUtil.GetString("webclient.audit.ipmi.update.failure"));
				return toRet;
			}
			// On the REST path with null or empty ipmiProps, managedServerProps stays empty. Only
			// the mapping row is then written, with no server rows.
			if (isRestAPI) {
				updateRestAPICredentialMap(moid, apiCredential);
				/*IPMI Hardware & Managed Server Information are properties fetched from ipmiProps*/
				if(ipmiProps != null && !ipmiProps.isEmpty()){
					ipmiDiscHandler.updateHardwareDetails(moid, moName, type, ipmiVType, ipmiProps);//Rest API
					managedServerProps = (HashMap) ipmiProps.get("ManagedServer");
				}
			} else {
				managedServerProps = IPMIDiscoveryHandler.getInstance().getManagedServersusingSNMP(moName,type); //SNMP
			}
			
			DataObject ipmiObj = new WritableDataObject();
			/*IPMIToMOMapping Table*/
			Row ipmiMoRow = new Row("IPMIToMOMapping");
			// With moid -1, the IPMI_MOID column is left unset.
			if (moid != -1) {
				ipmiMoRow.set("IPMI_MOID", moid);
			}
			ipmiObj.addRow(ipmiMoRow);//After adding - ipmiId would be set.
			
			/*IPMIManagedServers Table*/
			for (int i=0; i < managedServerProps.size(); i++) {
				moProps = managedServerProps.get(i);
				Row managedServerRow = new Row("IPMIManagedServers");
				// Reads the IPMI_ID that was generated when the mapping row was added. The mapping
				// row must therefore be added before this loop runs.
				managedServerRow.set("IPMI_ID", ipmiMoRow.get("IPMI_ID"));
				managedServerRow.set("HostName", moProps.get("HostName"));
				managedServerRow.set("UniqueValueType", uniqueValueType);
				managedServerRow.set("UniqueValue", moProps.get("UniqueValue"));
				// The raw power-state text is translated by getPowerStatus according to the
				// virtual type. New servers always start unmonitored.
				managedServerRow.set("PowerState", IPMIUtil.getPowerStatus((String)moProps.get("PowerState"),ipmiVType));
				managedServerRow.set("IsMonitored", false);
				ipmiObj.addRow(managedServerRow);
			}
			
			// All rows go into one update call, so the mapping row and the server rows are
			// persisted together.
			DataAccess.update(ipmiObj);
			if (NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendData(ipmiObj, 318);
			}
			HardwareLogger.critical("IPMIDiscoveryUtil :: addIPMIDetails : Successfully stored ipmi component Details "+moName);
			// Rediscovery only rewrites the stored rows; it never calls startSchedule.
			if(!reDiscovery)
			{
				ipmiUtil.startSchedule(moName, type, ipmiVType);
			}
		} catch (Exception ex) {
			// Any exception from the SNMP lookup through to scheduling lands here. Rows already
			// persisted by DataAccess.update are not removed.
			toRet.put("ErrorMessage", NmsUtil.GetString("webclient.ipmi.component.add.failure"));
			HardwareLogger.error("IPMIDiscoveryUtil :: addIPMIDetails : Exception while adding ipmi components for "+moName + " : " + ex.getMessage(),ex);
		}
    	return toRet;
    }
    
    /*Retrieve the credential ID for the credential name and map it to the MO*/
	public void updateRestAPICredentialMap(long moid, String credentialName)
	{
		// Only the first id returned for the name is used, and no match adds no mapping.
		// Exceptions are logged, not thrown, so addIPMIDetails carries on after a credential
		// failure.
		try {
			List credIDList = IPMIDBUtil.getInstance().getCredentialIdList(credentialName);
			if(credIDList != null && !credIDList.isEmpty())
			{
				RESTAPIUtil.getInstance().addRESTAPICredentialMap(moid,(Long) credIDList.get(0));
			}
		} catch (Exception ex) {
			HardwareLogger.error("IPMIDiscoveryUtil :: updateRestAPICredentialMap : Exception while updating restapi credential map - " + credentialName + " to "+moid + " : " + ex.getMessage(),ex);
		}
	}

}
