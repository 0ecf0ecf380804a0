/*
 * Runs a network discovery pass over IPv4 or IPv6 addresses and adds or updates the devices it
 * finds in the topology database. invokeNetworkDiscovery turns profile properties into an address
 * list from an IP range, a CIDR block, a single address, an agent list or a CSV list, and every
 * route ends in startDevicesDiscovery. That method schedules one task per address on a bounded
 * thread pool: SNMP probe tasks when SNMP credentials were chosen, otherwise ping-based handlers.
 * The tasks share the singleton's fields, such as credential data, rule flags, counters and result
 * vectors, while the calling thread polls noOfReqsReceived against the device count. It then
 * schedules monitor addition and persists monitors and availability, and resetValues clears the
 * per-run state so the next run starts empty. processSnmp and addNonSnmpTempList hand a probed
 * address back into the run and schedule on the pool the current run created.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.discovery.InventoryCollection;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.snmp.OPMSNMPUtils;
import com.adventnet.me.opmanager.server.statuspoll.DevicePoller;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.devicemgmt.NCMDiscoveryReportManager;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.FoundFilter;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.OpManagerPing;
import com.adventnet.nms.util.Ping;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.calvodex.opmanager.server.discovery.Ipv6CIDRCalculator;
import com.calvodex.opmanager.server.discovery.Ipv6Util;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.server.discovery.ScheduleDiscoveryUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Kept as a single shared instance; its mutable fields hold the state of the one discovery run
 * that may be active at a time, so handler tasks and the coordinating thread read and write the
 * same fields.
 */
public class NetworkDiscovery extends Discovery{

	/**
	 * Number of addresses the wait loop in startDevicesDiscovery expects answers for; each run
	 * overwrites it with the filtered list size, so the initial 10 only matters before the first
	 * run.
	 */
	int totalRequests = 10;
	/**
	 * Raised once per address by each handler and for addresses that are skipped or fail to
	 * schedule; the run waits until it reaches totalRequests, and resetValues sets it back to 0.
	 */
	int noOfReqsReceived = 0;
	/**
	 * Moves through NOT_YET_STARTED, IN_PROGRESS and FINISHED; startDiscovery returns it unchanged
	 * to a caller that arrives while a run is active.
	 */
	private String discoveryStatus = "NOT_YET_STARTED"; //No I18N
	/**
	 * Pool size for the per-run scheduler; startDevicesDiscovery grows and clamps it, and
	 * resetValues reloads the configured value so growth never carries into the next run.
	 */
	private int threadCount = 10;
	private static NetworkDiscovery netDiscovery = null;
	/**
	 * Devices newly added to the database in this run; the monitor tasks, the availability batch
	 * and the final completion count are all built from it.
	 */
	private Vector discoveredDevicesVec = new Vector();
	/**
	 * Devices still waiting for monitor addition; MonitorsHandler removes each one when done, and
	 * the monitor wait loop runs until it is empty or times out.
	 */
	private Vector discoveredDevicesCloneVec = new Vector();
	private Vector discoveredDevicesListForAvailability = new Vector();
	/**
	 * Collects the result of addMonitorsInBulk for each device so all monitors are persisted in
	 * one bulk call after the wait.
	 */
	private Vector discoveredMonitorsVec = new Vector();
	private String[] selectedCredentialsList;
	/**
	 * Non-SNMP credentials picked from the chosen credential names; when non-empty they are mapped
	 * to each added or rediscovered device.
	 */
	private DataObject nonSnmpCredDO;
	private boolean isIPv6;
	/**
	 * Used in place of a computed parent network when isIPv6 is set (see addDefaultInterface); set
	 * from the network address argument of startDiscovery.
	 */
	private String networkAddress="";
	/**
	 * Profile properties of the current run; handlers read rule flags, profileId, discoveryType,
	 * csvDetailsMap and per-address agent properties from it, and write deviceAlreadyExists into
	 * it.
	 */
	private java.util.Properties discProfileProps = null;
	/**
	 * Per-run results keyed by IP address, filled only when returnProp or returnObj is set; a
	 * concurrent map because several handler threads write to it at once.
	 */
	private Map discoveredObjMap = null;
	/**
	 * True when any of the ignore, rediscovery or add rules is enabled; handlers then ask
	 * ScheduleDiscoveryUtil.checkRule before adding or updating a device.
	 */
	private boolean checkRule;
	/**
	 * When true, handlers build the device object but skip the existence check, the add and the
	 * update, and only fill the returned map.
	 */
	private boolean skipAdd;
	private boolean returnProp;
	private boolean returnObj;
	private boolean logReport;
	private boolean isCSV;
	/**
	 * POLL_USING_IPADDRESS system setting, read at the start of each run and copied onto every
	 * device object the handlers build.
	 */
	private String pollUsingIPAddress = "";
	private boolean isAgentDiscovery = Boolean.FALSE;
	public boolean isACIDiscovery = Boolean.FALSE;
	private Map<String, Object> discoveryAddnlProps = null;
    
	private TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
	/**
	 * Copy of the run's address list; handlers remove each address they finish, so whatever
	 * remains after the wait is reported as failed.
	 */
	Vector devicesListClone;
	/**
	 * Handle of the IpAddress insert statement prepared once in the constructor and borrowed by
	 * addDefaultInterface for every new device.
	 */
	private int psIDForIPAddress;
	/**
	 * Created per run in startDevicesDiscovery and stopped at its end; processSnmp and
	 * addNonSnmpTempList schedule their tasks on it.
	 */
	Scheduler discoverySchedule;
    String networkMask = new StringBuilder("255.255.").append("255.0").toString();
	public boolean isDiscoveryInProgress = false;
	/**
	 * Decides whether monitors are added after discovery: true unless the database is MSSQL
	 * without file dump support.
	 */
	private boolean canProceedWithLEEPD;
	/**
	 * Display names seen so far, used by isSysNameExist when unique sysName is enforced;
	 * copy-on-write so handler threads can read and add at the same time.
	 */
	private List displayNameList = new CopyOnWriteArrayList();
	public List activeDirectoryDevicesList = new ArrayList();
	/**
	 * Names of added devices that were in the unapproved list; after the run they are reported as
	 * added and removed from that list.
	 */
	public List unApprovedDevicesList = new ArrayList();
	/**
	 * Snapshot of unapproved devices taken at the start of each run for the non-SNMP handler to
	 * check against.
	 */
	List unApprovedDevices = new ArrayList();
	/**
	 * Async SNMP helper built with this instance; SNMPRequestScheduler tasks send their probes
	 * through it.
	 */
	SnmpAsyncPing asyncSnmp = new SnmpAsyncPing(this);


	/**
	 * Reads the configured discovery thread count and prepares the four-column IpAddress insert
	 * once, keeping only its statement ID for later reuse.
	 */
	private NetworkDiscovery(){

		threadCount = Scheduler.getNoOfThreadsSpecified("discovery");//No I18N
		DiscoveryAPI.println("Total Thread Count.......... "+threadCount);
		String psForIPAddress =  new String("insert into IpAddress "  //No I18N
									+ " values (?,?,?,?)");//No I18N
		psIDForIPAddress = NmsUtil.relapi.getPreparedStatementID(psForIPAddress);
	}
	
	/**
	 * Lazily creates the single instance; synchronized so two first callers cannot create two
	 * instances.
	 */
	public static synchronized NetworkDiscovery getInstance(){
		if(netDiscovery  == null){
			netDiscovery = new NetworkDiscovery();
		}
		return netDiscovery;
	}

	public String getDiscoveryStatus()
	{
		return discoveryStatus;
	}
	
	/**
	 * Runs one discovery from profile properties and returns the map of discovered devices;
	 * synchronized on the singleton, so a second call waits for the first to finish.
	 */
	public synchronized Map invokeNetworkDiscovery(Properties prp){
		// A fresh map per call, so a caller keeps the previous run's results; resetValues does not
		// clear it.
		discoveredObjMap = new ConcurrentHashMap();
		discProfileProps = prp;
		String credentialNames = prp.getProperty("credentialNames");
		// Comma-separated credential names, for example "snmp1,wmi1" becomes two entries; null
		// when the property is absent.
		String[] credentialArr = credentialNames == null ? null : credentialNames.split(",");
		String discoveryType = prp.getProperty("discoveryType");
		String ipVersion = prp.getProperty("ipVersion");
		String profileID = prp.getProperty("profileId");
		// Any version string containing 6 selects IPv6; a missing ipVersion means IPv4.
		boolean isIPv6 = ipVersion == null ? false :  ipVersion.contains("6");
		String rangeDetails = prp.getProperty("rangeDetails");
		List devicesList = (List)prp.get("devicesList");
		String netmask = prp.getProperty("netmask");
		String applicationNames = prp.getProperty("applicationNames");
		boolean ignoreRule = Boolean.parseBoolean(prp.getProperty("ignoreRule", "false"));
		boolean rediscoveryRule = Boolean.parseBoolean(prp.getProperty("rediscoveryDeviceRule", "false"));
		boolean addRule = Boolean.parseBoolean(prp.getProperty("addRule", "false"));
		logReport = Boolean.parseBoolean(prp.getProperty("logReport", "false"));
		checkRule = (ignoreRule || rediscoveryRule || addRule);
		// The flags are stored back as Boolean objects because the handlers read them with
		// (Boolean) casts on get(), which string values would fail; every such cast sits behind a
		// checkRule test, so they are only needed when checkRule is true.
		if(checkRule)
		{
			discProfileProps.put("ignoreRule", ignoreRule);
			discProfileProps.put("rediscoveryDeviceRule", rediscoveryRule);
			discProfileProps.put("addRule", addRule);
		}
		
		skipAdd = Boolean.parseBoolean(prp.getProperty("skipAdd", "false"));
		returnProp = Boolean.parseBoolean(prp.getProperty("returnProp", "false"));
		returnObj = Boolean.parseBoolean(prp.getProperty("returnObj", "false"));
		
		try {
			// Rule sets are loaded before any device is processed; if loading fails the trace is
			// printed and discovery continues with whatever ruleSets already holds.
			DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		Map toRet = null;
		
		// The discovery type is matched as a case-insensitive substring for iprange, cidr and
		// singledevice, exactly (ignoring case) for OPM_AGENT, and anything else falls through to
		// CSV.
		if(discoveryType.toLowerCase().contains("iprange")){
			if(!isIPv6) {
				// IPv4 range details hold ranges separated by ':' and each range reads
				// "FromIP=a,ToIP=b"; every range is expanded through CIDRCalculator into the same
				// list, so one run covers them all.
				String[] ipRangeInfo = rangeDetails.split(":");
				List deviceList = new ArrayList();
				for(String ipRangeItr : ipRangeInfo)
				{
					String[] rangeArr = ipRangeItr.split(",");
					String fromIP = rangeArr[0].replaceAll("FromIP=", "");
					String toIP = rangeArr[1].replaceAll("ToIP=", "");
					DiscoveryAPI.println("****Going to discover devices FromIP: "+fromIP+" toIP is :: "+toIP);
					deviceList.addAll(getDevicesIPList(fromIP.trim(),toIP.trim()));
					if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
					{ 
						NCMDiscoveryReportManager.getInstance().addDevicesToDiscoveryReport(deviceList, profileID, String.valueOf(prp.getProperty("profileName")).contains("CMDB_DEVICES"));
					}
					DiscoveryAPI.println("****Discovery will process  FromIP: "+fromIP+" toIP is :: "+toIP);
				}
	            // The list path of startDiscovery runs all ranges as one batch; netmask is passed
	            // both as the mask and as the network address.
	            startDiscovery(null,null,deviceList,credentialArr,netmask,netmask,false,-1,isIPv6);
			}
			else{
				// An IPv6 range takes only the first "FromIP=...,ToIP=..." pair and is expanded by
				// startNetworkDiscoveryForIPv6 with the range flag set.
				String[] rangeArr = rangeDetails.split(",");
				String fromIP = rangeArr[0].replaceAll("FromIP=", "");
				String toIP = rangeArr[1].replaceAll("ToIP=", "");
				DiscoveryAPI.println("****Going to discover devices IPV6 FromIP: "+fromIP+" toIP is :: "+toIP);
				startNetworkDiscoveryForIPv6(fromIP.trim(),toIP.trim(),netmask,true,credentialArr,-1,profileID);
			}
		}
		else if(discoveryType.toLowerCase().contains("cidr")){
			if(!isIPv6)
			{
				// For CIDR the netmask property holds the prefix length, for example "24", which
				// is parsed to maskBit; a non-numeric value throws NumberFormatException before
				// discovery starts.
				String fromIP = rangeDetails.replaceAll("FromIP=", "");
				int maskBit = Integer.parseInt(netmask);
				DiscoveryAPI.println("****CIDR Discovery :: Going to discover devices from "+fromIP+" with maskBit as "+maskBit);
				// No list and no range flag, so startDiscovery expands the block from fromIP and
				// maskBit.
				startDiscovery(fromIP.trim(),null,null,credentialArr,netmask,netmask,false,maskBit,isIPv6);
			}
			else
			{
				String fromIP = rangeDetails.replaceAll("FromIP=", "");
				int maskBit = Integer.parseInt(netmask);
				// IPv6 CIDR uses the overload without profileID, so no NCM report entries are
				// added for the expanded addresses.
				startNetworkDiscoveryForIPv6(fromIP.trim(),null, netmask,false,credentialArr, maskBit);
			}
			
		}
		else if(discoveryType.toLowerCase().contains("singledevice")){
			if(!isIPv6)
			{
				// Only the FromIP of the first entry is used; the value may be a host name as well
				// as an address.
				String[] ipRangeInfo = rangeDetails.split(":");
				List deviceList = new ArrayList();
				String ipRangeItr = ipRangeInfo[0];
				String[] rangeArr = ipRangeItr.split(",");
				String fromIP = rangeArr[0].replaceAll("FromIP=", "");
				deviceList.add(fromIP);
				DiscoveryAPI.println("****Single Device Discovery :: Going to discover device :: "+fromIP);
				if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
				{
					List deviceIP = new ArrayList();
					String ip =null;
					boolean errorOccured =false;
					try {
						// The NCM report is keyed by the resolved address; if resolution fails the
						// raw input is reported instead and then marked 4_FAILURE straight away.
						InetAddress address = InetAddress.getByName(fromIP);
						ip = address.getHostAddress();
					} catch (UnknownHostException e) {
						e.printStackTrace();
						ip =fromIP;
						errorOccured =true;
					}
					deviceIP.add(ip);
					NCMDiscoveryReportManager.getInstance().addDevicesToDiscoveryReport(deviceIP, profileID, String.valueOf(prp.getProperty("profileName")).contains("CMDB_DEVICES"));
					if(errorOccured)
					{
						NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(fromIP,profileID,"4_FAILURE",true);
					}
				}
	            startDiscovery(null,null,deviceList,credentialArr,netmask,netmask,false,-1,isIPv6);
			}
			else
			{
				String[] rangeArr = rangeDetails.split(",");
				String fromIP = rangeArr[0].replaceAll("FromIP=", "");
				DiscoveryAPI.println("****Going to discover devices single IPV6 FromIP: "+fromIP);
				// A single IPv6 address is discovered as a range whose start and end are the same.
				startNetworkDiscoveryForIPv6(fromIP.trim(),fromIP.trim(),netmask,true,credentialArr,-1,profileID);
				DiscoveryAPI.println("****Discovery will process  single IPV6 FromIP: "+fromIP);
			}
		}
		else if(discoveryType.equalsIgnoreCase("OPM_AGENT"))
		{
			
			// Agent discovery uses the caller-supplied devicesList plus per-address agent
			// properties in discProfileProps; the flag also skips DNS lookup, credential loading
			// and pinging later on.
			isAgentDiscovery = Boolean.TRUE;
			DiscoveryAPI.println("****CredentialLess Discovery :: Going to initiate Agent based discovery");
            startDiscovery(null,null,devicesList,credentialArr,netmask,netmask,false,-1,isIPv6);
		}
		else
		{
			// CSV is the fallback for any unmatched discoveryType; isCSV lets unreachable
			// addresses still be added and applies per-address CSV names and types.
			isCSV = true;
			DiscoveryAPI.println("****CSV Discovery :: Going to initiate CSV discovery");
			if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
			{
				String deviceImportSource = String.valueOf(prp.getProperty("profileName"));
				NCMDiscoveryReportManager.getInstance().addDevicesToDiscoveryReport(devicesList, profileID, deviceImportSource.contains("CMDB_DEVICES"));
			}
            startDiscovery(null,null,devicesList,credentialArr,netmask,netmask,false,-1,isIPv6);
		}
		
		// Holds entries only when returnProp (property sets) or returnObj (device objects) was
		// set; otherwise it comes back empty.
		return discoveredObjMap;
	}
	
	/**
	 * Picks how to build the address list: an explicit list, an IPv6 range or block, an IPv4
	 * range, or an IPv4 CIDR block. Returns the status string; a call that arrives while a run is
	 * active gets IN_PROGRESS back without starting anything.
	 */
	public synchronized String startDiscovery(String fromIP, String toIP,List devicesList, String[] credentialArray, String netMask,
	                                          String networkAddr,boolean isRange,int maskBit, boolean isIPv6Addr) {
		if(!isDiscoveryInProgress)
		{
			isDiscoveryInProgress = true;
			discoveryStatus = "IN_PROGRESS";
		}
		else
		{
			return discoveryStatus;
		}
		
		try
		{
		// Stored in fields because the handler tasks read isIPv6 and networkAddress instead of
		// receiving them as arguments.
		isIPv6 = isIPv6Addr;
		networkAddress = networkAddr;
		if(devicesList != null){
			DiscoveryAPI.println(4,"Network Discovery :: Devices to discover :: "+devicesList);
			if(!isAgentDiscovery)
			{
				// DNS lookup is enabled for list-based discovery except agent discovery, whose
				// names come from the agent properties.
				DiscoveryUtil.getInstance().dnsLookup = true;
			}
			startDevicesDiscovery(devicesList,credentialArray,netMask);
		}
		else if(isIPv6)
		{
			startNetworkDiscoveryForIPv6(fromIP,toIP,netMask,isRange,credentialArray,maskBit);
		}
		else if(isRange)
		{
			startNetworkDiscovery(fromIP,toIP,credentialArray,netMask);
		}
		else
		{
			startNetworkDiscovery(fromIP,credentialArray,maskBit);
		}
		}
		finally
		{
			// Leaves the flag cleared and the status FINISHED even when discovery throws, so later
			// calls are not locked out.
			discoveryStatus = "FINISHED";
			isDiscoveryInProgress = false;
		}
		return discoveryStatus;
    	
	}

	/**
	 * Expands an IPv4 CIDR block: setNetMaskMap runs first so getNetMask can map the prefix
	 * length, passed as a string, to a mask; CIDRCalculator then gives the block's first and last
	 * addresses and the list between them.
	 */
	private void startNetworkDiscovery(String fromIP, String[] credentialArray, int maskBit) {
        setNetMaskMap();
		String netMask = getNetMask(String.valueOf(maskBit));
    	
		CIDRCalculator cidrCalciIP = new CIDRCalculator(fromIP,netMask);
		String startIP = cidrCalciIP.getStartingIP();
	    String toIP = cidrCalciIP.getFinalIP();
		int totalDevices = cidrCalciIP.checkIP(startIP,toIP);
		List devicesList = cidrCalciIP.getDevicesList(startIP,totalDevices);
		startDevicesDiscovery(devicesList,credentialArray,netMask);
	}
	
	/**
	 * Expands an inclusive IPv4 range into address strings using CIDRCalculator's count from
	 * fromIP to toIP; used to merge several ranges into one list.
	 */
	private List getDevicesIPList(String fromIP,String toIP){
		CIDRCalculator cidrCalciIP = new CIDRCalculator();
		int totalDevices = cidrCalciIP.checkIP(fromIP,toIP);
		List devicesList = cidrCalciIP.getDevicesList(fromIP,totalDevices);
		return devicesList;
	}

	/**
	 * Same expansion as getDevicesIPList, followed directly by discovery of the resulting list.
	 */
	private void startNetworkDiscovery(String fromIP, String toIP,String[] credentialArray, String netMask) {
		CIDRCalculator cidrCalciIP = new CIDRCalculator();
		int totalDevices = cidrCalciIP.checkIP(fromIP,toIP);
		List devicesList = cidrCalciIP.getDevicesList(fromIP,totalDevices);
		startDevicesDiscovery(devicesList,credentialArray,netMask);
	}
 
	  /**
	   * Overload for callers without a profile; the null profileID skips NCM report entries.
	   */
	  public synchronized void startNetworkDiscoveryForIPv6(String fromIP,String toIP,String netMask,boolean range,String[] credentialArray, int maskBit)
	  {
		  startNetworkDiscoveryForIPv6(fromIP,toIP,netMask,range,credentialArray, maskBit,null);
	  }

	  /**
	   * Expands an IPv6 range or prefix into one address per host and discovers them.
	   * Ipv6CIDRCalculator supplies the host count and the numeric start of the host part; each
	   * address keeps the leading bytes of fromIP and overwrites only its trailing bytes.
	   */
	  public synchronized void startNetworkDiscoveryForIPv6(String fromIP,String toIP,String netMask,boolean range,String[] credentialArray, int maskBit,String profileID)
		{
			List devicesList = new ArrayList();
			long noOfAvailableDevices;
            long startingIp;
            try
            {
    		  // Set before expansion so handlers ping with the IPv6 pinger and skip name
    		  // resolution.
    		  isIPv6 = true;
    		  Ipv6Util ipv6Util = new Ipv6Util();
              Ipv6CIDRCalculator ipv6CIDR = null;
    	      if(range){
    	    	  ipv6CIDR = new Ipv6CIDRCalculator(fromIP,toIP);
    	      }
    	      else
    	      {
    	    	  ipv6CIDR = new Ipv6CIDRCalculator(fromIP,maskBit);
    	      }
              ipv6CIDR.initialize();
    		  noOfAvailableDevices=ipv6CIDR.getDeviceCount();
              startingIp=ipv6CIDR.getStartIp();
              int intfIds=ipv6CIDR.getInterfaceIDBitsCount();
              // fromIP supplies the prefix bytes; only the tail of this 16-byte array changes from
              // one host to the next.
              byte[] address = java.net.InetAddress.getByName(fromIP).getAddress();
              for (int devCnt=0; devCnt<noOfAvailableDevices; devCnt++)
              {
                  // Hex of the host part, for example 0x1ff gives "1ff", which getByteArray pads
                  // to {0x01, 0xff}; those bytes are copied to offsets 14 and 15 of the address.
                  String ipaddr=Long.toHexString(startingIp++);
                  byte[] intfIdAddr=getByteArray(ipaddr);
                  System.arraycopy(intfIdAddr, 0, address, (16-intfIdAddr.length), intfIdAddr.length);
                  devicesList.add(ipv6Util.getIpv6AddressAsString(address));
              }
            }
            catch(Exception x)
            {
            	// Any failure during expansion is printed, and the addresses built up to that
            	// point are still discovered.
            	x.printStackTrace();
            }
            // Report entries are written only when a profile ID was given and one of the NCM or
            // NetFlow flags is on.
            if(profileID != null)
            {
            	if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
            	{
            		NCMDiscoveryReportManager.getInstance().addDevicesToDiscoveryReport(devicesList, profileID);
            	}
            }
			startDevicesDiscovery(devicesList,credentialArray,netMask);
	  }
	 
	/**
	 * Overload for a plain network discovery with no virtual follow-up and no extra properties.
	 */
	public synchronized void startDevicesDiscovery(List devicesList, String[] credentialArray, String netMask) {
		startDevicesDiscovery(devicesList,credentialArray,netMask,false);
	}
	
	/**
	 * Overload without extra properties; isVirtualDiscovery starts the rule engine on the added
	 * devices at the end of the run.
	 */
	public synchronized void startDevicesDiscovery(List devicesList, String[] credentialArray, String netMask,boolean isVirtualDiscovery)
	{
		startDevicesDiscovery(devicesList, credentialArray, netMask, isVirtualDiscovery, null);
	}
	
	/**
	 * Runs the whole batch: filters the list, sizes and starts a scheduler, schedules one probe
	 * per address, waits for the handlers, then adds monitors and availability and sends follow-up
	 * notifications. It blocks its caller until done, and the finally block clears the in-progress
	 * flag and calls resetValues.
	 */
	public synchronized void startDevicesDiscovery(List devicesList, String[] credentialArray, String netMask,boolean isVirtualDiscovery, Map<String, Object> discoveryAddnlProps) {
		DiscoveryAPI.println("***************************************** Starting Network Discovery *********************************************************");
		Thread.dumpStack();
		if(DiscoveryUtil.discoverExternalNode){

			DiscoveryUtil.getInstance().deleteExternalObjectMO(devicesList);
		}
		
		// Also sets the flag when this method is called directly rather than through
		// startDiscovery, so the status reads IN_PROGRESS.
		if(!isDiscoveryInProgress)
		{
			isDiscoveryInProgress = true;
			discoveryStatus = "IN_PROGRESS";
		}
		unApprovedDevices = ShallowDiscoveryUtil.getInstance().getAllUnapprovedDevices();
		List ignoreDeviceList = ShallowDiscoveryUtil.getInstance().getAllIgnoredDevices();
		
		// Ignored addresses are removed from the caller's list itself, so totalDevicesCount and
		// the scheduled tasks exclude them; the list passed in must therefore be modifiable.
		for (Iterator itr = ignoreDeviceList.iterator(); itr.hasNext();) {
			String ip = (String) itr.next();
			if(devicesList.contains(ip)){
				devicesList.remove(ip);
			}			
		}
		
		int totalDevicesCount = devicesList.size();
		// A logging thread is started per run and given the total so progress can be shown;
		// doComplete receives the added-device count at the end.
		DiscoveryLogRunnable discNotify = new DiscoveryLogRunnable();
		discNotify.start();
		discNotify.totalDevices = totalDevicesCount;
		HashMap logObj = new HashMap();
		logObj.put("discoveryStatus", "Started");
		this.discoveryAddnlProps = discoveryAddnlProps;
		// Loaded fresh each run so isSysNameExist compares against names already stored plus those
		// added during this run.
		displayNameList = DiscoveryUtil.getInstance().getAllExistingDisplayNameList();
		
		DiscoveryLogRunnable.logQueue.add(logObj);
		try 
		{
			String dbType = PureServerUtils.getDatabaseName();
			// Only MSSQL depends on file dump support: an MSSQL server without it skips the
			// monitor tasks and leaves the monitor wait list empty, while every other database
			// proceeds.
			canProceedWithLEEPD = dbType.equalsIgnoreCase("MSSQL") ? (dbType.equalsIgnoreCase("MSSQL") &&  NmsUtil.fileDumpSupported) : true;
		
			long startTime = System.currentTimeMillis();
			// A Vector copy because handler threads remove entries from it concurrently.
			devicesListClone = new Vector(devicesList);
			
			// Ten extra threads per full 254 addresses, capped at 30 and never more than the
			// device count: 600 devices with a base of 10 gives 10 + 2*10 = 30, while 5 devices
			// gives 5 threads.
			if (totalDevicesCount > 254) {
				threadCount = threadCount + ((totalDevicesCount / 254) * 10);
			}
			threadCount = ((threadCount > 30) ? 30 : threadCount);
			threadCount = ((totalDevicesCount < threadCount) ? totalDevicesCount : threadCount);
			
			// The scheduler name carries the start time, so each run gets its own pool.
			discoverySchedule = Scheduler.createScheduler("NetworkDiscovery_"+String.valueOf(System.currentTimeMillis()), threadCount);
			discoverySchedule.start();
			networkMask = netMask;
	        selectedCredentialsList = credentialArray;
        	// The configured timeout is in seconds and is converted to milliseconds here.
        	int timeoutinms = (new Integer(DiscoveryUtil.getInstance().discoveryTimeOut).intValue())*1000;
    		DataObject snmpCredentials = null;
    		
    		Map<String, String> settingMap = OpManagerServerUtil.getSystemSettings();
    		pollUsingIPAddress = settingMap.get("POLL_USING_IPADDRESS");
    		
    		int SNMPTimeout = new Integer(DiscoveryUtil.getInstance().discoveryTimeOut_SNMP);
    		
    		int SNMPRetries = new Integer(DiscoveryUtil.getInstance().discoveryRetries_SNMP);
    		
    		int advance_timeout = -1;
    		// Large runs get a timeout scaled to the per-thread load at 12 seconds per address:
    		// 3000 devices on 30 threads gives 100 * 12000 = 1,200,000 ms. It is used only if it
    		// exceeds the configured value, and the maximum timeout then caps it.
    		if(totalDevicesCount > 1000){
    		   advance_timeout = ((totalDevicesCount/threadCount) * 12000);
    		}

    		timeoutinms = (advance_timeout != -1 && advance_timeout > timeoutinms ) ? advance_timeout : timeoutinms;
    		
    		int maxtimeoutinms = (new Integer(DiscoveryUtil.getInstance().discoveryMaxTimeOut).intValue())*1000;
    		timeoutinms = (timeoutinms > maxtimeoutinms) ? maxtimeoutinms : timeoutinms;
    		
    		boolean isSNMP = false;
    		// Agent discovery loads no credentials; otherwise any SNMP credential sends every
    		// address down the SNMP path, and non-SNMP credentials are kept for later mapping.
    		if(!isAgentDiscovery)
    		{
    			snmpCredentials = DiscoveryUtil.getInstance().getSnmpCredentials(selectedCredentialsList);
    			setNonSnmpCredDO(selectedCredentialsList);
    			if(snmpCredentials != null && !snmpCredentials.isEmpty()){
    				isSNMP = Boolean.TRUE;
    			}
    		}

    		DiscoveryAPI.println("Total devices = "+totalDevicesCount+" : Thread Count = "+threadCount+" : SNMPTimeout for a device = "+SNMPTimeout+" total discovery timeout :: "+timeoutinms);
    		
			// Addresses ending in .0 or .255 are not probed but counted as answered at once, so
			// the wait loop can still reach the total.
			for (int i=0; i<totalDevicesCount;i++){
				
				String hostIP = (String)devicesList.get(i);
				hostIP = hostIP.trim();
				
				if(hostIP != null && !(hostIP.endsWith(".0")) && !(hostIP.endsWith(".255")))
				{
					try{
						if(isSNMP){
							DiscoveryAPI.println(4,"Network Discovery - Going to fetch the Device system details for the host IP : "+hostIP);
							// SNMPRequestScheduler does not count the request itself; the count
							// advances only when a response handler or non-SNMP handler for the
							// address finishes.
							discoverySchedule.scheduleTask(new SNMPRequestScheduler(hostIP,snmpCredentials,SNMPTimeout,SNMPRetries),System.currentTimeMillis());
						}
						else{
							DiscoveryAPI.println(4,"Network Discovery - Dicovering the non-snmp device ip : "+hostIP);
							discoverySchedule.scheduleTask(new NonSNMPDeviceDetailsHandler(hostIP,credentialArray),System.currentTimeMillis());
						}
					} 
					catch(Exception x){
						// A scheduling failure counts the address as answered, so the wait does
						// not hang on it.
						x.printStackTrace();
						++noOfReqsReceived;
					}
				}
				else
				{
					++noOfReqsReceived;
				}
				
			}
        

        	// Set after scheduling from the filtered list size, which includes the addresses
        	// skipped above.
        	totalRequests = devicesList.size();
        	long discoveryStartTime = System.currentTimeMillis();
        	int bulkAddLimit = 250;
        	int uploadedDevices = 0;
		
        	// Polls once per second until every address is answered or the timeout passes;
        	// reaching the timeout does not cancel tasks that are still running.
        	while((totalRequests > noOfReqsReceived) && (System.currentTimeMillis() - discoveryStartTime) < timeoutinms ){
        		try{
        			Thread.sleep(1000);
        		}
        		catch(Exception e){
        			e.printStackTrace();
        		}
        	}
        	
        	// Addresses still in the clone got no finished handler before the wait ended; when the
        	// NCM or NetFlow flags are on, each one is reported as 4_FAILURE.
        	if (!devicesListClone.isEmpty() && devicesListClone.size() > 0)
        	{
        		if(!isAgentDiscovery)
				{
					if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
					{
						for(Object ip : devicesListClone)
						{
							NCMDiscoveryReportManager.getInstance().addRecordForStatusChange((String)ip,discProfileProps.getProperty("profileId"),"4_FAILURE",true);
						}
					}
				}
        		DiscoveryAPI.println("********************************* Error in discovering the devices... "+devicesListClone);

        	}

        	long devicesDiscoveryTime = System.currentTimeMillis() - startTime;
        	DiscoveryAPI.println("Discovered Devices Size........ "+discoveredDevicesVec.size());
        	// Both copies are taken under the vector's lock, so a late handler cannot add a device
        	// between the two clones.
        	synchronized(discoveredDevicesVec)
        	{
        		// Without monitor support the pending list starts empty, so the monitor wait below
        		// ends at once.
        		discoveredDevicesCloneVec = canProceedWithLEEPD ? (Vector)discoveredDevicesVec.clone() :new Vector();
        		discoveredDevicesListForAvailability = (Vector)discoveredDevicesVec.clone();
        	}
       		if (canProceedWithLEEPD) {
       			// One monitor task per added device on the same scheduler; each task removes its
       			// device from the pending list when done.
       			for(int j=0;j<discoveredDevicesVec.size();j++){
       				discoverySchedule.scheduleTask(new MonitorsHandler((OpManagerObject)discoveredDevicesVec.elementAt(j)),System.currentTimeMillis());
       			}
       		}
       		long monitorAdditionStartTime = System.currentTimeMillis();
       		long monitors_timeout = DiscoveryUtil.getInstance().getMonitorsTimeout();
       		DiscoveryAPI.println("Monitor addition timeout in Network Devices Discovery*********"+monitors_timeout);
       		// Waits until every monitor task has finished or the monitor timeout has passed;
       		// devices left over are logged as failures below.
       		while( (!discoveredDevicesCloneVec.isEmpty() || discoveredDevicesCloneVec.size() > 0) && ( ((System.currentTimeMillis()-monitorAdditionStartTime) < monitors_timeout))){
			
       			try {
       				Thread.sleep(1000);
       			}
       			catch(Exception e){
       				e.printStackTrace();
       			}	
       		}
        	//persist monitors in bulk.
            if(!(discoveredMonitorsVec.isEmpty()) && discoveredMonitorsVec.size() >0){
            	// All collected monitor data is written in one bulk call.
            	DiscoveryUtil.getInstance().persistMonitorsInBulk(discoveredMonitorsVec);
            }

            if(discoveredDevicesCloneVec.size()>0){
            	DiscoveryAPI.println("*****************************************Error in adding Monitors for the devices... "+discoveredDevicesCloneVec);
			}
            
			// Availability is added for every added device in one batch, whether or not its
			// monitors finished.
			AvailabilityHandler.getInstance().addAvailabilityElementInBatch(discoveredDevicesListForAvailability);
			
			// Unapproved devices that were added in this run are reported as added and then taken
			// out of the unapproved list.
			List<String> deviceDisplayNameList = ShallowDiscoveryUtil.getInstance().getDevicesDisplayName("DiscoveryUnapprovedDevices",unApprovedDevicesList);
			ShallowDiscoveryUtil.getInstance().updateNetworkDiscoveryReports("ADD", "Device Added Successfully",deviceDisplayNameList);
			ShallowDiscoveryUtil.getInstance().removeFromUnApprovedDevices(unApprovedDevicesList);
        	DiscoveryAPI.println("Time taken to complete Network Devices Discovery*********"+devicesDiscoveryTime);
        	DiscoveryAPI.println("Time taken to complete Monitors Addition*********"+(System.currentTimeMillis()-monitorAdditionStartTime));
        	DiscoveryAPI.println("Time taken to complete Network Discovery*********"+(System.currentTimeMillis()-startTime));
        	// Only virtual discovery runs the rule engine on the added devices here.
        	if(isVirtualDiscovery)
        	{
        		ScheduleDiscoveryUtil.getInstance().startRuleEngineThread(discoveredDevicesVec, null);
        	}
        	// Stops this run's pool; the next run creates a new one.
        	discoverySchedule.stopThis();
        	isDiscoveryInProgress = false;
        	discNotify.doComplete(discoveredDevicesVec.size());
        	// Unless the NCM or NetFlow flags are on, pending add-device and interface messages
        	// are handled once the batch is done.
        	if(!(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)) {
				DiscoveryAPI.println("Network Discovery*** calling handleAddDeviceMsgs() - discovereed devices count ***"+discoveredDevicesVec.size()+" , devicesList : "+discoveredDevicesListForAvailability);
				OpManagerUtil.getInstance().handleAddDeviceMsgs();
				OpManagerUtil.getInstance().handleInterfaceMsgs();
			}
		}
		finally {
			// Runs on success or failure: status, flag and every per-run field are reset so the
			// singleton is ready for the next run.
			discoveryStatus = "FINISHED";
			isDiscoveryInProgress = false;
			resetValues();
		}
	}
       

	
	
	
	/**
	 * Restores every per-run field to its starting value, including shared lists in OIDDataUtil
	 * and DiscoveryUtil; discoveredObjMap is left alone so the map returned by
	 * invokeNetworkDiscovery keeps its entries.
	 */
	private void resetValues() {
		
		discoveredDevicesVec = new Vector();
		discoveredDevicesCloneVec = new Vector();
		discoveredDevicesListForAvailability = new Vector();
		discoveredMonitorsVec = new Vector();
		noOfReqsReceived = 0;
		selectedCredentialsList = null;
		OIDDataUtil.getInstance().wmiDevicesList = new ArrayList();
		OIDDataUtil.getInstance().cliDevicesList = new ArrayList();
		displayNameList = new CopyOnWriteArrayList();
		nonSnmpCredDO = null;
		DiscoveryUtil.getInstance().resetValues();
		isIPv6 = false;
		discProfileProps = null;
		checkRule = false;
		logReport =false;
		skipAdd = false;
		returnProp = false;
		returnObj = false;
		isCSV = false;
		
		// Reloads the configured pool size, undoing the growth applied in startDevicesDiscovery.
		threadCount = Scheduler.getNoOfThreadsSpecified("discovery");
		isAgentDiscovery = Boolean.FALSE;
		isACIDiscovery = Boolean.FALSE;
		discoveryAddnlProps = null;
		
	}

  	/**
  	 * Adds monitors for one newly added device and marks it done by removing it from the pending
  	 * list; on an exception the device stays pending and is logged as failed after the monitor
  	 * timeout.
  	 */
  	class  MonitorsHandler implements Runnable{

		ManagedObject mObj ;
		public MonitorsHandler(ManagedObject mObj){
			this.mObj = mObj;
		}

		public void run()
		{
			try
			{
				// The returned monitor data is kept for one bulk persist after all tasks finish.
				discoveredMonitorsVec.addElement(OIDDataUtil.getInstance().addMonitorsInBulk(mObj));
				discoveredDevicesCloneVec.remove(mObj);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	  }//end of MonitorsHandler
	
	/**
	 * Task that hands one address, the SNMP credentials, timeout and retries to asyncSnmp;
	 * exceptions are printed and the address is not counted here.
	 */
	class SNMPRequestScheduler implements Runnable 
	{
		String hostIP;
		DataObject snmpCredentials;
		int timeout;
		int retries;
		
		public SNMPRequestScheduler(String hostIP,DataObject snmpCredentials,int timeout,int retries)
		{
			this.hostIP = hostIP;
			this.snmpCredentials = snmpCredentials;
			this.timeout = timeout;
			this.retries = retries;
		}
		
		public void run() {
			try
			{
			   asyncSnmp.getRequiredSystemDetails(hostIP,snmpCredentials,timeout,retries);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		} 
	}

	/**
	 * Handles an address without an SNMP answer: it pings the address (except in agent discovery),
	 * resolves its names, then adds it as a new device, rediscovers an existing one, or applies
	 * the down-device rediscovery rule when the address is unreachable. Unless it returns early
	 * for an auto-scanned desktop or unknown device, it ends by removing the original address from
	 * devicesListClone and counting the request.
	 */
	class NonSNMPDeviceDetailsHandler implements Runnable
	{
		String ipAddress;
		String[] selCredentials;

		public NonSNMPDeviceDetailsHandler(String ipAddr,String[] credArray)
		{
			ipAddress = ipAddr;
			selCredentials = credArray;
		}

		public void run()
		{
			boolean pingTest = false;
			boolean addDevicetoMap = true;
			// Agent discovery treats the device as reachable without pinging; IPv6 uses
			// OpManagerPing and IPv4 uses Ping with the 0 argument shown.
			if(!isAgentDiscovery)
			{
				if(isIPv6)
				{
					try
					{
						pingTest = OpManagerPing.ping(ipAddress);
					}
					catch(Exception x)
					{
						x.printStackTrace();
					}
				}
				else
				{
					pingTest = Ping.ping(ipAddress,0);
				}
			}
			else
			{
				pingTest = true;
			}
			// The original address is kept so the device can be removed from devicesListClone
			// after ipAddress is replaced by the resolved one.
			String hostName = ipAddress; 
			Properties devPropsVIAAgent = new Properties();
			if(isAgentDiscovery && discProfileProps.containsKey(ipAddress)){
				devPropsVIAAgent = (Properties) discProfileProps.get(ipAddress);
			}
			// IPv6 skips name resolution, so names default to the address; agent discovery takes
			// names from the agent's properties; IPv4 resolves names without an SNMP PDU.
			Properties deviceProps = isIPv6 ? new Properties() : isAgentDiscovery ? DiscoveryUtil.getInstance().getDeviceNameAndDisplayNameVIAAgent(devPropsVIAAgent.getProperty("DisplayName"),devPropsVIAAgent.getProperty("DnsName")): DiscoveryUtil.getInstance().getDeviceNameAndDisplayName(null,ipAddress);
			String deviceName = deviceProps.getProperty("DeviceName", ipAddress);
			String displayName = deviceProps.getProperty("DisplayName", ipAddress);
			ipAddress = deviceProps.getProperty("ipAddress", ipAddress);

			DiscoveryAPI.println("NetworkDiscovery :: ping Test for the device "+deviceName+" is "+pingTest);
			String discoveryType = discProfileProps != null ? discProfileProps.getProperty("discoveryType") : "";

			String domainName = NetWatchUtil.getDomainName("");
			// The object name is the real name of the device name in the default domain,
			// lower-cased so the existence query and later lookups match regardless of case.
			String opmObjName = NetWatchUtil.getRealName(deviceName, domainName);
			opmObjName = opmObjName.toLowerCase();
			// A device is processed if it answered the ping, or it is a CSV entry (even when
			// unreachable, unless discoveryType is ExistingDevices), or it is an external node
			// while external-node discovery is on, or this is ACI discovery.
			if(pingTest || (isCSV && !pingTest && !"ExistingDevices".equalsIgnoreCase(discoveryType)) || (DiscoveryUtil.discoverExternalNode && DiscoveryUtil.isExternalNode(deviceName)) || isACIDiscovery)
			{
				Node node = new Node(opmObjName,ipAddress,networkMask,domainName);
				node.setDnsName(deviceName.toLowerCase());
				// Default properties for the node come from the filter list and are then
				// overridden by the setters below.
				ManagedObject mgObj = DBServer.filterList.getMOProperties(node);
				OpManagerObject opmObj = new OpManagerObject();

				try
				{
					opmObj.setName(opmObjName);
					opmObj.setCategory("Unknown");
					opmObj.setDisplayName(displayName);
					opmObj.setUserProperty("speedyDiscovery", "true");
					opmObj.setClassname("com.adventnet.me.opmanager.topodb.OpManagerObject");
					opmObj.setTester("usertest");
					opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
					opmObj.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
					opmObj.setProperties(mgObj.getProperties());
					opmObj.setPollUsingIPAddress(pollUsingIPAddress);

					if(isIPv6)
					{
						opmObj.setIsIpv6(true);
					}
					
					// When the isTOPOMAPPER, isNCM, isNetFlow or isOpUtils flag is set, devices
					// are added unmanaged.
					if(NmsUtil.isTOPOMAPPER || NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isOpUtils){
						opmObj.setManaged(false);
					}

					if(!skipAdd)
					{
						// Stored in the profile properties, which the rule checks below receive
						// along with the device.
						boolean deviceAlreadyExists = isExist(opmObjName,ipAddress,displayName);
						if(discProfileProps != null)
						{
							discProfileProps.put("deviceAlreadyExists",deviceAlreadyExists);
						}

						if(isAgentDiscovery){
							opmObj.setAgentType("MON-AGENT");
							opmObj.setTester("usertest");
							opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
							opmObj.setUserProperty("agentKey", devPropsVIAAgent.getProperty("agentKey"));
							opmObj.setUserProperty("ramSize_Agent", devPropsVIAAgent.getProperty("ramSize"));
							opmObj.setUserProperty("diskSize_Agent", devPropsVIAAgent.getProperty("diskSize"));
							
							// An agent that reports an existing device name is treated as already
							// present even if the name and address query found nothing, so it goes
							// to the rediscovery branch.
							if(!deviceAlreadyExists && devPropsVIAAgent.containsKey("existDevName")){
								deviceAlreadyExists = Boolean.TRUE;
							}
							
							// A new agent device gets its MO details now and is added to the WMI
							// device list by MO ID.
							if(!deviceAlreadyExists){
								long moID = MODBUtil.getInstance().addMODetails(opmObj);
								opmObj.setMoID(moID);
								OIDDataUtil.getInstance().wmiDevicesList.add(moID);
								opmObj.setUserProperty("isAgentDevice", "Yes");
							}
							
							String osType = devPropsVIAAgent.getProperty("OSTYPE");
							String isDomainController = devPropsVIAAgent.getProperty("isAD");
							String exchangeVersion = devPropsVIAAgent.getProperty("xchgServer", "NONE");
							if(osType != null){
								try
								{
									// DomainController is chosen only when the agent reports isAD
									// as YES and that category exists; a non-numeric xchgServer
									// value throws inside the try and is only printed.
									if(isDomainController != null && (isDomainController.equals("YES")) && CategoryHandler.getInstance().isCategoryPresent("DomainController")){
										opmObj.setUserProperty("DefCategory","DomainController");
									}
									
									if(exchangeVersion != null && !("".equals(exchangeVersion.trim())) && !("NONE".equalsIgnoreCase(exchangeVersion))){
										opmObj.setExchangeVersion(Integer.valueOf(exchangeVersion));
									}
								}
								catch(Exception ee){
									ee.printStackTrace();
								}
								opmObj.setType(osType);
								opmObj.setOS(osType);
							}
						}
						else{
							// For a new non-SNMP device the MO details are written first, so the
							// moID exists for the credential mappings and the default interface
							// row.
							if(!deviceAlreadyExists)
							{
								if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
								{
									opmObj.setUserProperty("profileId",discProfileProps.getProperty("profileId"));
								}
								long moID = MODBUtil.getInstance().addMODetails(opmObj);
								// Unreachable CSV devices are still added but flagged
								// DeviceReachable=no, which a later reachable rediscovery flips
								// back to yes.
								if(isCSV && !pingTest)
								{
									opmObj.setUserProperty("DeviceReachable", "no");
								}
								opmObj.setMoID(moID);
								//add credentials to MO mappings
								if(nonSnmpCredDO != null && !nonSnmpCredDO.isEmpty())
								{
									DiscoveryUtil.getInstance().addCredentialToMOMappings(ipAddress, nonSnmpCredDO, opmObj, moID);        			
								}
								addDefaultInterface(opmObj.getName(),ipAddress,networkMask,domainName);
							}
							else
							{
								if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
								{
									NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress,discProfileProps.getProperty("profileId"),"2_DEVICE_ALREADY_EXISTS",true);
								}
							}
							
							// Added for auto discover local network devices
							if(AutoDiscovery.isAutoScanOfLocalNtwrk){
								// For a local-network auto-scan, an Unknown device takes category
								// and type from the auto-scan properties; desktops and devices
								// still Unknown in both type and category are dropped by
								// returning.
								if("Unknown".equalsIgnoreCase(opmObj.getType())){
									Properties prop = (Properties)(AutoDiscovery.propertyList.get(ipAddress));
								
									if(prop != null){
										opmObj.setCategory((String)prop.get("Category"));
										String deviceType="Unknown".equalsIgnoreCase(opmObj.getType())?(String)prop.get("DeviceType"):opmObj.getType();
										ScheduleDiscoveryUtil.getInstance().setDeviceNameAndType(displayName, deviceType, opmObj);
										if(opmObj.getCategory().equalsIgnoreCase("Desktop") || (opmObj.getCategory().equalsIgnoreCase("Unknown") && opmObj.getType().equalsIgnoreCase("Unknown")) ){
											return;
										}
										else{
											opmObj.setUserProperty("DEVICE_AUTO_DISCOVERED", "yes");
										}
									}
									
								}
							}
						}
						
						// A known type maps to its category, except a DomainController default
						// category, which also runs that category's discovery filter and may get
						// back a replaced object.
						if(!"Unknown".equalsIgnoreCase(opmObj.getType())){
							String typeCate = OIDDataUtil.getInstance().getCategoryName(opmObj.getType());
							String defCategory = (String)(opmObj.getProperties().get("DefCategory"));
							if(defCategory != null && defCategory.equalsIgnoreCase("DomainController"))
							{
								opmObj.setCategory(defCategory);
								FoundFilter discFilter = CategoryHandler.getInstance().getDiscFilter(defCategory);
                				if(discFilter != null){
                					opmObj = (OpManagerObject)discFilter.filterObject(opmObj,topoAPI);
                				}
							}
							else
							opmObj.setCategory(typeCate);
							ScheduleDiscoveryUtil.getInstance().setVendor(opmObj);
						}
						
						// With element-based licensing, NCM device details are copied onto the
						// object when sync is allowed for this name and address.
						if(LicenseFrameWorkAPI.getInstance().isElementBasedLicense()){
							if(DiscoveryUtil.isNcmOpmSyncAllowed(opmObj.getName(), ipAddress))
							{
								DiscoveryUtil.getInstance().syncNCMDevDetailsInOPM(opmObj, ipAddress);
							}
						}
						
						// CSV rows keyed by address can override the display name (an empty value
						// keeps the resolved one) and supply a type that is used only when the
						// found type is Unknown.
						if(isCSV && (discProfileProps.get("csvDetailsMap") != null) && ((Map)(discProfileProps.get("csvDetailsMap"))).get(ipAddress) != null){
							Map detailsMap = (Map)(((Map)(discProfileProps.get("csvDetailsMap"))).get(ipAddress));
							String csvDisplayName = (String)detailsMap.get("displayName");
							displayName = csvDisplayName.equals("") ? displayName : csvDisplayName;
							String deviceType="Unknown".equalsIgnoreCase(opmObj.getType())?(String)detailsMap.get("deviceType"):opmObj.getType();
							ScheduleDiscoveryUtil.getInstance().setDeviceNameAndType(csvDisplayName, deviceType, opmObj);
						}
						
						if(!deviceAlreadyExists)
						{
							DiscoveryAPI.println("IPAddress :: "+ipAddress);
							String result = null;
							
							// Agent devices bypass the add rule; other devices are added only when
							// no rule is active or checkRule accepts them, and rejected devices
							// are left out of the returned map.
							if(isAgentDiscovery || (!checkRule || ScheduleDiscoveryUtil.getInstance().checkRule(opmObj, discProfileProps))){
								opmObj.setDisplayName(displayName);
								result = topoAPI.addObject(opmObj,false,false);
								DiscoveryAPI.println("Result :: "+result+"IPAddress :: " + ipAddress);
								// A match on either the name or the address in the unapproved
								// snapshot marks the device for removal from the unapproved list
								// after the run.
								if(unApprovedDevices.contains(opmObj.getName()) || unApprovedDevices.contains(opmObj.getIpAddress()))
								{
									unApprovedDevicesList.add(opmObj.getName());
								}
								ScheduleDiscoveryUtil.getInstance().addToDiscoveryResult(opmObj.getMoID(), true);
								if(logReport)
								{
									ScheduleDiscoveryUtil.getInstance().logReport(opmObj, "Device Added Successfully", "ADD", discProfileProps);
								}
								
								if(isAgentDiscovery){
									HashMap fieldAliasNames = OpManagerServerUtil.fieldAlaisNames;
									boolean isItUpdateSerialNumber = CustomFieldsDBUtil.getInstance().isItUpdateSerialNumber(opmObj.getName(), "customfieldsfordevices", (String)fieldAliasNames.get("SerialNumber"));
									if(opmObj != null && devPropsVIAAgent.containsKey("serialNo") && isItUpdateSerialNumber)
									APIUtil.getInstance().updateSerialNumberusingAgent(devPropsVIAAgent.getProperty("serialNo"), opmObj.getName(), fieldAliasNames);
								}
								else if((NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) && result!=null && result.contains("Already Exists"))
								{
									// When the NCM or NetFlow flags are on, an add result
									// containing Already Exists is recorded as 7_MULTIPLE_IP for
									// this address.
									NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress,discProfileProps.getProperty("profileId"),"7_MULTIPLE_IP",true);	
								}
							}
							else
							{
								addDevicetoMap = false;
							}
							DiscoveryAPI.println("Non-SNMP Device "+ ipAddress +" added with Device Type "+opmObj.getType());
							
							logDiscoveryStatus(ipAddress, opmObj.getType(), false, true);
							// Only a result containing the localized success text counts as added,
							// so only those devices get monitors and availability.
							if((result != null) && (result.trim().indexOf(NmsUtil.GetString("Successfully Added to Database")) != -1))
							{
								discoveredDevicesVec.addElement(opmObj);
								
								// Added for adding added deivces for LAN Scan
								if(AutoDiscovery.isAutoScanOfLocalNtwrk){
									AutoDiscovery aD = new AutoDiscovery();
						        	 aD.addSmartDiscoveredDevices(opmObj);
								}
								
							}
						}
						else{
							// For an existing device the stored name is looked up (the agent's
							// reported name first) so the update targets the stored object rather
							// than a new name.
							String name = ((isAgentDiscovery) && (devPropsVIAAgent.containsKey("existDevName"))) ? devPropsVIAAgent.getProperty("existDevName") : DiscoveryUtil.getInstance().getNameOfTheDevice(opmObjName, ipAddress, displayName);
							TopoObject oldMO ;
							if (name != null) {
							    opmObj.setName(name);
							    oldMO = (TopoObject)topoAPI.getByName(name);
							}
							else{
								oldMO = (TopoObject)topoAPI.getByName(opmObj.getName());
							}
							opmObj.setDisplayName(displayName);
							// Agent devices always rediscover; otherwise the rediscovery rule
							// decides when rules are active, and a refusal also keeps the device
							// out of the returned map.
							boolean doRediscover = isAgentDiscovery ? Boolean.TRUE : (checkRule ? ScheduleDiscoveryUtil.getInstance().checkRule(opmObj, discProfileProps, oldMO) : true);
							addDevicetoMap = doRediscover;

							if (doRediscover) {

								String oldDnsName = "";
								boolean isStorageDevice = false;
								if (oldMO instanceof OpManagerObject) {
									oldDnsName = ((OpManagerObject) oldMO).getDnsName();
									// Devices already stored as RAID, FCSwitch or TapeLibrary are
									// left untouched.
									String category = ((OpManagerObject) oldMO).getCategory();
									//check whether the existing managedobject is a Storage device.
									//If it is, then skip discovery for that

                                    if(category.equals("RAID") || category.equals("FCSwitch") || category.equals("TapeLibrary"))
                                    {
										DiscoveryAPI.println("****Device (" + oldMO.getName() + ") already exists in storage category (" + category + "). So skip the rediscovery");
										isStorageDevice = true;
									}
								}

								if (oldMO != null && !isStorageDevice) {
									// Credentials are mapped to the stored MO ID, and a known type
									// has its category recomputed, again with the DomainController
									// filter as a special case.
									if (isAgentDiscovery || ((nonSnmpCredDO != null) && !nonSnmpCredDO.isEmpty())) {
										if (!isAgentDiscovery) {
											DiscoveryUtil.getInstance().addCredentialToMOMappings(ipAddress, nonSnmpCredDO, opmObj, oldMO.getMoID());
										}
										
	        							if(!"Unknown".equalsIgnoreCase(opmObj.getType())){
	        								String category = com.adventnet.me.opmanager.server.discovery.CategoryFinder.getInstance().checkAndGetCategory(opmObj);
	        								opmObj.setCategory(category);
	        								String defCategory = (String)(opmObj.getProperties().get("DefCategory"));
	        								if(defCategory != null && defCategory.equalsIgnoreCase("DomainController"))
	        								{
	        									opmObj.setCategory(defCategory);
	        									FoundFilter discFilter = CategoryHandler.getInstance().getDiscFilter(defCategory);
	        									if(discFilter != null){
	        										opmObj = (OpManagerObject)discFilter.filterObject(opmObj,topoAPI);
	        									}
	        								}
	        								
	        							}
										
									}
									boolean isWMIPassedDevice = Boolean.FALSE;
									// Agent devices take the stored MO ID and collect inventory
									// through the agent; DISCOVER_AgentExistDevice is true unless
									// the stored device is already a MON-AGENT device, and an
									// agentDiscoverType from the agent is passed through instead
									// when present.
									if (isAgentDiscovery) {
										opmObj.setMoID(oldMO.getMoID());
										InventoryCollection invtCollection = InventoryCollection.getInstance();
										invtCollection.performInventoryCollectionUsingAgent(opmObj);
										String agentDiscoverType = devPropsVIAAgent.getProperty("agentDiscoverType");
										if (agentDiscoverType == null) {
											opmObj.setUserProperty("DISCOVER_AgentExistDevice", "true");
											if (((OpManagerObject) oldMO).getAgentType().equals("MON-AGENT")) {
												opmObj.setUserProperty("DISCOVER_AgentExistDevice", "false");
											}
										} else {
											opmObj.setUserProperty("agentDiscoverType", agentDiscoverType);
										}
										
									} else {
										// Non-agent devices collect inventory over WMI only when
										// the WMI check passes for this object.
										isWMIPassedDevice = CredentialsUtil.getInstance().isWMIPassedDevice(opmObj);
										if(isWMIPassedDevice){
											InventoryCollection invtCollection = InventoryCollection.getInstance();
											invtCollection.performInventoryCollectionUsingWMI(opmObj);
										}
									}
									
									Properties oldProps = oldMO.getProperties();
									
									boolean toUpdate = false;
									
									// A device stored as unreachable that now answers ping is
									// flagged reachable, which forces an update even when nothing
									// else changed.
									if( pingTest && oldProps.containsKey("DeviceReachable") && ((String)oldProps.get("DeviceReachable")).equals("no") )
									{
										opmObj.setUserProperty("DeviceReachable", "yes");
										toUpdate = true;
									}
									
									Properties prop1 = new Properties();
									// updateDeviceDnsName fills prop1 with oldDnsName and
									// newDnsName; polled data is renamed with them once the update
									// succeeds.
									boolean updateDns = APIUtil.getInstance().updateDeviceDnsName(opmObj, topoAPI, prop1);
									
									// getUpdatedObject decides whether fields changed and, if so,
									// sets the trimmed stored properties onto opmObj; with no
									// change and no reachability flip the device is only logged as
									// existing.
									if(!getUpdatedObject(oldMO,opmObj) && !toUpdate){
										logDiscoveryStatus(ipAddress, opmObj.getType(), false, null);
									}
									else{
										ScheduleDiscoveryUtil.getInstance().setVendor(opmObj);
										try
										{
											topoAPI.updateObject(opmObj,false,false);
											ScheduleDiscoveryUtil.getInstance().addToDiscoveryResult(opmObj.getMoID(), false);
											logDiscoveryStatus(ipAddress, opmObj.getType(), false, false);
											if(updateDns)
											{
												DevicePoller.updatePolledData(opmObj.getName(), prop1.getProperty("oldDnsName"), prop1.getProperty("newDnsName"));
												// Cleared so the DNS block below does not rename the
												// polled data a second time.
												updateDns = false;
											}
											if(logReport)
											{
												ScheduleDiscoveryUtil.getInstance().logReport(opmObj, "Device Updated Successfully", "UPDATE", discProfileProps);
											}
										}
										catch(Exception x)
										{
											x.printStackTrace();
										}
									}
									
									// A DNS change without a full update is still saved: on the
									// stored object for Unknown types, otherwise on the new
									// object.
									if(updateDns && pingTest)
									{
										if(opmObj.getType().equalsIgnoreCase("Unknown")){
											((OpManagerObject)oldMO).setDnsName(prop1.getProperty("newDnsName"));
											topoAPI.updateObject(oldMO);
										}
										else
										{
											topoAPI.updateObject(opmObj);
										}
										DevicePoller.updatePolledData(opmObj.getName(), prop1.getProperty("oldDnsName"), prop1.getProperty("newDnsName"));
									}
									
									try{
									
										HashMap fieldAliasNames = OpManagerServerUtil.fieldAlaisNames;
										ArrayList virtualType = VirtualizationUtil.getExcludedVTypetoFetchSerialNumber();
										boolean isItUpdateSerialNumber = CustomFieldsDBUtil.getInstance().isItUpdateSerialNumber(opmObj.getName(), "customfieldsfordevices", (String)fieldAliasNames.get("SerialNumber"));
										// The serial number is written only for WMI-passed devices
										// or agent devices that report one, when the custom field
										// allows updates and the virtual type is not excluded;
										// failures are logged without stopping discovery.
										if(opmObj != null && (isWMIPassedDevice || (isAgentDiscovery && devPropsVIAAgent.containsKey("serialNo"))) && isItUpdateSerialNumber && !virtualType.contains(opmObj.getVirtualType())){
											if(isAgentDiscovery){
												APIUtil.getInstance().updateSerialNumberusingAgent(devPropsVIAAgent.getProperty("serialNo"), opmObj.getName(), fieldAliasNames);
											}
											else
											{
												APIUtil.getInstance().updateSerialNumberusingWMI(opmObj, opmObj.getName(), fieldAliasNames);
											}
										}
									}
									catch (Exception ex) {
										OpManagerLogger.printErr(4, "Exception occured while getting serialNumber for WMI/Agent protocol for the device " +opmObj.getName(), ex);
										
									}

								}
							}
						
						}
					}
					// Rule-rejected devices are skipped; returnProp wins over returnObj when both
					// are set.
					if(addDevicetoMap)
					{
						if(returnProp)
						{
							discoveredObjMap.put(opmObj.getIpAddress(),opmObj.getProperties());
						}
						else if(returnObj)
						{
							discoveredObjMap.put(opmObj.getIpAddress(),opmObj);
						}
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			else
			{
				// Unreachable devices only matter when the rediscovery rule is on and the device
				// exists; the address is passed to isExist as both name and address.
				if(checkRule && (Boolean)discProfileProps.get("rediscoveryDeviceRule") && isExist(ipAddress,ipAddress,displayName))
				{
					// With the ignore rule also on, checkIgnoreRule on the stored device can veto
					// the down-device rule; a lookup failure leaves doProceed true.
					boolean ignoreRule = (Boolean)discProfileProps.get("ignoreRule");
					boolean doProceed = true;
					if(ignoreRule)
					{
						try
						{
							String name = DiscoveryUtil.getInstance().getNameOfTheDevice(opmObjName, ipAddress,displayName);
							TopoObject oldMO;
							if (name != null) {
								oldMO = (TopoObject) topoAPI.getByName(name);
							} else {
								oldMO = (TopoObject) topoAPI.getByName(opmObjName);
							}
							doProceed = ScheduleDiscoveryUtil.getInstance().checkIgnoreRule(oldMO, discProfileProps);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
					if(doProceed)
					{
						ScheduleDiscoveryUtil.getInstance().checkRediscoveryRule4DownDevice(ipAddress, discProfileProps);
					}
				}
			}
			
			// Bookkeeping for every handled address: it is removed from the pending clone by its
			// original address and counted toward the wait loop's total.
			devicesListClone.remove(hostName);
			++noOfReqsReceived;
			DiscoveryAPI.println("Device is not responding for SNMP requests.......... "+ipAddress);
			if(!isAgentDiscovery)
			{
				if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
				{
					NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress,discProfileProps.getProperty("profileId"),"4_FAILURE",true);
				}
			}
			DiscoveryLogRunnable.discoveredDevIps.add(ipAddress);
		}
	}

	/**
	 * Queues processing of an SNMP reply for one address; it relies on discoverySchedule, which
	 * startDevicesDiscovery creates for each run.
	 */
	public void processSnmp(String ipAddress,SnmpPDU pdu,Row credentialObj)
	{
		DiscoveryAPI.println("Received SNMP Device Details for "+ipAddress);
		discoverySchedule.scheduleTask(new SNMPDiscoveryResponseHandler(ipAddress,pdu,credentialObj),System.currentTimeMillis());
	}

	/**
	 * Queues the non-SNMP handler for an address, using the credentials chosen for the current
	 * run.
	 */
	public void addNonSnmpTempList(String hostIP){
		discoverySchedule.scheduleTask(new NonSNMPDeviceDetailsHandler(hostIP,selectedCredentialsList),System.currentTimeMillis());
	}

	/**
	 * SNMP devices in the Router, Switch, Firewall, LoadBalancer or Unknown categories are passed
	 * to the other modules with the addToNCM and addToIPAM flags; otherwise, when the NCM or
	 * NetFlow flags are on, the device is reported as 6_UNKNOWN under its stored profileId.
	 */
	public void notifyToOtherModules(TopoObject newMO){
		OpManagerObject newOpMObj = (OpManagerObject)newMO;
		String newCat = newOpMObj.getCategory(); 
		DiscoveryAPI.println("Inside notify other modules");
		if(newOpMObj.getIsSNMP() && (newCat.equals("Router") || newCat.equals("Switch") || newCat.equals("Firewall") || newCat.equals("LoadBalancer") || newCat.equals("Unknown")))
		{
			DiscoveryAPI.println("Notifying modules");
			OpManagerUtil.getInstance().notifyUpdateToOtherModule(newMO, DiscoveryUtil.addToNCM, DiscoveryUtil.addToIPAM);
		}
		else if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
		{
			String ipAddress = newOpMObj.getIpAddress();
			String profileId = newOpMObj.getUserProperty("profileId");
			NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress,profileId,"6_UNKNOWN");	
		}
	}

	/**
	 * Turns one SNMP reply into a device: it builds properties from the PDU and the credential
	 * row, picks type and category, then adds the device, rediscovers the stored one, or rolls
	 * back on failure. The finally block counts the request even when the handler returns early.
	 */
	class SNMPDiscoveryResponseHandler implements Runnable
	{
		SnmpPDU pdu; 
		String ipAddress;
		Row credentialObj = null;

		public SNMPDiscoveryResponseHandler(String ipAddress,SnmpPDU pdu,Row credentialObj)
		{
			this.pdu = pdu;
			this.ipAddress = ipAddress;
			this.credentialObj = credentialObj;
		}

        public String getParentNetwork(String ipAddress,String netmask){
			String[] ipBits = ipAddress.split("\\.");
			String[] netmaskBits = netmask.split("\\.");
			int[] parentNetBits = new int[4];
			for(int i = 0; i < 4; i++){
				parentNetBits[i] = Integer.parseInt(ipBits[i]) & Integer.parseInt(netmaskBits[i]);
			}
			return parentNetBits[0]+"."+parentNetBits[1]+"."+parentNetBits[2]+"."+parentNetBits[3];
		}

		public void run()
		{
			try
			{
			boolean pingTest=false;
			 // The ping result only gates the DNS fix-up at the end; the device is added whether
			 // or not it answers ping.
			 if(isIPv6)
			    {
		      try{ 
		    	  pingTest = OpManagerPing.ping(ipAddress);
		        }
		      catch(Exception x){
			   x.printStackTrace();
				        		
			}
			    }
			    else
			    {
			    	pingTest = Ping.ping(ipAddress,0);
			    }
			DiscoveryAPI.println("Starting to process SNMP Response for the Device "+ipAddress);
			boolean addDevicetoMap = true;
			String hostName = ipAddress;
			// Names come from the PDU; for IPv6 the address is kept as given instead of the
			// resolved one.
			Properties deviceNameProps = DiscoveryUtil.getInstance().getDeviceNameAndDisplayName(pdu,ipAddress);
			String deviceName = deviceNameProps.getProperty("DeviceName",ipAddress);
			String displayName = deviceNameProps.getProperty("DisplayName",ipAddress);
			String domainName = NetWatchUtil.getDomainName("");
			ipAddress = isIPv6 ? ipAddress : deviceNameProps.getProperty("ipAddress", ipAddress);

			// The ID of the credential that answered is recorded against the device's MO ID
			// further down.
			Long credId = (Long)credentialObj.getOriginalValue("CREDENTIALID");
			// The PDU is read by position: 0 is sysDescr, 1 sysOID, 2 sysName and 3 the IP
			// forwarding flag.
			String sysDescr = pdu.getVariable(0).toString();
			// Descriptions longer than 500 characters are cut to their first 498, so 700
			// characters become 498 while exactly 500 are kept.
			if(sysDescr.length() > 500)
			{
				sysDescr = sysDescr.substring(0,498);
			}
			String sysOID = pdu.getVariable(1).toString();
			String sysName = pdu.getVariable(2).toString();
			String ipForwardFlag = pdu.getVariable(3).toString();
			String deviceType = DiscoveryUtil.getInstance().getDeviceType(ipAddress,sysOID,sysDescr,pdu.getVersion(),credentialObj);
			String opmObjName = NetWatchUtil.getRealName(deviceName, domainName);
			opmObjName = opmObjName.toLowerCase();
			Properties deviceProps = new Properties();
			deviceProps.setProperty("name",opmObjName);
			deviceProps.setProperty("ipAddress",ipAddress);
			deviceProps.setProperty("sysDescr",sysDescr);
			deviceProps.setProperty("sysName",sysName);
			deviceProps.setProperty("sysOID",sysOID);
			deviceProps.setProperty("isSNMP","true");
			deviceProps.setProperty("isIpv6",isIPv6+"");
			deviceProps.setProperty("hostNetmask",networkMask);
			deviceProps.setProperty("netmask",networkMask);
			deviceProps.setProperty("type",deviceType);
			deviceProps.setProperty("dnsName",deviceName.toLowerCase());
			deviceProps.setProperty("statusPollEnabled","false");
			deviceProps.setProperty("displayName",displayName);
			// A forwarding value of "1" marks the device as a router.
			if(ipForwardFlag.equals("1"))
			{
				deviceProps.setProperty("isRouter","true");
			}
			// The code reads the PORT column as Integer for v3 credential rows and as Long for the
			// others.
			if(pdu.getVersion() == 3 ){
				deviceProps.setProperty("snmpport",((Integer)credentialObj.getOriginalValue("PORT")).toString());
			}
			else{
				deviceProps.setProperty("snmpport",((Long)credentialObj.getOriginalValue("PORT")).toString());
			}
			deviceProps.setProperty("snmpTimeout", credentialObj.getOriginalValue("TIMEOUT").toString());
			deviceProps.setProperty("snmpRetries", credentialObj.getOriginalValue("RETRIES").toString());
			// Version 3 stores user and context names; version 0 is v1 and any other value v2,
			// both of which store the read and write communities.
			if(pdu.getVersion() == 3)
			{
				deviceProps.setProperty("version","v3");
				deviceProps.setProperty("userName",(String)credentialObj.getOriginalValue("USERNAME"));
				deviceProps.setProperty("contextName",(String)credentialObj.getOriginalValue("CONTEXTNAME"));
			}
			else
			{
				if(pdu.getVersion() == 0)
				{
					deviceProps.setProperty("version","v1");
				}
				else
				{
					deviceProps.setProperty("version","v2");
				}
				deviceProps.setProperty("community",(String)credentialObj.getOriginalValue("READCOMMUNITY"));
				deviceProps.setProperty("writeCommunity",(String)credentialObj.getOriginalValue("WRITECOMMUNITY"));
			}

			OpManagerObject opmObj = new OpManagerObject();
			try{

				// A fresh unapproved snapshot is taken for each reply, independent of the
				// run-level one.
				List unApprovedDevices = ShallowDiscoveryUtil.getInstance().getAllUnapprovedDevices();
				opmObj.setName(opmObjName);
				opmObj.setType(deviceType);				 		
				opmObj.setProperties(deviceProps);
				// A forwarding device of unknown type is treated as a Router; otherwise
				// CategoryFinder picks the category from the object.
				if(ipForwardFlag.equals("1") && deviceType.equalsIgnoreCase("Unknown") ) 
				  opmObj.setCategory("Router"); 
				else
				  opmObj.setCategory(com.adventnet.me.opmanager.server.discovery.CategoryFinder.getInstance().checkAndGetCategory(opmObj));
				
				String category = opmObj.getCategory();
				int pollInterval = CategoryHandler.getInstance().getPollInterval(category);
				deviceProps.setProperty("pollInterval",pollInterval+"");
				opmObj.setUserProperty("speedyDiscovery", "true");
				opmObj.setClassname("com.adventnet.me.opmanager.topodb.OpManagerObject");
				opmObj.setTester("usertest");
				opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
				opmObj.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
				opmObj.setProperties(deviceProps);
				opmObj.setPollUsingIPAddress(pollUsingIPAddress);
				
				if(isIPv6)
				{
					opmObj.setIsIpv6(true);
				}
				
				if(NmsUtil.isTOPOMAPPER || NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isOpUtils){
					opmObj.setManaged(false);
				}

				if(!skipAdd)
				{
					boolean deviceAlreadyExists = isExist(opmObjName,ipAddress,displayName);
					if(discProfileProps != null)
					{
						discProfileProps.put("deviceAlreadyExists",deviceAlreadyExists);
					}
					if(!deviceAlreadyExists)
					{
						if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
						{
							opmObj.setUserProperty("profileId",discProfileProps.getProperty("profileId"));
						}
						// For a new device, any stale SNMP credential mapping for that MO ID is
						// cleared before the answering credential is recorded; v3 devices also get
						// their v3 tables managed.
						long moID = MODBUtil.getInstance().addMODetails(opmObj);
						opmObj.setMoID((moID));
						DiscoveryUtil.getInstance().clearCredentialMap("SNMPCredentialMap", moID);
						DiscoveryUtil.getInstance().addToSNMPCredentialMap(moID,credId);
						if(pdu.getVersion() == 3){
							OPMSNMPUtils.manageV3Tables(ipAddress,moID);
						}

						// Non-SNMP credentials are mapped only for the Server, Desktop,
						// DomainController or Unknown categories.
						if((category.equals("Server") || category.equals("Desktop") || category.equals("DomainController") || category.equals("Unknown")) && (nonSnmpCredDO != null && !nonSnmpCredDO.isEmpty()))
						{
							DiscoveryUtil.getInstance().addCredentialToMOMappings(ipAddress, nonSnmpCredDO, opmObj, moID);        			
						}
						addDefaultInterface(opmObj.getName(),ipAddress,networkMask,domainName);
					}
					else
					{
						if(NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE)
						{
							NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress,discProfileProps.getProperty("profileId"),"2_DEVICE_ALREADY_EXISTS",true);
						}
					}
					
					if(LicenseFrameWorkAPI.getInstance().isElementBasedLicense()){
						if(DiscoveryUtil.isNcmOpmSyncAllowed(opmObj.getName(), ipAddress))
						{
							// Under element-based licensing, a device synced from NCM stays
							// unmanaged here if NCM does not manage its address, and is taken off
							// the pending NCM list.
							if(!RESTApiQueryUtil.getInstance().isIpManagedInNCM(ipAddress)) 
							{
								opmObj.setManaged(false);
							}
							DiscoveryUtil.ncmDeviceList.remove(ipAddress);
						}
					}
					
					// The category's discovery filter runs only if the rules accept the device; a
					// rejection or a null filter result ends the handler without adding it.
					FoundFilter discFilter = CategoryHandler.getInstance().getDiscFilter(category);
					String name = DiscoveryUtil.getInstance().getNameOfTheDevice(opmObjName, ipAddress,displayName);
					TopoObject oldMO;
					if (name != null) {
						opmObj.setName(name);
					    oldMO = (TopoObject) topoAPI.getByName(name);
					} else {
						oldMO = (TopoObject) topoAPI.getByName(opmObj.getName());
					}
					opmObj.setDisplayName(displayName);
					if(discFilter != null){
						try
						{
							boolean skipObjAdd = false;
							if(checkRule && !ScheduleDiscoveryUtil.getInstance().checkRule(opmObj, discProfileProps,oldMO))
							{
								skipObjAdd = true;
								devicesListClone.remove(hostName);
							}
							else
							{
								ScheduleDiscoveryUtil.getInstance().setVendor(opmObj);
								opmObj = (OpManagerObject)discFilter.filterObject(opmObj,topoAPI);
							}
							if(opmObj == null || skipObjAdd){
								return;
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					
					if(isCSV && (discProfileProps.get("csvDetailsMap") != null) && ((Map)(discProfileProps.get("csvDetailsMap"))).get(ipAddress) != null){
						Map detailsMap = (Map)(((Map)(discProfileProps.get("csvDetailsMap"))).get(ipAddress));
						String csvDeviceType = (String)detailsMap.get("deviceType");
						String csvDisplayName = (String)detailsMap.get("displayName");
						displayName = csvDisplayName.equals("") ? displayName : csvDisplayName;
						csvDeviceType = "Unknown".equalsIgnoreCase(opmObj.getType())?csvDeviceType:opmObj.getType();
						ScheduleDiscoveryUtil.getInstance().setDeviceNameAndType(displayName, csvDeviceType, opmObj);
					}
					
					// Added for auto discover local network devices
					if(AutoDiscovery.isAutoScanOfLocalNtwrk){
						// In auto-scan mode an Unknown type is derived again from the display
						// name; a device that ends up as Desktop is not added.
						if("Unknown".equalsIgnoreCase(opmObj.getType())){
							ScheduleDiscoveryUtil.getInstance().setDeviceNameAndType(displayName, deviceType, opmObj);
							if(opmObj.getCategory().equalsIgnoreCase("Desktop")){
								return;
							}
							else{
								opmObj.setUserProperty("DEVICE_AUTO_DISCOVERED", "yes");
							}
						}
					}
					if(!deviceAlreadyExists)
					{
						String result = null;
						if(!checkRule || ScheduleDiscoveryUtil.getInstance().checkRule(opmObj, discProfileProps))
						{
							result = topoAPI.addObject(opmObj,false,false);
							if(unApprovedDevices.contains(opmObj.getName()) || unApprovedDevices.contains(opmObj.getIpAddress()))
							{
								unApprovedDevicesList.add(opmObj.getName());
							}
							ScheduleDiscoveryUtil.getInstance().addToDiscoveryResult(opmObj.getMoID(), true);
							DiscoveryAPI.println("Result :: "+result+"IPAddress :: " + ipAddress);
							// A duplicate result keeps the device out of the returned map.
							if(result.contains("Already Exists in the database"))
							{
								DiscoveryAPI.println("Already Exists in the database "+ipAddress+" So Skipping the device for interface query");
								addDevicetoMap = false;
							}
							if(logReport)
							{
								ScheduleDiscoveryUtil.getInstance().logReport(opmObj, "Device Added Successfully", "ADD", discProfileProps);
							}
							if((NmsUtil.isNCM || NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) && result!=null && result.contains("Already Exists"))
							{
								NCMDiscoveryReportManager.getInstance().addRecordForStatusChange(ipAddress,discProfileProps.getProperty("profileId"),"7_MULTIPLE_IP",true);	
							}
						}
						else
						{
							addDevicetoMap = false;
						}

						// Only confirmed adds join the monitor and availability batch.
						if((result != null) && (result.trim().indexOf(NmsUtil.GetString("Successfully Added to Database")) != -1)){
							discoveredDevicesVec.addElement(opmObj);
							logDiscoveryStatus(ipAddress, opmObj.getType(), true, true);
							// Added for adding added deivces for LAN Scan
							if(AutoDiscovery.isAutoScanOfLocalNtwrk){
								AutoDiscovery aD = new AutoDiscovery();
					        	 aD.addSmartDiscoveredDevices(opmObj);
							}
						}
					}
					else{
						Properties prop1 = new Properties();
						boolean updateDns = APIUtil.getInstance().updateDeviceDnsName(opmObj, topoAPI, prop1);

						boolean isStorageDevice = false;
                        // Devices already stored as RAID, FCSwitch or TapeLibrary are not
                        // rediscovered.
                        if (oldMO instanceof OpManagerObject) {
							String oldCategory = ((OpManagerObject) oldMO).getCategory();
							//check whether the existing managedobject is a Storage device.
							//If it is, then skip discovery for that
                            if(oldCategory.equals("RAID") || oldCategory.equals("FCSwitch") || oldCategory.equals("TapeLibrary"))
                            {
								DiscoveryAPI.println("****Device ("+ oldMO.getName() +") already exists in storage category ("+ category +"). So skip the rediscovery");
								isStorageDevice = true;
							}
						}
                        // if oldMO is storage/raid device, just skip discovery
						if (oldMO == null || isStorageDevice) {
							return; 
						}
						
						boolean doRediscover = (checkRule ? ScheduleDiscoveryUtil.getInstance().checkRule(opmObj, discProfileProps, oldMO) : true);
						
						addDevicetoMap = doRediscover;
						
						if(doRediscover){
							
							Properties oldProps = oldMO.getProperties();
							boolean toUpdate = false;
							// An SNMP reply shows the device is reachable, so a stored
							// DeviceReachable=no is flipped and forces an update.
							if( opmObj.getIsSNMP() &&  oldProps.containsKey("DeviceReachable") && ((String)oldProps.get("DeviceReachable")).equals("no") )
							{
								opmObj.setUserProperty("DeviceReachable", "yes");
								toUpdate = true;
							}
							if((category.equals("Server") || category.equals("Desktop") || category.equals("DomainController") || category.equals("Unknown"))  && (nonSnmpCredDO != null && !nonSnmpCredDO.isEmpty()))
							{
								DiscoveryUtil.getInstance().addCredentialToMOMappings(ipAddress, nonSnmpCredDO,(OpManagerObject) oldMO, (oldMO.getMoID()));        			
							}
							
							if(!getUpdatedObject(oldMO,opmObj) && !toUpdate){
								logDiscoveryStatus(ipAddress, opmObj.getType(), false, null);
							}
							else{
								ScheduleDiscoveryUtil.getInstance().setVendor(opmObj);
								
								// Changed devices collect inventory again and have their SNMP
								// credential mapping replaced with the credential that answered.
								InventoryCollection invtCollection = InventoryCollection.getInstance();
								invtCollection.performInventoryCollection(opmObj);
								DiscoveryUtil.getInstance().clearCredentialMap("SNMPCredentialMap", oldMO.getMoID());
								DiscoveryUtil.getInstance().addToSNMPCredentialMap(oldMO.getMoID(),credId);
								
								// With a matching character encoding the whole object is updated;
								// with a different encoding sysDescr is refreshed and the object
								// is updated only when the stored type was Unknown or reachability
								// changed.
								if(((OpManagerObject)oldMO).getEncoding().equals(NmsUtil.getParameter("CHAR_ENCODING")))
								{	
									topoAPI.updateObject(opmObj,false,false);
									ScheduleDiscoveryUtil.getInstance().addToDiscoveryResult(opmObj.getMoID(), false);
									if(updateDns)
									{
										DevicePoller.updatePolledData(opmObj.getName(), prop1.getProperty("oldDnsName"), prop1.getProperty("newDnsName"));
										updateDns = false;
									}
									if(logReport)
									{
										ScheduleDiscoveryUtil.getInstance().logReport(opmObj, "Device Updated Successfully", "UPDATE", discProfileProps);
									}
									logDiscoveryStatus(ipAddress, opmObj.getType(), true, false);
								}
								else
								{
									if(opmObj.getIsSNMP()){
										OpManagerServerUtil.updateSysDescr(opmObj);
									}
									if(oldMO.getType().equalsIgnoreCase("Unknown") || toUpdate){
										topoAPI.updateObject(opmObj,false,false);
										ScheduleDiscoveryUtil.getInstance().addToDiscoveryResult(opmObj.getMoID(), false);
										if(updateDns)
										{
											DevicePoller.updatePolledData(opmObj.getName(), prop1.getProperty("oldDnsName"), prop1.getProperty("newDnsName"));
											updateDns = false;
										}
									}
									if(logReport)
									{
										ScheduleDiscoveryUtil.getInstance().logReport(opmObj, "Device Updated Successfully", "UPDATE", discProfileProps);
									}
									logDiscoveryStatus(ipAddress, opmObj.getType(), true, false);
								}
								// Other modules are notified with the object as read back after
								// the update.
								TopoObject newMO = (TopoObject)topoAPI.getByName(opmObj.getName());
								notifyToOtherModules(newMO);
							}
							
							if(updateDns && pingTest)
							{
								if(opmObj.getType().equalsIgnoreCase("Unknown")){
									((OpManagerObject)oldMO).setDnsName(prop1.getProperty("newDnsName"));
									topoAPI.updateObject(oldMO);
								}
								else
								{
									topoAPI.updateObject(opmObj);
								}
								DevicePoller.updatePolledData(opmObj.getName(), prop1.getProperty("oldDnsName"), prop1.getProperty("newDnsName"));
							}
						}
					}
					devicesListClone.remove(hostName);
					DiscoveryAPI.println("Discovered the Device "+ipAddress +" Size is "+discoveredDevicesVec.size());
					DiscoveryAPI.println("SNMP Device "+opmObj.getName()+" added with Device type "+opmObj.getType());
			
				}
				}
				catch(Exception ex){
					// On any failure the partly added device is undone: the object, the default
					// interface row, the MO details and the SNMP credential mapping are deleted.
					ex.printStackTrace();
					NmsLogMgr.TOPOERR.fail("Exception in NetworkDiscovery while adding object "+opmObj.getName(),ex);
					try{
						topoAPI.deleteObject((TopoObject) opmObj,true,true);
						deleteDefaultInterface(opmObj.getName());
						MODBUtil.getInstance().deleteMODetails(new Long(opmObj.getMoID()));
						DiscoveryUtil.getInstance().clearCredentialMap("SNMPCredentialMap", opmObj.getMoID());
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				if(addDevicetoMap)
				{
					if(returnProp)
					{
						discoveredObjMap.put(opmObj.getIpAddress(),opmObj.getProperties());
					}
					else if(returnObj)
					{
						discoveredObjMap.put(opmObj.getIpAddress(),opmObj);
					}
				}
			}catch(Exception x){
				x.printStackTrace();
			}finally{
			// Counted here so every reply advances the wait loop, even after an early return or an
			// exception.
			++noOfReqsReceived;
			}
			DiscoveryLogRunnable.discoveredDevIps.add(ipAddress);
		}

	}

	/**
	 * Queues one progress line and records the address. isAdded true reads added; null, or false
	 * with type Unknown, reads exists; false with a known type reads updated. An isSnmp of null
	 * counts as non-SNMP.
	 */
	private void logDiscoveryStatus(String ipAddress, String type, Boolean isSnmp, Boolean isAdded) {
		HashMap logObj = new HashMap();
		String device = isSnmp != null && isSnmp ? NmsUtil.GetString("webclient.discovery.device.snmp"): NmsUtil.GetString("webclient.discovery.device.nonsnmp");
		String messgae = (isAdded != null && isAdded) ? NmsUtil.GetString("webclient.discovery.device.added") : NmsUtil.GetString("webclient.discovery.device.updated");
		if (isAdded == null || !isAdded && "Unknown".equalsIgnoreCase(type)) {
			messgae = NmsUtil.GetString("webclient.discovery.device.exists");
		}
		logObj.put("title", ipAddress + " - " + device + " " + messgae + " " + type);
		DiscoveryLogRunnable.logQueue.add(logObj);
		DiscoveryLogRunnable.discoveredDevIps.add(ipAddress);
	}

	/**
	 * Sets isIPv6 and networkAddress on the shared instance before inserting, so in IPv6 mode the
	 * mask argument becomes the parent network.
	 */
	public boolean addDefaultInterface(String deviceName, String ipAddress ,String netMask, String domainName,boolean isIPv6Address){
	   isIPv6 = isIPv6Address;
	   networkAddress = netMask;
       return addDefaultInterface(deviceName,ipAddress,netMask,domainName);
	 }

	/**
	 * Inserts the default interface row IF-<device> with its parent network and the string NULL,
	 * borrowing the prepared statement by ID and always returning it. Returns false only on an
	 * SQLException; other errors are printed and still return true.
	 */
	public boolean addDefaultInterface(String deviceName, String ipAddress ,String netMask, String domainName){
		boolean retValue = true;
		 try
	    {
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psIDForIPAddress);
		PreparedStatement preparedStatementForAdd = ps.getPreparedStatement();
		if (preparedStatementForAdd != null) {
			try{
				String name = "IF-"+deviceName;
				preparedStatementForAdd.setString(1,name);
				preparedStatementForAdd.setString(2,deviceName);
				// IPv4 uses getParentNetwork on the address and mask, while IPv6 uses
				// networkAddress; the result is then turned into a real name within the domain.
				String parentNet = NetWatchUtil.getRealName(isIPv6 ? networkAddress : getParentNetwork(ipAddress,netMask), domainName);
				preparedStatementForAdd.setString(3,parentNet);
				preparedStatementForAdd.setString(4,"NULL");
				preparedStatementForAdd.executeUpdate();

				// When the server role is 2, the same insert is also sent as a query event, with
				// the quotes in each value doubled.
				if(NmsUtil.getServerRole()== 2){
					String query = "insert into IpAddress "+
							   " values ('"+escapeQuotes(name)+"','"+escapeQuotes(deviceName)+"','"+escapeQuotes(parentNet)+"','"+"NULL"+"')";

					sendQueryEventToCentral(query,"add");

				}
			}catch (SQLException sqle) {
				NmsLogMgr.TOPOERR.fail(NmsUtil.GetString("Exception setting preparedStatement for IpAddress:") + sqle, sqle); //No I18N
				retValue = false;
			}finally{
				NmsUtil.relapi.returnPreparedStatement(ps);
			}
		}
	    }
		catch(Exception x)
		{
			x.printStackTrace();
		}
	    return retValue;
	}

	/**
	 * Sends the given query to the central server as a QueryEvent for the given operation.
	 */
	public void sendQueryEventToCentral(String qry, String operation) {

		// Builds a QueryEvent element with probe ID, region ID and operation attributes and one
		// child Element holding the query text, then sends it through GetModuleListener; any
		// failure is only logged.
		try{
			//Creating the XML Document
			Document doc = XmlParseUtil.createNewDocument();
			Element root = doc.createElement("QueryEvent"); //No I18N
			root.setAttribute("probeID", NmsUtil.getBatch_StartID()+""); //No I18N
			String region = NOCServerCommAPI.getInstance().getRegionID();
			root.setAttribute("regionID", region); //No I18N
			root.setAttribute("Operation",operation); //No I18N
			doc.appendChild(root);
			Element request = doc.createElement("Element"); //No I18N
			request.setAttribute("Query", qry); //No I18N
			root.appendChild(request);
			//Creating the Transfer Object
			com.me.opmanager.extranet.remote.communication.fw.DataObject sendDo = DataObjectUtil.getDataObject(root);
			GetModuleListener.getInstance().sendData(operation,sendDo,355,null);

		}catch(Exception e){
			DistributedLogManager.DISTERR.fail("Unable to send QueryEvent to CENTRAL SERVER : "+e.getMessage(),e);//No I18N
		}

	}
	
	
	/**
	 * Removes the IF-<device> row written by addDefaultInterface; used when adding an SNMP device
	 * fails.
	 */
	private void deleteDefaultInterface(String deviceName)
	{
		try
		{
			NmsUtil.relapi.execute("DELETE FROM IPADDRESS WHERE NAME='IF-"+escapeQuotes(deviceName)+"'");
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
		}
	}

	// Doubles single quotes so the value can be embedded in an SQL string literal
	private static String escapeQuotes(String value)
	{
		// For example it's becomes it''s, and null stays null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Compares the stored object with the newly discovered one and removes from the stored
	 * properties each field that should take the new value. Returns true if anything changed; then
	 * name and dnsName are removed too and the trimmed stored properties are set on newMO, which
	 * the caller then saves.
	 */
	private boolean getUpdatedObject(TopoObject oldMO, TopoObject newMO){
		
		boolean update = false;
		Properties oldProps = oldMO.getProperties();
		String oldVirtualType = ((OpManagerObject)oldMO).getVirtualType();
		
		String newAgentType = ((OpManagerObject) newMO).getAgentType();
		
		// An address change drops the stored parent network, mask and DHCP values and updates the
		// target address of services bound to the device; the stored address itself is dropped
		// only if IPADDRESS rediscovery is on.
		if(!oldMO.getIpAddress().equals(newMO.getIpAddress()))
		{
			oldProps.remove("parentNet");
            if (Boolean.valueOf(DiscoveryUtil.rediscProps.getProperty("IPADDRESS")))
            {
                // The stored address is dropped when the stored device does not poll by IP
                // address, or the new one is a MON-AGENT device whose stored virtual type is set
                // and is not VMware-vCenter.
                if(
                    (newAgentType.equals("MON-AGENT") && (oldVirtualType != null && !(oldVirtualType.equals("VMware-vCenter")))) ||
                        !Boolean.valueOf(((OpManagerObject)oldMO).getPollUsingIPAddress())
                    )
                {
                    oldProps.remove("ipAddress");
                }
            }
			oldProps.remove("netmask");
			oldProps.remove("isDHCP");
			oldProps.remove("hostNetmask");
			try
			{
				Properties prop = new Properties();
				prop.setProperty("interfaceName",newMO.getName());
				Vector services = topoAPI.getObjectNamesWithProps(prop);
				if (services != null) {
					Enumeration enu = services.elements();
					while (enu.hasMoreElements()) {
						String serviceName = (String) enu.nextElement();
						InetService inetServ = (InetService) topoAPI.checkOutIfAvailable(serviceName);
						if (inetServ != null) {
							inetServ.setTargetAddress(newMO.getIpAddress());
							topoAPI.updateObject(inetServ,true,true);
						}
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			update = true;
		}
		Boolean isEntityNameAsDisplayNameEnabled = Boolean.FALSE;
		// VMware hosts and VMs may keep their entity name as display name, which blocks the
		// display-name update below.
		if(oldVirtualType != null && (oldVirtualType.equals("VMware-Host") || oldVirtualType.equals("VMware-VM"))){
			isEntityNameAsDisplayNameEnabled = VirtualizationUtil.isEntityNameAsDisplayNameEnabled(((OpManagerObject)oldMO).getName());
		}
		// SNMP fields are refreshed whenever the new object is SNMP, or when the old one was SNMP
		// without a stored credential name; a failed credential lookup counts as none.
		if(oldMO.getIsSNMP() != newMO.getIsSNMP() || newMO.getIsSNMP() ){
			String snmpCredential = null;
			try {
				snmpCredential = APIDBUtil.getInstance().getSnmpCredentialName(oldMO.getMoID(), "SNMPCredentialMap");
			} 
			catch (Exception e) {
			}
			
			if( (snmpCredential == null || snmpCredential.equals("")) && oldMO.getIsSNMP() || newMO.getIsSNMP() )
			{
				oldProps.remove("isSNMP");
				oldProps.remove("version");
				oldProps.remove("snmpport");
				oldProps.remove("community");
				oldProps.remove("writeCommunity");
				oldProps.remove("userName");
				oldProps.remove("contextName");
				oldProps.remove("sysName");
				oldProps.remove("sysDescr");
				oldProps.remove("sysOID");
				oldProps.remove("isRouter");
				
				update = true;
			}
		}
		// Any exchange version other than the default -1 replaces the stored one.
		if(Integer.parseInt(newMO.getProperties().getProperty("exchangeVersion","-1"))!=-1){
			oldProps.remove("exchangeVersion");
			update = true;
		}
		if ( newMO.getProperties().containsKey("DeviceReachable") &&  newMO.getProperties().getProperty("DeviceReachable").equals("yes") )
		{
			oldProps.remove("DeviceReachable");
			update = true;
		}
		
		// The display name changes only when that option is enabled, the names differ, the VMware
		// entity name is not kept, and the new name is not an IP address.
		if(Boolean.valueOf(DiscoveryUtil.rediscProps.getProperty("DISPLAYNAME")) && !(oldMO.getDisplayName()).equals((newMO.getDisplayName())) && !(isEntityNameAsDisplayNameEnabled))
		{
			String dispName = newMO.getDisplayName();
			if(dispName!=null && !DiscoveryUtil.getInstance().isIPAddress(dispName))
			{
				oldProps.remove("displayName");
				update = true;
			}
		}
		
		// ACI child devices keep their type; other devices take a new known type together with
		// vendor, OS and category.
		boolean isACIChild = RESTAPIUtil.getInstance().getReportServer(oldMO) != null;
		if(!isACIChild && Boolean.valueOf(DiscoveryUtil.rediscProps.getProperty("DEVICETYPE")) && !(oldMO.getType()).equals((newMO.getType())) && !(newMO.getType().trim().equalsIgnoreCase("unknown")))
		{
			oldProps.remove("vendorID");
			oldProps.remove("OS");
			oldProps.remove("type");
			oldProps.remove("category");
			update = true;
		}
		
		if(Boolean.valueOf(DiscoveryUtil.rediscProps.getProperty("RAMSIZE")) && !(((OpManagerObject)oldMO).getRamSize() == ((OpManagerObject)newMO).getRamSize() ))
		{
			oldProps.remove("ramSize");
			update = true;
		}
		
		if(Boolean.valueOf(DiscoveryUtil.rediscProps.getProperty("HARDDISKSIZE")) && !(((OpManagerObject)oldMO).getHardDiskSize() == ((OpManagerObject)newMO).getHardDiskSize()))
		{
			oldProps.remove("hardDiskSize");
			update = true;
		}
		
		// removeUserProperty inside the condition also consumes agentDiscoverType: with
		// MAPPING_DEVICE the agent fields refresh and the property is gone afterwards, with any
		// other value it is removed and nothing refreshes, and with none the fields refresh.
		if(!newAgentType.equals("") && (newMO.getUserProperty("agentDiscoverType")==null || (newMO.getUserProperty("agentDiscoverType")!=null && newMO.removeUserProperty("agentDiscoverType").equals("MAPPING_DEVICE"))))
		{
			oldProps.remove("agentType");
			oldProps.remove("tester");
			oldProps.remove("uClass");
			update = true;
		}
		
		// The category is replaced when the stored one is Unknown or the new one is
		// DomainController, and the two differ; a missing stored category compares as empty.
		String oldCategory = oldMO.getProperties().getProperty("category")!=null ? oldMO.getProperties().getProperty("category") : "";
		String newCategory = newMO.getProperties().getProperty("category");
		if(("Unknown".equalsIgnoreCase(oldCategory) || "DomainController".equals(newCategory)) && (!oldCategory.equals(newCategory))){
			oldProps.remove("category");
			update = true;
		}
		
		if(update)
		{
			oldProps.remove("name");
			oldProps.remove("dnsName");
			newMO.setProperties(oldProps);
		}
		
		return update;
	}

	
	public void discoverVlans(List moList){
	}
	
	/**
	 * Returns true if the topology already holds this device by name or address, using LIKE
	 * matching on both. With unique sysName on, a display name already seen returns true at once,
	 * and new names also match on DISPLAYNAME; query errors return false.
	 */
	public boolean isExist(String devName, String ipAddress, String displayName)
	{
		String query = "Select NAME from TopoObject where NAME like '"+escapeQuotes(devName.trim())+"' OR IPADDRESS like '"+escapeQuotes(ipAddress)+"'";
		if(DiscoveryUtil.uniqueSysName)
		{
			// The check records new names, so two calls with the same new display name return
			// false and then true.
			if(isSysNameExist(displayName))
			{
				DiscoveryAPI.println("DisplayName/SysName : "+displayName+" already exists hence skipping to add the device :: "+ipAddress);
				return true;
			}
			else
			{
				query = "Select ManagedObject.NAME from TopoObject JOIN ManagedObject ON TopoObject.NAME = ManagedObject.NAME where ManagedObject.NAME like '"+escapeQuotes(devName.trim())+"' OR IPADDRESS like '"+escapeQuotes(ipAddress)+"' OR ManagedObject.DISPLAYNAME = '"+escapeQuotes(displayName)+"'"; 
			}
		}
				
		// Without unique element addresses, the query gains an ISNODE='true' condition.
		if(!DiscoveryUtil.uniqueElementIPAddress)		
		     query = query.concat(" AND ISNODE='true' ");//No I18N
		ResultSet rs = null;
		try
		{
			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
			if(rs.next())
			{
				return true;
			}
			else
			{
				return false;
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally{
			try
			{
                if(rs!=null)
                    rs.close();
			}
			catch(Exception e1){}
			
		}
		return false;
	}
	
    /**
     * Joins ManagedObject to TopoObject by name and returns true if any ManagedObject row matches
     * the name or the address; DataAccessException propagates to the caller.
     */
    public boolean isDeviceExist(String moName, String ipAddress) throws DataAccessException
    {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("ManagedObject"));
            sq.addSelectColumn(new Column("ManagedObject","*"));
            sq.addSelectColumn(new Column("TopoObject","*"));
            sq.addJoin(new Join("ManagedObject","TopoObject", new String[] {"NAME"},new String[] {"NAME"}, 2)); 
            Criteria crit = new Criteria(new Column("ManagedObject","NAME"),moName, 0).or(new Criteria(new Column("TopoObject","IPADDRESS"), ipAddress,0));
            sq.setCriteria(crit);
                DataObject dObj = DataAccess.get(sq);
        if (dObj!=null&&dObj.size("ManagedObject")>0)
        {
            return true;
        }
        return false;
    }
	
	/**
	 * Check and record in one step: a new name is added and reported absent, so later calls for
	 * the same name return true.
	 */
	private boolean isSysNameExist(String displayName)
	{
		if(displayNameList.contains(displayName))
		{
			return true;
		}
		else
		{
			displayNameList.add(displayName);
			return false;
		}
	}
	

    /**
     * Loads the non-SNMP credentials for the chosen names; when any exist, Linux prompt and common
     * credential data are prepared too. Failures are printed and discovery goes on.
     */
    private void setNonSnmpCredDO(String[] credentialArray) {
    	try{
    		nonSnmpCredDO = DiscoveryUtil.getInstance().getNonSnmpCredentials(credentialArray); 
        	if(nonSnmpCredDO != null && !nonSnmpCredDO.isEmpty()){
        		DiscoveryUtil.getInstance().setLinuxPromptDO();
        		DiscoveryUtil.getInstance().setCommonCredentialDO();
        	}
    	}
    	catch(Exception x){
    		x.printStackTrace();
    	}
    }

    /**
     * Converts a hex string to bytes two digits at a time, padding odd lengths with a leading 0:
     * "abc" becomes "0abc", which gives {0x0a, 0xbc}.
     */
    private byte[] getByteArray(String ipaddr)
    {
        int i, j;
        byte[] ipv6Addr;
        StringBuilder str=new StringBuilder();

            if (ipaddr.length()%2 != 0)
                ipaddr="0"+ipaddr;
            ipv6Addr=new byte [ipaddr.length()/2];
            for (i=0, j=0; i<ipaddr.length()-1; i+=2, j++)
            {
                ipv6Addr[j]=(byte)(Integer.parseInt(ipaddr.substring(i, i+2),16) & 0xff);
            }
            return ipv6Addr;
    }

}
