/*
 * Caches one monitored device's identity, state, SNMP credentials and high-availability pairing in
 * memory, filled either from a database result row or from a topology object. After creation,
 * updateDetails, updateHADetails and removeHADetails bring fields in line with changes, touching
 * only what the caller reports. When NmsUtil.leeEnabled is on, the device also holds
 * InterfaceCache entries keyed by interface MoID: adding one schedules its polling through
 * DevicePollScheduler, while removeInterface and doCleanup abort the pollers. Probe, site and
 * region ids are read only when NmsUtil.isMSPCentral is set.
 */
package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.applnfw.services.server.ApplnLogManager;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.poll.DevicePollScheduler;
import com.me.opmanager.server.poll.IntfDataPoller;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DeviceCache {

        private String  deviceName        = null;
        private String  displayName       = null;
        private String  dnsName           = null;
        private String  category          = null;
        private String  community         = null;
        private String  version           = null;
        private String  userName          = null;
        private String  contextName       = null;
        private String  ipAddress         = null;
        /**
         * Spelled as it stands; set by both constructors, by updateDetails under the key
         * "POLLUSINGIPADDRESS", and copied by loadDetailsAndGetDevice.
         */
        private String  pollUsingIPAdress = null;
        /**
         * Holds either null, an empty string, a valid IP, or the device's own ipAddress when the
         * stored value failed validateSecondaryIP.
         */
        private String  secondaryIP       = null;
        private String  regionID          = null;
        private String  agentType         = null;

        private Long    moID              = null;
        private Long    probeID           = null;
        private Long    siteID            = null;
        /**
         * The HA ids read 0 rather than null once the ResultSet constructor, updateHADetails or
         * removeHADetails has run without a pairing, because getLong maps SQL NULL to 0 and the
         * reset paths store 0 explicitly.
         */
        private Long    haPrimaryMoid     = null;
        private Long    haSecondaryMoid   = null;
        private Long    vendorID;

        /**
         * The int fields default to 0, which is what the getters report when a device is not SNMP
         * or the LEE flag is off.
         */
        private int     snmpport;
        private int     snmpRetries;
        private int     timeout;
        private int     state;
        private int     primaryState;
        private int     secondaryState;
        private int     haMode;

        private boolean isSNMP            = false;
        /**
         * Created only when NmsUtil.leeEnabled is true at construction time; otherwise it stays
         * null and the public interface getters return null instead of touching it.
         */
        private Map<Long, InterfaceCache> intfs;
        private boolean  loadedInterface  = false;
        /**
         * Derived from secondaryIP: the ResultSet constructor sets it when a secondary IP is
         * present, and updateHADetails sets it whenever an HA row exists.
         */
        private boolean  isHAPair = false;
        
        /**
         * Shared by both public constructors and by loadDetailsAndGetDevice so that the interface
         * map exists whenever LEE is on.
         */
        private DeviceCache(){
                if(NmsUtil.leeEnabled){
                    intfs  = new HashMap<Long, InterfaceCache>();
                }
        }

        /**
         * Reads the device row column by column; the columns for MSP and SNMP settings are read
         * only when the matching global flag says the query returned them.
         */
        public DeviceCache(ResultSet rs) throws Exception {
                this();
                moID           = rs.getLong("MOID");
                category       = rs.getString("CATEGORY");
                displayName    = rs.getString("DISPLAYNAME");
                deviceName     = rs.getString("NAME");
                state          = rs.getInt("STATE");
                ipAddress      = rs.getString("IPADDRESS");
                pollUsingIPAdress=rs.getString("POLLUSINGIPADDRESS");
                agentType      = rs.getString("AGENTTYPE");
                dnsName        = rs.getString("DNSNAME");
                // getLong and getInt return 0 for SQL NULL, so a device with no HA columns filled
                // ends up with ids and states of 0 and mode 0.
                haPrimaryMoid  = rs.getLong("PRIMARYMOID");
                vendorID       = rs.getLong("VENDORID");
                // ipAddress is assigned earlier in this constructor, so an invalid secondary IP
                // falls back to the already-loaded primary address.
                secondaryIP    = validateSecondaryIP(rs.getString("SECONDARYIP"));
                // An empty string passes validateSecondaryIP unchanged, so it still counts as
                // non-null and marks the device as an HA pair here.
                isHAPair       = (secondaryIP != null);
                primaryState   = rs.getInt("PRIMARYSTATE");
                secondaryState = rs.getInt("SECONDARYSTATE");
                haSecondaryMoid= rs.getLong("SECONDARYMOID");
                haMode         = rs.getInt("MODE");
                if(NmsUtil.isMSPCentral) {
                    probeID = rs.getLong("PROBEID");
                    siteID   = rs.getLong("SITEID");
                    regionID = rs.getString("REGIONID");
                }
                // Without LEE the SNMP columns are never read, leaving the SNMP fields at null or
                // 0 and isSNMP false.
                if(!NmsUtil.leeEnabled) {
                    return;
                }
                // Boolean.valueOf yields true only for "true" ignoring case; null or any other
                // text gives false, which skips all SNMP columns.
                isSNMP         = Boolean.valueOf(rs.getString("ISSNMP"));
                if (!isSNMP) {
                        return;
                }
                snmpport       = rs.getInt("SNMPPORT");
                community      = rs.getString("COMMUNITY");
                version        = rs.getString("VERSION");
                snmpRetries    = rs.getInt("SNMPRETRIES");
                timeout        = rs.getInt("SNMPTIMEOUT");
                userName       = rs.getString("USERNAME");
                contextName    = rs.getString("CONTEXTNAME");
        }
        
        
        /**
         * Unlike the ResultSet constructor, this path reads no HA data or region id, so those
         * fields stay null, 0 or false until updateHADetails or setRegionID is called.
         */
        public DeviceCache(OpManagerObject opmObj) {
                this();
                moID           = opmObj.getMoID();
                category       = opmObj.getCategory();
                displayName    = opmObj.getDisplayName();
                deviceName     = opmObj.getName();
                state          = opmObj.getState();
                ipAddress      = opmObj.getIpAddress();
                pollUsingIPAdress=opmObj.getPollUsingIPAddress();
                agentType      = opmObj.getAgentType();
                dnsName        = opmObj.getDnsName();
                vendorID       = opmObj.getVendorID();
                if(NmsUtil.isMSPCentral){
                    probeID = opmObj.getProbeID();
                    siteID   = opmObj.getSiteID();
                }
                if(!NmsUtil.leeEnabled) {
                    return;
                }
                isSNMP         = opmObj.getIsSNMP();
                if (!isSNMP) {
                        return;
                }
                snmpport       = opmObj.getSnmpport();
                community      = opmObj.getCommunity();
                version        = opmObj.getVersion();
                snmpRetries    = opmObj.getSnmpRetries();
                timeout        = opmObj.getSnmpTimeout();
                userName       = opmObj.getUserName();
                contextName    = opmObj.getContextName();
        }

        /**
         * Applies only the keys listed; keys not matched by a case, including differently cased
         * variants, are silently ignored, and the loop runs in list order so a later duplicate key
         * simply re-reads the same value.
         */
        void updateDetails(OpManagerObject mo, List<String> keysModified ) {
                ApplnLogManager.APPLNOUT.log("DeviceCache: Update device Details invoked for " +
                            mo.getName() + " with modified keys " + keysModified, 3);
                for (String key : keysModified) {
                        // Key spelling matters: "POLLUSINGIPADDRESS" is upper case while every
                        // other key is camel case, matching what callers send in keysModified.
                        switch(key) {
                        case "dnsName" :
                                dnsName = mo.getDnsName();
                                break;
                        case "displayName":
                                displayName = mo.getDisplayName();
                                break;
                        case "POLLUSINGIPADDRESS":
                        		pollUsingIPAdress = mo.getPollUsingIPAddress();
                        		break;
                        case "agentType":
                        		agentType = mo.getAgentType();
                        		break;
                        case "ipAddress":
                                ipAddress = mo.getIpAddress();
                                break;
                        case "community":
                                community = mo.getCommunity();
                                break;
                        case "snmpport":
                                snmpport = mo.getSnmpport();
                                break;
                        case "version":
                                version = mo.getVersion();
                                break;
                        case "userName":
                                userName = mo.getUserName();
                                break;
                        case "contextName":
                                contextName = mo.getContextName();
                                break;
                        case "snmpTimeout":
                                timeout = mo.getSnmpTimeout();
                                break;
                        case "snmpRetries":
                                snmpRetries = mo.getSnmpRetries();
                                break;
                        case "category":
                                category = mo.getCategory();
                                break;
                        case "state":
                                state = mo.getState();
                                break;
                        case "isSNMP":
                                // Device just became SNMP-enabled: load all SNMP settings as well
                                if (!isSNMP && mo.getIsSNMP()) {
                                        updateDetails(mo, Arrays.asList("community","snmpport","version","userName","contextName","snmpTimeout","snmpRetries"));
                                }
                                isSNMP = mo.getIsSNMP();
                                break;
                        case "vendorID":
                                vendorID = mo.getVendorID();
                                break;
                        }
                }
                ApplnLogManager.APPLNOUT.log("DeviceCache: Device details updated successfully for " + deviceName + " : " + this, 4);
        }
        
        /**
         * Replaces the HA fields from the HAMonitoringDetails row; with no row the device is
         * unpaired and gets the same reset values as removeHADetails. Any exception is printed and
         * swallowed, so fields assigned before the failing cast keep their new values.
         */
        void updateHADetails(DataObject dataObj){
            try{
                Row row = dataObj.getRow("HAMonitoringDetails");
                if(row != null){
                    // The casts assume the row stores Long ids and Integer states and mode; a null
                    // MOID column makes the longValue call throw, which ends in the catch below.
                    haPrimaryMoid   = ((Long)row.get("PRIMARYMOID")).longValue();
                    // Validation falls back to the current ipAddress, so that field must already
                    // hold the device's address.
                    secondaryIP     = validateSecondaryIP((String)row.get("SECONDARYIP"));
                    primaryState    = (Integer)row.get("PRIMARYSTATE"); 
                    secondaryState  = (Integer)row.get("SECONDARYSTATE");
                    haSecondaryMoid = ((Long)row.get("SECONDARYMOID")).longValue(); 
                    haMode          = (Integer)row.get("MODE");
                    isHAPair        = true;
                }else{
                    haPrimaryMoid   = new Long(0);
                    secondaryIP     = null;
                    primaryState    = 0;  
                    secondaryState  = 0; 
                    haSecondaryMoid = new Long(0); 
                    haMode          = 0;
                    isHAPair        = false;
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
            ApplnLogManager.APPLNOUT.log("DeviceCache:HA Device details updated successfully for " + deviceName + " : " + this, 4);
        }
        
        /**
         * Clears pairing the same way updateHADetails does for a missing row: ids become 0, states
         * and mode 0, secondary IP null.
         */
        void removeHADetails(){
            haPrimaryMoid   = new Long(0);
            secondaryIP     = null;
            primaryState    = 0;  
            secondaryState  = 0; 
            haSecondaryMoid = new Long(0); 
            haMode          = 0;
            isHAPair        = false;
            ApplnLogManager.APPLNOUT.log("DeviceCache:HA Device details removed successfully for " + deviceName + " : " + this, 3);
        }
        
        /**
         * Sub-interfaces are never cached or polled. Each other interface is stored under its own
         * MoID, the key that getInterface, removeInterface and updateInterfaceDetails look up, and
         * is handed to the scheduler straight away so polling starts once it is cached.
         */
        void addInterface(SnmpInterface snmpIntf) {
                if (snmpIntf.getIsSubInterface()) {
                        ApplnLogManager.APPLNOUT.log("DeviceCache: Add interface failed. Reason: Sub Interface - " + 
                                                    snmpIntf.getName(), 3);
                        return;
                }
                InterfaceCache intf = new InterfaceCache(this, snmpIntf);
                intfs.put(intf.getMoID(), intf);
                DevicePollScheduler.getInstance().scheduleIntfPolling(intf);
                ApplnLogManager.APPLNOUT.log("DeviceCache: Interface has been successfully added in to cache - " +
                                                snmpIntf.getName(), 3);
        }

        /**
         * Removing from the map first means a second call for the same MoID finds nothing and only
         * logs. The poller is aborted only when one exists, but removePoller on the interface runs
         * in both cases.
         */
        void removeInterface(Long moID) {
                InterfaceCache intf = intfs.remove(moID);
                if (intf == null) {
                        ApplnLogManager.APPLNOUT.log("DeviceCache: Remove interface from cache failed. Interface not found in cache - " + 
                                                    moID, 3);
                        return;
                }
                IntfDataPoller intfPoller = intf.getPoller();
                if (intfPoller == null) {
                	ApplnLogManager.APPLNOUT.log("DeviceCache: Interface poller not found - " + intf.getName(), 3);
                }
                if (intfPoller != null) {
                        intfPoller.abortTask();
                }
                intf.removePoller();
                ApplnLogManager.APPLNOUT.log("DeviceCache: Interface has been successfully removed from cache - " + intf.getName(), 3);
        }

        /**
         * Forwards the changed keys to the cached interface, which applies them itself; interfaces
         * not in the map, such as skipped sub-interfaces, only produce a log line.
         */
        void updateInterfaceDetails(SnmpInterface snmpIntf, Vector<String>  keysModified) {
                InterfaceCache intf = intfs.get(snmpIntf.getMoID());
                if (intf == null) {
                        ApplnLogManager.APPLNOUT.log("DeviceCache: Update interface details to cache failed. Interface not found in cache - " +
                                                        snmpIntf.getName(), 3);
                        return;
                }
                intf.updateDetails(snmpIntf,keysModified);
        }
        
        /**
         * Unknown MoIDs are ignored without logging; otherwise the interface drops its last
         * collected value.
         */
        void clearLastValueForInterface(Long moID) {
                InterfaceCache intf = intfs.get(moID);
                if (intf == null) {
                        return;
                }
                intf.clearLastCollectedValue();
        }

        /**
         * Returns the live map, not a copy, so callers see later adds and removals; null means LEE
         * is off, not that the device has no interfaces.
         */
        public Map<Long, InterfaceCache> getAllInterfaces() {
                if (!NmsUtil.leeEnabled) {
                        return null;
                }
        	if (!loadedInterface) {
                }
                return intfs;
        }
        
        /**
         * Returns null both when LEE is off and when no interface with this MoID is cached.
         */
        public InterfaceCache getInterface(Long moID) {
                if (!NmsUtil.leeEnabled) {
                        return null;
                }
                if (!loadedInterface) {
                }
                return intfs.get(moID);
        }

		/**
		 * Builds a new, detached DeviceCache without reading this instance: identity, state and
		 * addressing come from the device argument, while DNS name and SNMP port, timeout,
		 * credentials, context and version come from the PolledData. Fields not copied, such as
		 * isSNMP, snmpRetries, HA, probe, site and region, keep their defaults, and with LEE on
		 * the copy gets its own empty interface map.
		 */
		DeviceCache loadDetailsAndGetDevice(DeviceCache device,
				PolledData pd) {
			DeviceCache newDevice = new DeviceCache();
			newDevice.moID = device.moID;
			newDevice.deviceName = device.deviceName;
			newDevice.dnsName = pd.getDnsName();
			newDevice.displayName = device.getDisplayName();
			newDevice.category = device.category;
			newDevice.timeout = pd.getSnmpTimeout();
			newDevice.snmpport = pd.getPort();
			newDevice.userName = pd.getUserName();
			newDevice.community = pd.getCommunity();
			newDevice.contextName = pd.getContextName();
			newDevice.state = device.state;
			newDevice.version = pd.getSnmpVersion();
			newDevice.ipAddress = device.ipAddress;
			newDevice.vendorID = device.vendorID;
			newDevice.pollUsingIPAdress = device.pollUsingIPAdress;
			newDevice.agentType = device.agentType;
			return newDevice;
		}

		public Long getMoID() {
                return moID;
        }

        public String getCategory() {
                return category;
        }

        public String getName() {
                return deviceName;
        }

        public String getDnsName() {
                return dnsName;
        }
        
        public String getDisplayName() {
                return displayName;
        }
        
        public String getCommunity() {
                return community;
        }

        public boolean getIsSNMP() {
                return isSNMP;
        }

        /**
         * The int field is auto-boxed, so this never returns null; an unread port shows as 0.
         */
        public Integer getSnmpport() {
                return snmpport;
        }

        public Integer getSnmpTimeout() {
                return timeout;
        }

        public Integer getSnmpRetries() {
                return snmpRetries;
        }

        public String getVersion() {
                return version;
        }

        public String getUserName() {
                return userName;
        }

        public String getContextName() {
                return contextName;
        }
        
        public Integer getState() {
                return state;
        }
        
        public String getPollUsingIPAddress() {
        	return pollUsingIPAdress;
        }
        
        public String getAgentType() {
        	return agentType;
        }
        
        public String getIpAddress() {
              return ipAddress;
        }
        
        public Long getVendorID(){
            return vendorID;
        }
        
        public Long getProbeID() {
            return probeID;
        }
          
        public Long getSiteID() {
            return siteID;
        }
          
        public String getRegionID() {
            return regionID;
        }
        
        public boolean getIsHAPair(){
            return isHAPair;    
        }
        
        public Long getHAPrimaryMoID(){
            return haPrimaryMoid;
        }
        
        public Long getHASecondaryMoID(){
            return haSecondaryMoid;
        }
        
        public String getSecondaryIP(){
            return secondaryIP;
        }
        
        public int getPrimaryState(){
            return primaryState;
        }
        
        public int getSecondaryState(){
            return secondaryState;
        }
        
        public int getHAMode(){
            return haMode;
        }
        
        /**
         * The only setter here; the constructors read a region id solely from the ResultSet when
         * MSP Central is on, so other instances get it through this call.
         */
        public void setRegionID(String regionID) {
            this.regionID = regionID;
        }
          
        /**
         * Aborts each interface poller but leaves the entries in the map; removeInterface is the
         * path that also detaches the poller from the interface.
         */
        void doCleanup() {
            if(!NmsUtil.leeEnabled){
                    return;
            }
            for (InterfaceCache intf : intfs.values()) {
                IntfDataPoller intfPoller = intf.getPoller();
                if (intfPoller != null) { 
                        intfPoller.abortTask();
                }
            }
        }
        
        /**
         * Used by the update and HA log lines to dump the whole cached state; the SNMP block,
         * including community and user name, is appended only when LEE is on.
         */
        public String toString(){
            StringBuffer sb = new StringBuffer();
            sb.append("[moID=").append(moID).append(", deviceName=").append(deviceName);
            sb.append(", displayName=").append(displayName).append(", category="+category).append(", state="+state);
            sb.append(", pollUsingIPAdress").append(pollUsingIPAdress).append(", ipAddress="+ipAddress);
            sb.append(", dnsName="+dnsName).append(", secondaryIP=").append(secondaryIP);
            sb.append(", primaryState=").append(primaryState).append(", secondaryState=").append(secondaryState);
            sb.append(", haPrimaryMoID=").append(haPrimaryMoid).append(", haSecondaryMoid=").append(haSecondaryMoid);
            sb.append(", haMode=").append(haMode).append(", isHAPair=").append(isHAPair);
            sb.append(", agentType").append(agentType).append(", vendorID="+vendorID);
            if(NmsUtil.leeEnabled){
                sb.append(", isSNMP=").append(isSNMP).append(", snmpPort="+snmpport);
                sb.append(", version="+version).append(", snmpRetries="+snmpRetries).append(", timeout="+timeout);
                sb.append(", userName="+userName).append(", contextName="+contextName);
            }
            sb.append("]");
            return sb.toString();
        }
        
        // An invalid, non-empty secondary IP falls back to the device's own IP address
        private String validateSecondaryIP(String secondaryIP) {
            // Null, blank and valid addresses are returned unchanged, so blank text still reaches
            // the caller as an empty-looking value rather than null.
            if(secondaryIP == null || secondaryIP.trim().equals("") || APIUtil.getInstance().isValidIP(secondaryIP)){
                return secondaryIP;
            }
            ApplnLogManager.APPLNOUT.log("DeviceCache: The SecondaryIP ("+secondaryIP+") is not an valid IPAddress.", 3);
            // Reads the current ipAddress field, so in the ResultSet constructor and in
            // updateHADetails the result is the primary address loaded earlier.
            return getIpAddress();
        }
}
