/*
 * Helpers for virtual-infrastructure discovery: moving monitored virtual machines to a new host
 * after migration, checking IPv4 address strings, starting VMware and Hyper-V host discovery, and
 * checking whether a device may be added. Each discovery entry point first calls checkDevice,
 * where a non-empty Properties result means the add is blocked, and then tries the given
 * credentials in order. Progress and error text are kept per host name in the
 * DiscoveryStatusHolder singleton, so callers and later calls can read them back. Shared static
 * state includes the regex lists filled at class load and the mutable hostVersion used in the
 * version-violation message.
 */
package com.calvodex.opmanager.vservers.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.discovery.APMDeviceDetails;
import com.adventnet.me.opmanager.server.discovery.OSFinder;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.WindowsMgmtUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.AnalyzeUser;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoDB;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.hyperv.HyperVDiscoveryFilter;
import com.calvodex.opmanager.vservers.poll.vmware.VMwareHostCredInfo;
import com.calvodex.opmanager.vservers.util.HyperVLogger;
import com.calvodex.opmanager.vservers.util.VICredentialUtil;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;
import com.calvodex.opmanager.vservers.vmware.DiscoveryStatusHolder;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Util methods used for VIDiscovery
 */
public class VIDiscoveryUtil {

    /**
     * Integer codes for the kinds of discovery, each a distinct value from 0 to 4.
     */
    public static final int HOSTNIC_DISCOVERY     = 0;
    public static final int VM_DISCOVERY          = 1;
    public static final int HBA_DISCOVERY         = 2;
    public static final int GENERAL_DISCOVERY_PROP= 3;
    public static final int HOST_DISCOVERY        = 4;
    
    /**
     * Query with two DISCOVER_TYPE placeholders; it is prepared once in the static block below,
     * and the id stays -1 until that block runs.
     */
    static String qryToGetHostNicProps = "select VAR_PATH,ENTITY_TYPE,SRC_ENTITY,POLL_INTERVAL from VITemplateProps where DISCOVER_TYPE=? or DISCOVER_TYPE=?";
    static int prepStmtToGetHostNicProps = -1;
    
    /**
     * Raw list; the 19 only presizes its storage and does not cap how many entries it can hold.
     */
    static List hostNicDiscoveryProps = new ArrayList(19);
    
    static {
 	   // Runs at class load, so any exception thrown while preparing the statement makes class
 	   // initialization fail.
 	   prepStmtToGetHostNicProps = NmsUtil.relapi.getPreparedStatementID(qryToGetHostNicProps);
    }
    
    /**
     * Patterns that an address must all match; this field initializer runs before the later static
     * block that fills the list, because static initializers run in textual order.
     */
    private static List<Pattern> ipAddressToMatchPattern = new ArrayList<Pattern>();

    /**
     * Patterns of which none may match when restricted addresses are rejected; filled in the same
     * later static block.
     */
    private static List<Pattern> ipAddressToNotMatchPattern = new ArrayList<Pattern>();

    /**
     * Public mutable static shared by all callers; invokeVIDiscovery reads it when it builds the
     * version-violation message, so whatever value was last assigned is the one shown.
     */
    public static String hostVersion = "";

    /**
     * VirtualMachine migration
     * @param migratedVMDetails
     * @param skipValidation
     * @param updateHostID
     * @return false if migrating any of the VMs failed
     */
   public static boolean migrateVirtualMachines(List<Map> migratedVMDetails,boolean skipValidation,boolean updateHostID)
    {
    	// Each map is handled on its own: a skipped or failed VM does not stop the loop, and the
    	// caller learns about failures only through the returned flag.
    	OpManagerLogger.printLog(1, "[vimonitor.info] VMOTION : migrate VirtualMachines called for : "+migratedVMDetails);
    	// Only a caught exception sets this to false; entries skipped by the validation checks
    	// leave it true.
    	boolean result = Boolean.TRUE;
        for(Map vmDetails : migratedVMDetails){
        	String vmEntityName = null;
            String srcVHostName = null;
            String srcHostDNSName=null;
            String destVHostName = null;
            String destHostDNSName=null;
            String srcVHostVersion = null;
            try{
	        	// The map must hold these keys with these types; a wrong type throws
	        	// ClassCastException, and a missing DEST_HOST_ENTITY_ID throws when it is unboxed
	        	// to long, and both are caught below as a failed migration.
	        	Long vmId = (Long)vmDetails.get("ENTITY_ID");
	            Long vmMOID = (Long)vmDetails.get("MOID");
	            String vmMOName = (String)vmDetails.get("NAME");
	            vmEntityName = (String)vmDetails.get("VM_NAME");
	            srcVHostName = (String)vmDetails.get("VHOST_NAME");
	            srcVHostVersion = (String)vmDetails.get("VHOST_VERSION");
	            String dstHostVersion = (String)vmDetails.get("DEST_HOST_VERSION");
	            srcHostDNSName = (String)vmDetails.get("VHOST_DNS_NAME");
	            destVHostName = (String)vmDetails.get("DEST_HOST_ENTITY_NAME");
	            destHostDNSName = (String)vmDetails.get("DEST_HOST_DNS_NAME");
	            long destVHostId = (Long)vmDetails.get("DEST_HOST_ENTITY_ID");
	            String uuid = (String)vmDetails.get("UUID");
	            String instanceUuid = (String)vmDetails.get("INSTANCE_UUID");
	            // Validation looks the VM up by its UUIDs; a null result skips the checks, more or
	            // fewer than one match skips the VM, and a VM found on a host other than the
	            // destination is skipped too.
	            if(!skipValidation){
	                HashMap newVMProps = VIEntityUtil.getVMPropsUsingUUID(uuid,instanceUuid);
	            	if(newVMProps!=null){
	            		if(newVMProps.size()!=1) {
	            			//Something went wrong....skip this.
	            			OpManagerLogger.printLog(1, "[vimonitor.exception] VMOTION : stale entries found in DB on doing post vmotion actions :"+newVMProps);
	            			continue;
	            		}
	            		//Check if the VM is on the destination host
	            		String hostDnsName = (String)newVMProps.get("VHOST_DNS_NAME");
	            		// The host DNS names are compared without regard to case, so "ESX1.lab"
	            		// and "esx1.lab" count as the same host.
	            		if(!destHostDNSName.equalsIgnoreCase(hostDnsName)) {//Not on the destination Host .. so skip this device
	            			continue;
	            		}
	            	}
	            }
	
	            // Polled data is removed and re-registered only for a VM with a positive
	            // managed-object id; otherwise only the host-id update below can apply.
	            if(vmMOID!=null && vmMOID>0){
	                
	                // removePolledData takes a map from entity type to a list of entity ids, so
	                // this builds the one-entry form {"VirtualMachine" -> [vmId]}.
	                List<Long> nameList = new ArrayList<Long>();
	                nameList.add(vmId);
	                
	                Map vmTypeMap = new HashMap(2);
	                vmTypeMap.put("VirtualMachine",nameList);        
	                
	                
	                //Delete the data specific to the VirtualMachine in PollDB release the MOID
	                VmwareInventorySync.removePolledData(vmTypeMap, srcHostDNSName);
	                
	                // The name test uses contains, so it matches anywhere in the name: with source
	                // host "esx1.lab", a VM named "web_esx1.lab" is deleted from discovery instead
	                // of being registered on the destination.
	                if(vmMOName.contains("_"+srcHostDNSName)) {//This is a dummy device added to support the VM Migration feature to remove it from OPM
	                	List vmMap = new ArrayList();
	                	vmMap.add(vmDetails);
	                	VIEntityUtil.deleteVMsFromDiscovery(vmMap);
	                	OpManagerLogger.printLog(1, "[vimonitor.info] VMOTION-ED device was added as a DUMMY, so removed it from OPM : "+vmEntityName+" from host : "+srcVHostName+" to "+destVHostName);
	                }else{
	                
	                	//Add the VirtualMachine to DISCO queue
	                	Map discoveredProps = new HashMap();
	                	// Describes the VM for polling with the destination host as its agent,
	                	// keeping the existing entity id and managed-object id and name.
	                	discoveredProps.put("entityType","VirtualMachine");
	                	discoveredProps.put("entityName",vmEntityName);
	                	discoveredProps.put("entityID",vmId);
	                	// The destination host's managed-object name is looked up from its DNS
	                	// name and sent next to it.
	                	String destHostMoName = NetWatchUtil.getRealName(destHostDNSName,null);
	                	discoveredProps.put("agentDnsName",destHostDNSName);
	                	discoveredProps.put("agentMoName",destHostMoName);
	                	discoveredProps.put("moID",vmMOID);
	                	discoveredProps.put("name",vmMOName);
	                	
	                	List deviceList = new ArrayList(2);
	                	deviceList.add(discoveredProps);
	                	
	                    //Start the Discovery
	                    VmwareInventorySync.registerForPolling(deviceList,dstHostVersion);
	                    // When updateHostID is true, notification is put off until after the host
	                    // id changes below, so the ID providers see the new host id and are not
	                    // notified twice.
	                    if(!updateHostID) {  // if we are going to update the Host id soon... do not notify the ID providers now!
	                    	DefaultIdProvider.notifyIDProviders();
	                    }
	                    OpManagerLogger.printLog(1, "[vimonitor.info] VMOTION successful for VM : "+vmEntityName+" from host : "+srcVHostName+" to "+destVHostName);
	                   
	                }
	            }
	
	            //Move the VM to the destination host id
	            if(updateHostID){
	        		// This runs whenever updateHostID is set, even when the managed-object id was
	        		// missing or not positive.
	        		VMMonitorDBUtil.updateVHostIDForVM(vmId, destVHostId);
	        		DefaultIdProvider.notifyIDProviders(); //host id is changed only after the polled data is removed.. so need to notify here again!
	            }
            }
            catch(Exception ex) 
            {
                // One VM's failure is logged with its names and hosts and the loop goes on with
                // the next VM.
                result = Boolean.FALSE;
                OpManagerLogger.printErr(1, "[vimonitor.exception] VMOTION: Error occured while migrating the VM : "+vmEntityName+" from "+srcVHostName+" to "+destVHostName,ex);
            }   
        }
        return result;
    }
   
    
    static {
    	String IPADDRESS_PATTERN_TO_MATCH =
    	    "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    	ipAddressToMatchPattern.add(Pattern.compile(IPADDRESS_PATTERN_TO_MATCH));
    	
    	ipAddressToNotMatchPattern.add(Pattern.compile("^(0?0?0\\.0?0?0\\.0?0?0\\.0?0?0)$"));
    	ipAddressToNotMatchPattern.add(Pattern.compile("^(255\\.255\\.255\\.255)$"));
    	ipAddressToNotMatchPattern.add(Pattern.compile("^(127\\.0?0?0\\.0?0?0\\.0?0?1)$"));

    }
    
    /**
     * 
     * @param ipAddress - VCS IP ADDRESS
     * @return valid or not
     */
    public static boolean isValidIPAddress(String ipAddress) {
    	// The one-argument form always rejects the restricted addresses as well.
    	return isValidIPAddress(ipAddress, Boolean.TRUE.booleanValue());
    }
    
    /**
     * 
     * @param ipAddress - VCS IP ADDRESS
     * @param checkRestrictedIP whether the restricted addresses are rejected
     * @return valid or not
     */
    public static boolean isValidIPAddress(String ipAddress, boolean checkRestrictedIP) {
    	// A null address is invalid and never reaches the regex matcher, which would throw on
    	// null.
    	if (ipAddress == null) {
    		return Boolean.FALSE;
    	}

    	for (Pattern ipPattern : ipAddressToMatchPattern) {
    		if (!ipPattern.matcher(ipAddress).matches()) {
    			return Boolean.FALSE;
    		}
    	}
    	
    	if (checkRestrictedIP) {
    		for (Pattern ipPattern : ipAddressToNotMatchPattern) {
    			if (ipPattern.matcher(ipAddress).matches()) {
    				return Boolean.FALSE;
    			}
    		}	
    	}
    	
    	return Boolean.TRUE;
    }
    
    /**
     * 
     * @param ipOrName to retrieve fully qualified name
     * @return dns name of the ip address
     */
    public static String getFqdn(String ipOrName) {
    	// Returns null when the name cannot be resolved, because the exception is swallowed.
    	String fqdn = null;
    	try {
    		InetAddress inet = InetAddress.getByName(ipOrName);
    		// When a reverse lookup gives no name, getCanonicalHostName returns the address text
    		// itself, so an IP string can come back unchanged.
    		fqdn = inet.getCanonicalHostName();
    	}
    	catch(Exception e){
    		//nothing
    	}
    	
    	return fqdn; 
    }
    
    
    /**
     * Method to find the Discover the actual Physical Host device
     * 
     * @param devName Name of the physical host
     * @param credentials Credenitals given for the Entity
     * @param vendor Vendor name
     * @param unknownToVHostRedisc For Physical Host rediscovery, is this RediscInvokeFromUnknownDevicePopUp
     * @return the Discovery Result
     */
    public static String invokeVIDiscovery(String devName,String[] credentials,String vendor, boolean unknownToVHostRedisc) {
    	// Only the vendor "VMware" is handled; any other vendor falls through to return null.
    	if("VMware".equals(vendor)){
			DiscoveryStatusHolder ddsH = DiscoveryStatusHolder.getInstance();
			// Starts as "FAILED" so the early error paths record FAILED as the status, and it is
			// then overwritten by each credential check in the loop below.
			String result = "FAILED";
			if(credentials==null || credentials.length<=0){
				return "FAILED";
			}
			// Credential names that are not in the returned list are kept later as child
			// credentials for this host.
			List<VMwareHostCredInfo> credList = VICredentialUtil.getCredentialDetails(credentials);
			
			if(credList.isEmpty()){
				return "FAILED";
			}
			// check if the device is available in opmanager
			try {
				// For a normal add, a non-empty result from checkDevice means the host cannot be
				// added; a discovery already in progress is reported as such instead of having its
				// status overwritten with FAILED.
				if(!unknownToVHostRedisc) {
					Properties props = checkDevice(devName, "VirtualDevice");
					if (props != null && props.size() > 0) {
						String res = props.getProperty("result");
						// A non-empty result with no "result" message fails without recording
						// anything in the status holder.
						if (res == null) {
							return "FAILED";
						} 
						String presentDiscSt = ddsH.getStatus(devName);

						if(presentDiscSt != null && presentDiscSt.equals("INPROGRESS")) {
							return "HOST_DISCOVERY_ALREADY_INITIATED";
						}
						ddsH.setMessage(devName, res);
						ddsH.setStatus(devName, result);
						return "FAILED";
					}
				}
				else {
					// Rediscovery started from an unknown device skips the existence check and
					// only refuses when a discovery for this name is already in progress.
					String presentRediscSt = ddsH.getStatus(devName);
					if(presentRediscSt != null && presentRediscSt.equals("INPROGRESS")) {
						return "HOST_DISCOVERY_ALREADY_INITIATED";
					}
				}
			} catch (Exception chkExp) {
				OpManagerLogger.printErr(1, "[vimonitor.error] Exception occured while checking the vmware host availability in opmanager  "+devName, chkExp);
				// Any failure of the existence check is shown to the user as a credential error.
				ddsH.setMessage(devName, NmsUtil.GetString("webclient.vimonitor.topo.err.credential"));
				ddsH.setStatus(devName, result);
				return "FAILED";
			} 
		
			//Get the child credentials.
			String[] childCredentials = null;
			// Child credentials are the given names that match no VMware credential; for example,
			// names {"vc","win","snmp"} with only "vc" resolved give {"win","snmp"}. When every
			// name resolved, this stays null.
			if(credentials.length>credList.size()){
				int index = 0;
				childCredentials = new String[credentials.length - credList.size()];
				for(String credName : credentials){
					boolean add = Boolean.TRUE;
					for(VMwareHostCredInfo vmwareCredObj : credList){
						if(credName.equals(vmwareCredObj.getCredentialName())){
							add = Boolean.FALSE;
							break;
						}
					}
					if(add){
						childCredentials[index++] = credName;
					}
				}
			}
			
			// Credentials are tried in order: the first SUCCESS starts discovery, "VM-104" stops
			// with a version message, and any other result moves on to the next credential.
			for(VMwareHostCredInfo credInfo : credList){
				//Do the API check
				result = VICredentialUtil.checkWebService(devName,credInfo,Boolean.TRUE,Boolean.TRUE);
				if("SUCCESS".equals(result)){
                    
                    // check for apm configuration and send to apm
                    
                    Properties uiProps = OpManagerUtil.getInstance().getUIProps();
                    String sendServersToAPM = uiProps.getProperty("_send_serv_to_apm");
                    if (sendServersToAPM!=null && sendServersToAPM.equals("true")) {                        
                        Properties moprops = new Properties();
                        moprops.put("username", credInfo.getUserName());
                        moprops.put("password", credInfo.getPassword());
                        moprops.put("port", Integer.toString(credInfo.getPort()));
                        moprops.put("type", "VMWare ESX/ESXi");
                        moprops.put("host", devName);
                        moprops.put("displayname", devName);
                        APMDeviceDetails apmobj = new APMDeviceDetails();
                        Boolean isSuccess = apmobj.addNodeInfo(moprops);
                        if (isSuccess) {
                            return "INPROGRESS";
                        }else{
                            return "FAILED";
                        }
                    }
                    
					//Set the child credential before doing the discovery
					ddsH.setCredentialArray(devName, childCredentials);
					// A false return is treated as a discovery for this host having already
					// started.
					boolean isFirstTimeDisc = VIRediscoveryHandler.getInstance().discover(devName,credInfo);
					if (!isFirstTimeDisc) {
						return "HOST_DISCOVERY_ALREADY_INITIATED";
					}
					// Returns whatever status the holder now has for the host instead of a fixed
					// string.
					return ddsH.getStatus(devName);
				}else if("VM-104".equals(result)) {
					//SET VERSION VIOLATION MESSAGE
					Object[] args = { hostVersion };
					// The localized version message is filled with the static hostVersion.
					String message = MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.topo.error.version"), args);
					ddsH.setMessage(devName, message);
					ddsH.setStatus(devName, result);
					return "FAILED";
				}	
			}
			// Reached only when no credential returned SUCCESS, since that branch always returns;
			// the last credential's result code is stored as the status along with the credential
			// error message.
			if(!"SUCCESS".equals(result)){
				ddsH.setMessage(devName, NmsUtil.GetString("webclient.vimonitor.topo.err.credential"));
				ddsH.setStatus(devName, result);
				return "FAILED";
			}
		}
		return null;
    }
    
    public static String invokeHyperVDiscovery(String hostName, String[] credNames) {
        // Returns null without doing anything when Windows management is not supported.
        if(!WindowsMgmtUtil.doesOpMSupportWinMgmt()) {
            return null;
        }
    	// An empty array returns null, but a null array is allowed and is passed on to the
    	// discovery filter.
    	if(credNames != null && credNames.length == 0)
            return null;
        DiscoveryStatusHolder ddsH = DiscoveryStatusHolder.getInstance();

    	// check if the device is available in opmanager
		try {
			// Unlike the VMware path, an exception from this check is only logged and discovery
			// goes on.
			Properties props = checkDevice(hostName, "VirtualDevice");
			if (props != null && props.size() > 0) {
				String res = props.getProperty("result");
				// A non-empty result with no message returns null and leaves the status holder
				// untouched.
				if (res == null) {
					return null;
				}
				ddsH.setMessage(hostName, res);
				ddsH.setStatus(hostName, "FAILED");
				return "FAILED";
			}
		} catch (Exception chkExp) {
			OpManagerLogger.printErr(1, "[vimonitor.error] Exception occured while checking the vmware host availability in opmanager  "+hostName, chkExp);
		} 


                // The APM hand-off is attempted only when "_send_serv_to_apm" is "true" and
                // credential names were given; otherwise control goes straight to the normal
                // discovery below.
                try
                {


                    // check for apm configuration and send to apm

                    Properties uiProps = OpManagerUtil.getInstance().getUIProps();
                    String sendServersToAPM = uiProps.getProperty("_send_serv_to_apm");
                    if (sendServersToAPM!=null && sendServersToAPM.equals("true")) {
                    Properties prop = new Properties();
                    if (credNames!=null){

                             String userName = null;
                             String password = null;

                               for (int i=0;i <credNames.length; ++i){

                                //if host ip is localhost then we should not pass any user name or password.
                                String hostIpAddress = InetAddress.getByName(hostName).getHostAddress();
                                String localIPAddress = InetAddress.getLocalHost().getHostAddress();
                                if (hostIpAddress.equals(localIPAddress)) {
                                    userName="";
                                    password="";
                                    prop.setProperty("userName", "");
                                    prop.setProperty("password", "");
                                }else{

                                    // A zero id means no Windows-type credential has this name, so
                                    // the next name is tried.
                                    long credentiaID =  getCredID(credNames[i]);
                                    if(credentiaID==0){
                                        continue;
                                    }
                                    DataObject commonCredentialDO = getCredDO(credentiaID);

                                        if (commonCredentialDO.isEmpty()) {
                                            continue;
                                        }
                                    // If several rows come back, the last row's user name and
                                    // password are used.
                                    Iterator ite = commonCredentialDO.getRows("CommonCredential");
                                    while (ite.hasNext()){
                                        Row commonCredentialRow = (Row) ite.next();
                                        userName = commonCredentialRow.getOriginalValue("USERNAME").toString();
                                        password = commonCredentialRow.getOriginalValue("PASSWORD").toString();
                                    }
                                    prop.setProperty("userName", userName);
                                    prop.setProperty("password", password);
                                    prop.put("CredentialID", (new Long(credentiaID)));

                                    // Only a host confirmed as Hyper-V with this credential is
                                    // sent to APM; otherwise the loop tries the next credential.
                                    boolean isHyperV = HyperVDiscoveryUtil.getInstance().isHyperVMachine(hostName, prop);

                                    if (isHyperV) {
                                        Properties moprops = new Properties();
                                        moprops.put("username", userName);
                                        moprops.put("password", password);
                                        moprops.put("type", "Hyper-V Server");
                                        moprops.put("host", hostName);
                                        moprops.put("displayname", hostName);
                                        String isAutoDiscovery =   "yes";
                                        moprops.put("isAutoDiscovery", isAutoDiscovery);
                                        APMDeviceDetails apmobj = new APMDeviceDetails();
                                        Boolean isSuccess = apmobj.addNodeInfo(moprops);
                                        if (isSuccess) {
                                            return "SUCCESS";
                                        }else{
                                            return "FAILED";
                                        }
                                    }
                                }
                             }
                        }
                    }
                    }
                    catch(Exception ex)
                    {
                        // Errors in the APM attempt are printed and control falls through to the
                        // normal discovery.
                        ex.printStackTrace();
                    }

                    // Discovery runs on the calling thread here; the method returns "INPROGRESS"
                    // when it reports true and null otherwise.
                    ddsH.setMessage(hostName, "discovering");
					HyperVLogger.printLog(1, "[hypervserver monitor] Going to discover the host ::" +" "+ hostName);
					HyperVDiscoveryFilter hdf = new HyperVDiscoveryFilter(hostName, credNames);
					if (hdf.discoverHostAndVMs()) {
						return "INPROGRESS";
					}

		
            return null;
    }

    /**
     * Method to find the Discover the actual Physical Host device and return hashMap
     * 
     * @param hostName Name of the physical host
     * @param credNames Credenitals given for the Entity
     * @return the Discovery Result
     */
    public static Map<String,Object> invokeHyperVRestAPIDiscovery(String hostName, String[] credNames) {
       // The map always holds a single "status" entry, so callers can read the outcome from that
       // one key.
       Map<String,Object> statusMap=new HashMap<String,Object>();
       try {
           if(!WindowsMgmtUtil.doesOpMSupportWinMgmt())
           {
               statusMap.put("status", "HYPERV NOT SUPPORTED");
               return statusMap;
           }
        if(credNames != null && credNames.length == 0)            
        {
            statusMap.put("status", "CHOOSE PROPER CREDENTIAL");
            return statusMap;
        }
        DiscoveryStatusHolder ddsH = DiscoveryStatusHolder.getInstance();

    	// check if the device is available in opmanager
		try {
			// Unlike invokeHyperVDiscovery, a host already being discovered is reported as such
			// before FAILED is recorded, and an exception from the check is only logged.
			Properties props = checkDevice(hostName, "VirtualDevice");
			if (props != null && props.size() > 0) {
				String res = props.getProperty("result");
				if (res == null) {
					statusMap.put("status", "DISCOVERY ERROR");
					return statusMap;
				}
				String presentDiscSt = ddsH.getStatus(hostName);
				if(presentDiscSt != null && presentDiscSt.equals("INPROGRESS")) {
						statusMap.put("status", "HOST_DISCOVERY_ALREADY_INITIATED");
						return statusMap;
				}
				ddsH.setMessage(hostName, res);
				ddsH.setStatus(hostName, "FAILED");
				statusMap.put("status", "DISCOVERY ERROR");
				return statusMap;
			}
		} catch (Exception chkExp) {
			OpManagerLogger.printErr(1, "[vimonitor.error] Exception occured while checking the vmware host availability in opmanager  "+hostName, chkExp);
		}


            try
            {
                    // check for apm configuration and send to apm

                    Properties uiProps = OpManagerUtil.getInstance().getUIProps();
                    String sendServersToAPM = uiProps.getProperty("_send_serv_to_apm");
                    // The resolved credentials are used for the Hyper-V probe; a host that is not
                    // Hyper-V returns "NOT SUPPORTED" whatever the APM setting is.
                    Properties prop = getHostDiscoverProps(credNames,hostName);
                    boolean isHyperV = HyperVDiscoveryUtil.getInstance().isHyperVMachine(hostName, prop);
                    if(!isHyperV){
                        statusMap.put("status", "NOT SUPPORTED");
                        return statusMap;
                    }
                    if (sendServersToAPM!=null && sendServersToAPM.equals("true") && isHyperV) {
                                    Properties moprops = new Properties();
                                    moprops.put("username", prop.getProperty("userName"));
                                    moprops.put("password", prop.getProperty("password"));
                                    moprops.put("type", "Hyper-V Server");
                                    moprops.put("host", hostName);
                                    moprops.put("displayname", hostName);
                                    String isAutoDiscovery =   "yes";
                                    moprops.put("isAutoDiscovery", isAutoDiscovery);
                                    APMDeviceDetails apmobj = new APMDeviceDetails();
                                    Boolean isSuccess = apmobj.addNodeInfo(moprops);
                                    if (isSuccess) {
                                        statusMap.put("status", "SUCCESS");
                                        return statusMap;
                                    }else{
                                        statusMap.put("status", "DISCOVERY ERROR");
                                        return statusMap;
                                    }

                    }
                }
                catch(Exception ex)
                {
                    // Errors in the probe or the APM hand-off are printed and the background
                    // discovery is still started.
                    ex.printStackTrace();
                }

                ddsH.setMessage(hostName, "discovering");
        		HyperVLogger.printLog(1, "[hypervserver monitor] Going to discover the host ::" +" "+ hostName);
                // Declared final so the anonymous Runnable below can capture it.
                final HyperVDiscoveryFilter hdf = new HyperVDiscoveryFilter(hostName, credNames);
    		// Discovery runs in the background, the caller gets the status right away
    		Thread t1 = new Thread(new Runnable () {
    			public void run() {
    				hdf.discoverHostAndVMs();
    			}
    		});
    		// The boolean from discoverHostAndVMs is ignored, so "SUCCESS" below only means the
    		// background discovery was started.
    		t1.start();

            }catch(Exception ex)
            {
                ex.printStackTrace();
                // Any other failure in this method is reported as "HYPERV NOT SUPPORTED".
                statusMap.put("status", "HYPERV NOT SUPPORTED");
            return statusMap;
            }
           statusMap.put("status", "SUCCESS");
            return statusMap;
    }

	/**
	 * method to get the type of the Hyper-V hosts' OS
	 * to update the Admin TAble wit this props
	 * @param credArr
	 * @param hyperVHostAddress
	 * @return
	 */
	private static Properties getHostDiscoverProps(String credArr[],String hyperVHostAddress) {
		// Builds the WMI connection properties for the Hyper-V probe; a null credential array
		// gives empty properties with no "type".
		Properties prop = new Properties();
		String userName =null;
		String password =null;
		Properties devDetails = null;
		String deviceType = null;
		try{
	
			if(credArr !=null){
	            // Each credential in turn replaces userName, password and CredentialID, is used
	            // for one WMI OS query, and the loop stops at the first "Windows 7" or "Windows
	            // 2008" result; otherwise the values from the last credential tried remain.
	            for(int i=0; i<credArr.length;++i){
	
			//No credentials are passed when the host is the local machine
			String hostIpAddress = InetAddress.getByName(hyperVHostAddress).getHostAddress();
                	String localIPAddress = InetAddress.getLocalHost().getHostAddress();
			// A host at the local machine's address gets blank credentials, and the WMI query
			// still runs for that iteration.
			if(hostIpAddress.equals(localIPAddress))
	                {
	         	   prop.setProperty("userName", "");
	         	   prop.setProperty("password", "");
	                }else{
	             	   long credentiaID  = getCredID(credArr[i]);
					// A name with no Windows-type credential skips the WMI query entirely for that
					// iteration.
					if(credentiaID==0){
					    continue;
	             		}
	             		DataObject commonCredentialDO = getCredDO(credentiaID);
	             		if(commonCredentialDO.isEmpty()){
	             			continue;
	             		}
	             		Iterator ite = commonCredentialDO.getRows("CommonCredential");
	             		while(ite.hasNext()){ 
					Row commonCredentialRow = (Row) ite.next();
	                		userName = commonCredentialRow.getOriginalValue("USERNAME").toString();
	                		password = commonCredentialRow.getOriginalValue("PASSWORD").toString();
				}
	                	prop.setProperty("userName", userName);
					prop.setProperty("password", password);
	            		prop.put("CredentialID",(new Long(credentiaID)));
	            }
	        	//Find the OS type over WMI with the current credentials
	        	devDetails = OSFinder.getInstance().getTypeUsingWMI(hyperVHostAddress,prop);
	        	// A null devDetails throws here, which the catch below absorbs, and the properties
	        	// are returned as filled so far.
	        	deviceType = devDetails.getProperty("TYPE");
	        	
	        	//stop at the first credential that finds windows 7 or 2008
	        	if (deviceType!=null)
	        	{
	        	    
	        	    if((deviceType.equalsIgnoreCase("Windows 7"))||(deviceType.equalsIgnoreCase("Windows 2008")))
	        	    { break;}
	        	}
	            }
	    	}
	        	// The type set is the one from the last WMI query that ran, which is the matching
	        	// one when the loop stopped early.
	        	if(deviceType !=null){
	        		prop.setProperty("type", deviceType);
	        	}
                        
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return prop;
	}
	private static Long getCredID(String credentialName) throws DataAccessException
			{
	        // Looks up credentials by name and returns the id of the last row whose TYPE contains
	        // "Windows", or 0 when no row qualifies.
	        SelectQuery credentialQuery = new SelectQueryImpl(new Table("CredentialManager"));
        	credentialQuery.addSelectColumn(new Column("CredentialManager", "*"));
        	Criteria credentialCriteria = new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialName, 0);
        	credentialQuery.setCriteria(credentialCriteria);
        	DataObject credentialManagerDO = DataAccess.get(credentialQuery);
        	Long credentialID= new Long(0);
        	if(!credentialManagerDO.isEmpty())
        	{ 
				Iterator ite = credentialManagerDO.getRows("CredentialManager");
				while(ite.hasNext())
				{ 
					Row criterialRow = (Row) ite.next();	
					String type = (String) criterialRow.getOriginalValue("TYPE");
					if(type!=null && type.indexOf("Windows") != -1)
					{
					credentialID = (Long) criterialRow.getOriginalValue("CREDENTIALID");
					}
				}
			}

	return credentialID;
			
	}
	private static DataObject getCredDO(long credentialID) throws DataAccessException{
			SelectQuery commonCredentialquery = new SelectQueryImpl(new Table("CommonCredential"));
        	commonCredentialquery.addSelectColumn(new Column("CommonCredential", "*"));
        	// Fetches every CommonCredential row for the id; the result can be empty, which
        	// callers check before reading rows.
        	Criteria commonCredentialCriteria = new Criteria(new Column("CommonCredential", "CREDENTIALID"), new Long(credentialID), 0);
        	commonCredentialquery.setCriteria(commonCredentialCriteria);
        	return DataAccess.get(commonCredentialquery);
	}
    
    /* Function to check availability of a device in the OpManager DB
     * 
     */
    public static Properties checkDevice(String devName,String category) throws Exception{
    	
        // The name is lowercased before any check, so names that differ only in case are checked
        // the same way.
        devName = devName.toLowerCase();
        
        // An empty result means the device may be added; otherwise "result" holds the localized
        // reason it may not.
        Properties props = new Properties();
        TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        AnalyzeUser au = ((TopoDB)topoAPI).au;
        int addedDeviceCount = LicenseQueryUtil.getAvailableDeviceCount();
        // When the device license is full, the license is refreshed if the configured number of
        // devices is -1 or still above the added count; otherwise the limit message with the
        // licensed maximum is returned.
        if (au.isDeviceBased() && addedDeviceCount >= au.getMaxDeviceCount()){
            int maxDevices = DiscoverySettingsApi.getHandle().getNumberOfDevices();   
            if((maxDevices == -1) || (addedDeviceCount < maxDevices)) {
	            au.updateLicense();
            }
            else{ 
            	Object[] args = {(String.valueOf(au.getMaxDeviceCount()))};	
            	props.setProperty("result",MessageFormat.format(NmsUtil.GetString("webclient.admin.addnode.error.devicelimitadddevice"), args));
            	return props;
            }
        }
                
        // Only names that DiscoverySettingsApi treats as DNS names are checked against the
        // topology; other names pass with an empty result.
        if(DiscoverySettingsApi.getHandle().isItDNSName(devName)){//only DNS names are checked against the existing devices
            // This generic "already exists" message stays in place unless a more specific branch
            // below replaces it, so any DNS name that reaches this point yields a non-empty
            // result.
            props.setProperty("result",NmsUtil.GetString("webclient.admin.addnode.error.exist"));
            
            Properties criteria = new Properties();
            // A name that cannot be resolved throws here, and the exception propagates to the
            // caller.
            String ipAddress= InetAddress.getByName(devName).getHostAddress();
            criteria.put("ipAddress",ipAddress );
            Vector devicesInDB = topoAPI.getObjectNamesWithProps(criteria);
            int size = devicesInDB.size();
            String returnString = "";
            // With exactly one object at that address that is an IpAddress: if its parent is an
            // OpManagerObject, the interface-exists message and the parent's key are returned; if
            // the parent is missing or of another type, the stray-entries message is returned.
            if(size==1){
                String objectName = (String)devicesInDB.elementAt(0);
                ManagedObject mobjName = topoAPI.getByName(objectName);
                if(mobjName instanceof IpAddress){
                    OpManagerLogger.printLog(4, "[vimonitor.info] ADDVIDEVICE : instanceOf IPAddress : "+mobjName);
                    String parent = ((IpAddress)mobjName).getParentNode();
                    ManagedObject parentNode = topoAPI.getByName(parent);
                    if(parentNode != null){
                        if(parentNode instanceof OpManagerObject){
                            OpManagerLogger.printLog(4, "[vimonitor.info] ADDVIDEVICE : parentNode OPMObj : "+parent);
                            returnString=NmsUtil.GetString("webclient.topo.addnode.failure.interfaceexists");
                            props.setProperty("result",returnString);
                            props.setProperty("parentNode", parentNode.getKey());
                            return props;
                            
                        }else{
                            OpManagerLogger.printLog(4, "[vimonitor.info] ADDVCDEVICE : parentNode OPMObj else part strayentries : "+mobjName);
                            returnString=NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                            props.setProperty("result",returnString);
                            return props;
                        }
                    }else{
                        OpManagerLogger.printLog(4, "[vimonitor.info] ADDVCDEVICE : IPAddress else part strayentries : "+mobjName);
                        returnString=NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                        props.setProperty("result",returnString);
                        return props;
                    }
                }
            }else{
                // With zero or several matches, a missing node name for the address gives the
                // stray-entries message; otherwise the generic exists message is kept.
                String devicename = (String)topoAPI.getNodeNameByIP(ipAddress);
                if(devicename == null){
                    returnString=NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                    props.setProperty("result",returnString);
                    return props;
                }
            }
        }
        return props;
    }
        
        
}
