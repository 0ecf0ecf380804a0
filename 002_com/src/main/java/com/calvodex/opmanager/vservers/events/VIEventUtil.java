package com.calvodex.opmanager.vservers.events;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.vservers.poll.vmware.VMWareSessionHandler;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.vmware.vim25.DatastoreDestroyedEvent;
import com.vmware.vim25.DatastoreRemovedOnHostEvent;
import com.vmware.vim25.DatastoreRenamedEvent;
import com.vmware.vim25.DatastoreRenamedOnHostEvent;
import com.vmware.vim25.DrsVmMigratedEvent;
import com.vmware.vim25.Event;
import com.vmware.vim25.HostAddedEvent;
import com.vmware.vim25.HostEventArgument;
import com.vmware.vim25.LocalDatastoreCreatedEvent;
import com.vmware.vim25.MigrationEvent;
import com.vmware.vim25.MigrationHostErrorEvent;
import com.vmware.vim25.MigrationHostWarningEvent;
import com.vmware.vim25.MigrationResourceErrorEvent;
import com.vmware.vim25.MigrationResourceWarningEvent;
import com.vmware.vim25.NASDatastoreCreatedEvent;
import com.vmware.vim25.NoDatastoresConfiguredEvent;
import com.vmware.vim25.VMFSDatastoreCreatedEvent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VmClonedEvent;
import com.vmware.vim25.VmCreatedEvent;
import com.vmware.vim25.VmDeployedEvent;
import com.vmware.vim25.VmEvent;
import com.vmware.vim25.VmFailedMigrateEvent;
import com.vmware.vim25.VmMigratedEvent;
import com.vmware.vim25.VmReconfiguredEvent;
import com.vmware.vim25.VmRegisteredEvent;
import com.vmware.vim25.VmRelocatedEvent;
import com.vmware.vim25.VmRemovedEvent;
import com.vmware.vim25.VmRenamedEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VIEventUtil {
	
	/**
	 * Interval in milliseconds: 2*60*1000 = 120000, which is two minutes.
	 */
	public static final long EVENT_CHECKOUT_INTERVAL = 2*60*1000;
	/**
	 * Interval in milliseconds: 5*60*1000 = 300000, which is five minutes.
	 */
	public static final long HYPERV_EVENT_CHECKOUT_INTERVAL = 5*60*1000;
	
	/**
	 * Keyed by the "name" attribute of each Event element in the config file. Each value holds all
	 * of that element's attributes; convertVIEventsToOpManager reads "entity", "alarmCode",
	 * "severity" and "message" from it. The map is rebuilt from scratch on each parse.
	 */
	private static HashMap<String, HashMap<String, String>> eventsConfigMap ;
	/**
	 * Filled only by parseVIEventsConfigFile, which hard-codes a single VMOTION group after
	 * reading the file.
	 */
	private static HashMap<String, ArrayList<String>> groupVsEvents;	//Holds all the event groups and the events under that group
	/**
	 * Four maps in a fixed order (critical, trouble, attention, clear), each with SEVERITY label,
	 * SEVERITYCODE and a COUNT of 0, built once in the static block.
	 */
	private static ArrayList alarmCountTemplate;
	/**
	 * Each entry matches one literal ${NAME} placeholder. The "KEY" entry matches any placeholder
	 * and is used to blank the ones left over; "INTERNAL_KEY" captures the text after "oid:". The
	 * map is public and mutable.
	 */
	public static HashMap<String, Pattern> keyVsPatternList;
	
	static{
		// Runs before anything else in the class, so eventsConfigMap and groupVsEvents exist,
		// possibly empty, before any static method reads them.
		parseVIEventsConfigFile( FileConstants.CONF_DIR +"viEvents.xml");
		
		//Pattern corresponding to each parameter that can be used with message-tag
		keyVsPatternList = new HashMap<String, Pattern>();
		keyVsPatternList.put( "VM_NAME", Pattern.compile("\\$\\{VM_NAME\\}") );
		keyVsPatternList.put( "HOST_NAME", Pattern.compile("\\$\\{HOST_NAME\\}") );
		keyVsPatternList.put( "SRC_HOST_NAME", Pattern.compile("\\$\\{SRC_HOST_NAME\\}") );
		keyVsPatternList.put( "DST_HOST_NAME", Pattern.compile("\\$\\{DST_HOST_NAME\\}") );
		keyVsPatternList.put( "DATACENTER_NAME", Pattern.compile("\\$\\{DATACENTER_NAME\\}") );
		keyVsPatternList.put( "FAULT", Pattern.compile("\\$\\{FAULT\\}") );
		keyVsPatternList.put( "REASON", Pattern.compile("\\$\\{REASON\\}") );
		keyVsPatternList.put( "MONITOR", Pattern.compile("\\$\\{MONITOR\\}") );
		keyVsPatternList.put( "CURRENTVALUE", Pattern.compile("\\$\\{CURRENTVALUE\\}") );
		keyVsPatternList.put( "UNITS", Pattern.compile("\\$\\{UNITS\\}") );
		keyVsPatternList.put( "THRESHOLDVALUE", Pattern.compile("\\$\\{THRESHOLDVALUE\\}") );
		keyVsPatternList.put( "INSTANCE", Pattern.compile("\\$\\{INSTANCE\\}") );
		keyVsPatternList.put( "ENTITY", Pattern.compile("\\$\\{ENTITY\\}") );
		// The reluctant (.*?) keeps "${A} and ${B}" as two separate matches instead of one span
		// running from the first "${" to the last "}".
		keyVsPatternList.put( "INTERNAL_KEY", Pattern.compile( "\\$\\{oid:(.*?)\\}" ));
		keyVsPatternList.put( "KEY", Pattern.compile( "\\$\\{(.*?)\\}" ));
		keyVsPatternList.put( "NEW_NAME", Pattern.compile("\\$\\{NEW_NAME\\}") );
		keyVsPatternList.put( "OLD_NAME", Pattern.compile("\\$\\{OLD_NAME\\}") );
		keyVsPatternList.put( "OLD_DS_NAME", Pattern.compile("\\$\\{OLD_DS_NAME\\}") );
		keyVsPatternList.put( "NEW_DS_NAME", Pattern.compile("\\$\\{NEW_DS_NAME\\}") );
		keyVsPatternList.put( "DATASTORE_NAME", Pattern.compile("\\$\\{DATASTORE_NAME\\}") );
		
		alarmCountTemplate = new ArrayList();
		HashMap severityMap = new HashMap();
		// Severity codes come from OpManagerUtil at class-load time; labels are resolved through
		// getSeverityLabel(int), so SeverityInfo must be ready by then.
		int severity = OpManagerUtil.getInstance().getCriticalSeverity();
		// Stays 0 for every row, so every template row starts with a zero count.
		int count = 0;
		severityMap.put( "SEVERITY", getSeverityLabel(severity) );
		severityMap.put( "SEVERITYCODE", severity );
		severityMap.put( "COUNT", count );
		alarmCountTemplate.add( severityMap );
		
		severityMap = new HashMap();
		severity = OpManagerUtil.getInstance().getTroubleSeverity();
		severityMap.put( "SEVERITY", getSeverityLabel(severity) );
		severityMap.put( "SEVERITYCODE", severity );
		severityMap.put( "COUNT", count );
		alarmCountTemplate.add( severityMap );
		
		severityMap = new HashMap();
		severity = OpManagerUtil.getInstance().getAttentionSeverity();
		severityMap.put( "SEVERITY", getSeverityLabel(severity) );
		severityMap.put( "SEVERITYCODE", severity );
		severityMap.put( "COUNT", count );
		alarmCountTemplate.add( severityMap );
		
		severityMap = new HashMap();
		severity = OpManagerUtil.getInstance().getClearSeverity();
		severityMap.put( "SEVERITY", getSeverityLabel(severity) );
		severityMap.put( "SEVERITYCODE", severity );
		severityMap.put( "COUNT", count );
		alarmCountTemplate.add( severityMap );
	}
	/**
	 * Reads only the direct children of the root element that are named "Event" and turns each
	 * one's attributes into a name-to-value map. If the file is missing, the method returns before
	 * the VMOTION group is added, so getGroupNameForVIEvent then returns every event type
	 * unchanged. Any exception is swallowed, leaving whatever was filled up to that point.
	 */
	private static void parseVIEventsConfigFile( String fileName ) {
		try{
			// Both maps are assigned before the file check, so callers never see null even when
			// the file is absent.
			eventsConfigMap = new HashMap<String, HashMap<String, String>>();
			groupVsEvents = new HashMap<String, ArrayList<String>>();
			File chkFile = new File( fileName );
			if( !chkFile.exists() ){
				return;
			}
			Document doc = XmlUtil.createDocument(fileName, Boolean.FALSE.booleanValue());
			Element rootEle = doc.getDocumentElement();
			NodeList childNodes = rootEle.getChildNodes();
			int eventCount = childNodes.getLength();
			// getChildNodes also returns whitespace text nodes; the name check below filters them
			// out.
			for (int i = 0; i < eventCount; i++)
			{
				Node eventNode = childNodes.item(i);
				if (eventNode.getNodeName().equals("Event"))
				{
					NamedNodeMap eventProp = eventNode.getAttributes();
					int propCount = eventProp.getLength();
					HashMap<String, String> eventMap = new HashMap<String, String>();
					for (int j = 0; j < propCount; j++)
					{
						eventMap.put(eventProp.item(j).getNodeName(), eventProp.item(j).getNodeValue());
					}
					// An Event element with no attributes is skipped. One without a "name"
					// attribute is stored under the null key. A duplicate name replaces the
					// earlier entry.
					if (eventMap.size() > 0)
					{
						eventsConfigMap.put(eventMap.get("name"), eventMap);
					}
				}
			}
			
			//GROUP EVENTS IMPLEMENTATION
			
			ArrayList<String> vmotionEvents = new ArrayList<String>();
			// These three simple class names match the migration branch in
			// convertVIEventsToOpManager, which also tags those events with eventGroup VMOTION.
			vmotionEvents.add( "DrsVmMigratedEvent" );
			vmotionEvents.add( "VmMigratedEvent" );
			vmotionEvents.add( "VmRelocatedEvent" );
			groupVsEvents.put( "VMOTION", vmotionEvents );
		}
		catch( Exception e ){
		}
	}
	
	/**
	 * Returns the event types supported by OpManager for VMWare
	 * @return
	 */
	public static String[] getEventTypes(){
		// Fills the array from the end, decrementing count before each store. With three names
		// they land at indices 2, 1 and 0. The order follows HashMap key iteration, not the order
		// in the file.
		int count = eventsConfigMap.size();
		String eventTypes[] = new String[ count ];
		Iterator<String> itr = eventsConfigMap.keySet().iterator();
		while( itr.hasNext() ){
			String type = itr.next();
			eventTypes[ --count ] = type;
		}
		return eventTypes;
	}
	
	/**
	 * Get the group to which the specified event belongs to.
	 * If no group found for the specified event then eventType itself will be returned.
	 * Using this we can map a bunch of events to an Alarm
	 * Eg: VMotion event can be one of the following "DrsVmMigratedEvent", "VmMigratedEvent", "VmRelocatedEvent".
	 * Event that belongs to any of the above mentioned events will be mapped to the Entity "VMotion"
	 * @param eventType
	 * @return
	 */
	public static String getGroupNameForVIEvent( String eventType ){
		// Scans the groups in map order and returns the first one whose list contains eventType.
		// For example, "VmRelocatedEvent" gives "VMOTION", while "VmRemovedEvent" comes back
		// unchanged.
		Iterator<String> itr = groupVsEvents.keySet().iterator();
		while( itr.hasNext() ){
			String key = itr.next();
			ArrayList<String> events = groupVsEvents.get( key );
			if( events.contains( eventType ) ) {
				return key;
			}
		}
		return eventType;
	}
	
	/**
	 * Matching ignores case. "warning" and "minor" map to attention, "major" maps to trouble, and
	 * any other word, including "info", maps to info severity. For example, "Major" gives the
	 * trouble code. A null argument throws a NullPointerException on the first comparison.
	 */
	public static int getSeverityCode( String severity ){
		int sevStatus = OpManagerUtil.getInstance().getInfoSeverity();
		if( severity.equalsIgnoreCase( "critical" ) ){
			sevStatus = OpManagerUtil.getInstance().getCriticalSeverity();
		}
		else if( severity.equalsIgnoreCase( "attention" ) || severity.equalsIgnoreCase( "warning" ) ||  severity.equalsIgnoreCase( "minor" ) ){
			sevStatus = OpManagerUtil.getInstance().getAttentionSeverity();
		}
		else if( severity.equalsIgnoreCase( "trouble" ) || severity.equalsIgnoreCase( "major" ) ){
			sevStatus = OpManagerUtil.getInstance().getTroubleSeverity();
		}
		else if( severity.equalsIgnoreCase( "clear" ) ){
			sevStatus = OpManagerUtil.getInstance().getClearSeverity();
		}
		return sevStatus;
	}
	
	/**
	 * Returns severity label for the specified severity code
	 * If no code is found then "Unknown" will be returned
	 * @param sevCode
	 * @return
	 */
	public static String getSeverityLabel( int sevCode ){
		// Looks the code up in SeverityInfo; a null name falls back to the localized "Unknown".
		String severity = SeverityInfo.getInstance().getName( sevCode );
		if (severity == null) {
			severity = NmsUtil.GetString("Unknown");
		}
		return severity;
	}
	
	/**
	 * Returns severity label for the specified severity code
	 * If no code is found then "Unknown" will be returned
	 * @param sevCode
	 * @return
	 */
	public static String getSeverityLabel( String sevCode ){
		// Starts from the localized "Unknown", which is what a null or non-numeric code returns.
		// For example, "abc" is logged and gives "Unknown", while "5" is passed on to
		// getSeverityLabel(5).
		String severity = NmsUtil.GetString("Unknown");
		try{
			if( sevCode != null ){
			   Integer code = Integer.valueOf( sevCode );
			   if( code != null ){
				  severity = getSeverityLabel( code.intValue() );
			   }
			}
		}catch(NumberFormatException nfe){
			OpManagerLogger.printLog( 1, "[vimonitor.exception] NumberFormatException occured on generating severity label for code : "+sevCode);
		}
		return severity;
	}
	
	/**
	 * Formats the specified source and returns that formatted message.
	 * <p>
	 * The message may contain any number of parameter values and all of which are represented as their corresponding patterns.
	 * <br />
	 * Eg :   Pattern.quote(${VM_NAME}) + " has been powered on
	 * <br />
	 * 	will be replaced with "vmName" as ${VM_NAME} corresponds to vmName
	 * <\p>
	 * 
	 * @param keyVsValueMap	-	keys and its corresponding values
	 * @param toReturn	-	String that requires substitution of parameter values
	 * @param replaceNonExistKeyWithSpace	-	Blanks non-exist key values from tha message. As if this value is set "${VM_NAME}" key will not be present in the final message
	 * @return
	 */
	public static String substituteKeyWithValue( Map<Pattern, String> keyVsValueMap, String toReturn, boolean replaceNonExistKeyWithSpace ){
		// Replaces each pattern in the map with its value, in HashMap order; a null value counts
		// as an empty string. For example, "${VM_NAME} on ${HOST_NAME}" with vm1 and esx1 gives
		// "vm1 on esx1".
		Iterator<Pattern> itr = keyVsValueMap.keySet().iterator();
		while( itr.hasNext() ){
			Pattern key = itr.next();
			String replacement = keyVsValueMap.get( key );
			replacement = ( replacement == null ) ? "" : replacement;
			// A value that itself holds placeholders is expanded first against the same map. A
			// value equal to the whole current text is skipped so the method does not recurse into
			// the same string.
			if( replacement.indexOf("${") >= 0 ){
				if( replacement.equals( toReturn ) ){
					continue;
				}
				// Passes false here, so placeholders the nested value cannot resolve stay in it
				// rather than being blanked.
				replacement = substituteKeyWithValue( keyVsValueMap, replacement, Boolean.FALSE );
			}
			toReturn = key.matcher( toReturn ).replaceAll( replacement );
		}
		// Removes every leftover ${...}. For example, "${VM_NAME} on ${HOST_NAME}" with only
		// HOST_NAME=esx1 becomes " on esx1".
		if( replaceNonExistKeyWithSpace ){
			Pattern keyRegex = keyVsPatternList.get( "KEY" );
			Matcher match = keyRegex.matcher( toReturn );
			toReturn = match.replaceAll("");
		}
		return toReturn;
	}
	
	/**
	 * Asks the VMware service for its current time through the service-instance reference. A null
	 * service or any exception falls back to the local clock, so the result is never null.
	 */
	public static Calendar getVIServerTime( String hostAddress ){
		Calendar servTime = null;
		try{
			VimPortType vimService = VMWareAPIUtil.getVimService( hostAddress );
			if( vimService != null ){
				servTime =  vimService.currentTime( VMWareSessionHandler.SERVICE_INSTANCE_MOR );
			}
		}catch( Exception e ){
			OpManagerLogger.printErr( 1, "[vimonitor.exception] Error occured on getting device time : "+hostAddress, e );
		}
		if( servTime == null ){ //Alternative
			servTime = Calendar.getInstance();
			OpManagerLogger.printLog( 1, "[vimonitor.exception] Error in getting VirtualHost Time - Server time is taken as alternative : "+servTime.toString() );
		}
		return servTime;
	}
	
	static void scheduleVIEventMonitorTask( Runnable task ){
		// Schedules the task to run 20 ms from now.
		scheduleVIEventMonitorTask( task, System.currentTimeMillis() + 20L );
	}
	
	/**
	 * All scheduling in this class goes through the one scheduler named "VI_Event_Scheduler". On
	 * first use it is created with the configured thread count, or 10 when none is set (-1), and
	 * started before the first task is added.
	 */
	static void scheduleVIEventMonitorTask( Runnable task, long timeToSchedule ){
		String schName="VI_Event_Scheduler";
		Scheduler sch=Scheduler.getScheduler(schName);
		if(sch==null){
			int maxThreadNo=Scheduler.getNoOfThreadsSpecified(schName);
			if(maxThreadNo==-1){
			 maxThreadNo=10;
			}
			sch=Scheduler.createScheduler(schName,maxThreadNo);
			sch.start();	
			OpManagerLogger.printLog( 1, "[vimonitor.info] VI_Event_Scheduler started with threads : "+maxThreadNo );
		}
		sch.scheduleTask( task, timeToSchedule );
	}
	
	/**
	 * Blank or null addresses are ignored. Otherwise the per-address monitor gets the MO name
	 * resolved by NetWatchUtil and is scheduled to run about 20 ms later; any scheduling exception
	 * is printed and not rethrown.
	 */
	public static void scheduleVIEventMonitorTask(String hostAddress) {
		if(hostAddress == null || hostAddress.trim().equals("") ) {
			return;
		}
		String hostMOName = NetWatchUtil.getRealName( hostAddress, null );
		VIEventMonitor eventMonitor = VIEventMonitor.getInstance( hostAddress );
		eventMonitor.setAgentMOName( hostMOName );
		try {
			scheduleVIEventMonitorTask( eventMonitor );
		} catch(Exception exp) {
			exp.printStackTrace();
		}
	}
	
	/**
	 * Blank or null addresses are ignored. The first run is delayed by 60*60*1000 = 3600000 ms,
	 * which is one hour.
	 */
	public static void scheduleHyperVEventMonitorTask(String hostAddress, String hostDnsName) {
		if(hostAddress == null || hostAddress.trim().equals("") ) {
			return;
		}
		HyperVEventMonitor eventMonitor = HyperVEventMonitor.getInstance( hostAddress, hostDnsName);
		try {
			//scheduling it after one hour
			scheduleVIEventMonitorTask( eventMonitor,System.currentTimeMillis() + (60 * 60 * 1000) );
		} catch(Exception exp) {
			exp.printStackTrace();
		}
	}
	
	/**
	 * Schedules a monitor at startup for each vCenter (VCenterProps.MOID > 0) or HostSystem
	 * entity. Hyper-V hosts get a HyperVEventMonitor. VMware hosts get a VIEventMonitor only when
	 * they are not monitored from the management server, not mapped to a virtual server and have
	 * no vCenter id. Any failure is logged and ends the whole pass.
	 */
	public static void scheduleVIEventMonitorTask(){
		try{
		// castBooleanColumnAsInteger returns MONITORED_FROM_MGMT_SERVER as an integer column,
		// which the loop reads back as an Integer.
		String virtualAgtsQry = "SELECT ManagedObject.NAME AS \"NAME\", Node.DNSNAME AS \"DNSNAME\", VHostProps.VHOST_NAME AS \"VHOST_NAME\", VHostProps.VENDOR_NAME AS \"VENDOR_NAME\","
				+VMMonitorQueryGenerator.getInstance().castBooleanColumnAsInteger("MONITORED_FROM_MGMT_SERVER","MONITORED_FROM_MGMT_SERVER")+", ManagedObject.TYPE AS \"TYPE\", VCenterProps.MOID AS \"VC_MOID\", ManagedObject.MOID AS \"MOID\" FROM Node JOIN ManagedObject ON "+
				"Node.NAME=ManagedObject.NAME LEFT JOIN VCenterProps ON VCenterProps.MOID=ManagedObject.MOID LEFT JOIN VIEntityMOMap ON VIEntityMOMap.MO_ID=ManagedObject.MOID LEFT JOIN VIEntity "+
				"ON VIEntity.ENTITY_ID=VIEntityMOMap.ENTITY_ID LEFT JOIN VHostProps ON VHostProps.VHOST_ID=VIEntityMOMap.ENTITY_ID WHERE VCenterProps.MOID > 0 or ENTITY_TYPE = 'HostSystem'";
		
		List <HashMap> hostList = VMMonitorDBUtil.executeQuery( virtualAgtsQry );
		boolean registerForVMotion = false;
		
		for( HashMap<String,Object> hostDetails : hostList ){
			if( hostDetails == null || hostDetails.isEmpty() ){
				continue;
			}
			String type = (String)hostDetails.get("TYPE");
			String vendorName = (String)hostDetails.get("VENDOR_NAME");			
			// A row counts as Hyper-V when its TYPE is "HyperVServer", or when its vendor is
			// "Microsoft Corporation" and it has no vCenter MOID.
			if( (type != null && type.equalsIgnoreCase("HyperVServer")) || 
				(vendorName != null && vendorName.equalsIgnoreCase("Microsoft Corporation") && (String)hostDetails.get("VC_MOID") == null) ) {
				
				// Hosts already mapped to a virtual server are skipped, and the skip is logged.
				if(VirtualizationUtil.isDeviceMappedToAnyVirtualServer((Long)hostDetails.get("MOID"))){
					OpManagerLogger.printLog( 1, "[vimonitor.info] HyperV Server Start up rediscovery discarded for "+(String)hostDetails.get("NAME") );
					continue;
				}
				String hostName = (String)hostDetails.get("VHOST_NAME");
				OpManagerLogger.printLog( 1, "HYPERV EVENTS : Events checkout scheduling for : "+ hostName );
				// The Hyper-V monitor is keyed by the VHOST_NAME column and given the node's MO
				// name.
				HyperVEventMonitor eventMonitor = HyperVEventMonitor.getInstance( hostName, (String)hostDetails.get("NAME"));
				try {
					scheduleVIEventMonitorTask( eventMonitor );
				} catch(Exception exp) {
					exp.printStackTrace();
				}
			}
			else{
				// The value must be 1, and the row must have TYPE "ESXServer" or a vendor
				// containing "VMware", for the row to be skipped.
				Integer mgmtFromAgt = (Integer)hostDetails.get("MONITORED_FROM_MGMT_SERVER");
				if( mgmtFromAgt != null && mgmtFromAgt.intValue() == 1 &&
					( "ESXServer".equalsIgnoreCase( type ) || ( vendorName!=null && vendorName.indexOf("VMware") != -1 ) ) 
				  ) {
					//ESX monitored from the management server
					continue;
				}
				else if( !VirtualizationUtil.isDeviceMappedToAnyVirtualServer((Long)hostDetails.get("MOID")) && VMwareUtil.getvCenterId( (String)hostDetails.get( "NAME" ) ) == null){
					// The VMware monitor is keyed by the node's DNS name and told its MO name
					// before it is scheduled.
					String agentDNSName = (String)hostDetails.get("DNSNAME");
					String agentMOName = (String)hostDetails.get("NAME");
					OpManagerLogger.printLog( 1, "VMWARE EVENTS : Events checkout scheduling for : "+ agentDNSName );
					VIEventMonitor eventMonitor = VIEventMonitor.getInstance( agentDNSName );
					eventMonitor.setAgentMOName( agentMOName );
					try {
						scheduleVIEventMonitorTask( eventMonitor );
						// Set only after a VMware monitor is scheduled without throwing; Hyper-V
						// rows never set it.
						registerForVMotion = true;
					} catch(Exception exp) {
						exp.printStackTrace();
					}
				}
				else{
					OpManagerLogger.printLog( 1, "[vimonitor.info] VI Event Scheduler VMware Start up rediscovery discarded for server "+(String)hostDetails.get("NAME") );
				}
			}
		}
		// The vMotion observer is registered once, after the loop, and only when at least one
		// VMware monitor was scheduled.
		if( registerForVMotion ){
			VMotionEventObserver vmEO = VMotionEventObserver.getInstance();
			VIEventObserverManager.getInstance().addVIEventObserver( vmEO );
		}
		}
		catch( Exception esch ){
			OpManagerLogger.printErr( 1, "[vimonitor.exception] EVENT SCHEDULING for the Virtualization host's failed on Server Start UP : ", esch);
		}
	}
	
	public static void destroyVIEventMonitorScheduler(){
		String schName="VI_Event_Scheduler";
		Scheduler sch=Scheduler.getScheduler(schName);
		if(sch!=null){
			// Stops the shared scheduler and cleans it up; nothing happens if it was never
			// created.
			sch.stopThis();
			sch.cleanUp();
			sch = null;
		}
	}
	
	/**
	 * Removes the address's monitor task from the shared scheduler, if that scheduler exists, and
	 * then calls deleteVIEventMonitor on the monitor in either case.
	 */
	public static void deleteVIEventMonitor( String hostAddress ){
		String schName="VI_Event_Scheduler";
		Scheduler sch=Scheduler.getScheduler(schName);
		VIEventMonitor viMon = VIEventMonitor.getInstance( hostAddress );
		if(sch!=null){
			sch.removeTask( viMon );
		}
		viMon.deleteVIEventMonitor();
	}
	
	/**
	 * Obtains short message for the VCenter/Host/VM Events.
	 * Inorder to find the actual length we will first try to parse the message with special delimiter (::)
	 * eg : Task: Create VM Snapshot7071 :: in progress
	 * If there is no special character available then message will be truncated to the length of 40 and 
	 * "..." will be appended at the end.
	 * 
	 * @param message
	 * @return formatted message
	 */
	public static String getVIEventShortMessage( String message ){
		if(message != null){
			// Splits on the literal " :: " and keeps the text before it. For example, "Task:
			// Create VM Snapshot7071 :: in progress" gives "Task: Create VM Snapshot7071".
			String[] messageArr = message.split( " :: " );
			// split drops trailing empty parts, so "abc :: " yields a single part and falls
			// through to the length check instead.
			if( messageArr.length > 1 ){
				message = messageArr[ 0 ];
			}
			else if( message.length() > 40 ){
				// Keeps the first 40 characters and adds "...", giving 43 characters in all. A
				// message of 40 characters or fewer comes back unchanged, and null is returned as
				// null.
				message = message.substring( 0, 40 )+ "...";
			}
		}
		return message;
	}
	
	public static List getVirtualInfrastructureAlarms( String hostName, int alarmCount ) {
		// Passes a null category and a null site ID.
		return getVirtualInfrastructureAlarms( hostName, alarmCount, null, null );
	}
	
	/**
	 * Runs the prepared query and updates each row in place. It adds SEVERITY from SEVERITYCODE, a
	 * 16-character DISPNAMETRIM, and CATEGORY and CATEGORYIMAGE from ALARMCODE, then replaces the
	 * Long TIME with formatted text. Null or empty rows are skipped.
	 */
	public static List getVirtualInfrastructureAlarms( String hostName, int alarmCount, String category, Long siteID ) {
		PreparedStatement vIInfraQueryStmt = VMMonitorQueryGenerator.getInstance().getVirtualInfrastructureAlarmsQry( hostName, alarmCount, category, siteID );
		List <HashMap> alarmList = VMMonitorDBUtil.executeQuery( vIInfraQueryStmt );
		for(HashMap rowDetails : alarmList) {
			if(rowDetails == null || rowDetails.isEmpty()){
				continue;
			}
			String src = (String) rowDetails.get("DISPLAYNAME");
			rowDetails.put("SEVERITY", VIEventUtil.getSeverityLabel( ( (Integer) rowDetails.get("SEVERITYCODE") ).intValue() ) );
			rowDetails.put("DISPNAMETRIM", VIEntityUtil.getFormattedDisplayName(src,16));
			Properties categoryProps = getAlarmCategory( (String) rowDetails.get("ALARMCODE") );
			rowDetails.put( "CATEGORY", categoryProps.get("category") );
			rowDetails.put( "CATEGORYIMAGE", categoryProps.get("image") );
			rowDetails.put( "TIME", ReportUtil.getInstance().formatDefaultTime( ( (Long) rowDetails.get("TIME") ).longValue() ) );
		}
		return alarmList;
	}
	
	/**
	 * Tests are made in order (CPU, memory, disk, network, then a "Hardware" prefix), and the
	 * first match wins. For example, "THRESHOLD-DOWN_hostMemoryUsage" gives the memory category. A
	 * null or unmatched code gives "General" with vmware_general.gif.
	 */
	private static Properties getAlarmCategory(String alarmcode) {
		String category = "General";
		String image = "vmware_general.gif";
		if(alarmcode != null && (alarmcode.equals("CPU") || alarmcode.startsWith("THRESHOLD-DOWN_hostCPU"))) {
			category = NmsUtil.GetString("webclient.vimonitor.devices.snapshot.cpu");
			image = "vmcpu.png";
		} else if (alarmcode != null && (alarmcode.equals("MEMORY") || alarmcode.startsWith("THRESHOLD-DOWN_hostMemory"))) {
			category = NmsUtil.GetString("Memory");
			image = "vmmemory.png";
		} else if (alarmcode != null && (alarmcode.equals("DISK") || alarmcode.startsWith("THRESHOLD-DOWN_hostDisk"))) {
			category = NmsUtil.GetString("webclient.vimonitor.devices.snapshot.Disk");
			image = "vmdisk.png";
		} else if (alarmcode != null && (alarmcode.equals("NETWORK") || alarmcode.startsWith("THRESHOLD-DOWN_hostNetwork"))) {
			category = NmsUtil.GetString("Network");
			image = "vmnetwork.png";
		} else if (alarmcode != null && alarmcode.startsWith("Hardware")) {
			category = NmsUtil.GetString("weblcient.snapshot.hardware.hardwaretab");
			image = "vmware_hardware.gif";
		}
		Properties prop = new Properties();
		prop.put("category", category);
		prop.put("image", image);
		return prop;
	}
	
	/**
	 * Converts the vcenter, host and vm events to OpManager events and publishes the processed events to the VI event observers.
	 * @param eventList	-	VI events to be converted
	 */
	public static void convertVIEventsToOpManager( ArrayList<Event> eventList, String monitorDNSName, String monitorMOName ){
		
		// Declared outside the loop, so an event that sets none of the branches below keeps the
		// value left by the previous event.
		String sourceEntity = null;//Holds the source for an Entity, used to get the MOName corresponding to the entity
		
		ArrayList processedEvents = new ArrayList();
		for( Event event : eventList ){
			
			// Templates are matched by simple class name, so the names in the config file must be
			// vim25 class names such as "VmRemovedEvent".
			String eventName = event.getClass().getSimpleName();
			HashMap<String, String> eventTemplateMap = eventsConfigMap.get( eventName );
			
			//Events not mapped to OpManager
			if( eventTemplateMap == null ){
				continue;
			}
			
			//Parameters published to the VI event observers
			HashMap<String, String> eventProps = new HashMap<String, String>();
			// Every published event carries the monitor's DNS name and MO name; the branches below
			// add the other fields.
			eventProps.put( "monitorSource", monitorDNSName );
			eventProps.put( "monitorMOName", monitorMOName );
			
			//Holds the mapping between input parameter patterns with their corresponding values for substitution on message for an event
			HashMap<Pattern, String> keyVsValueMap = new HashMap<Pattern, String>();
			
			String vmName = null;
			String hostName = null;
			// Defaults to HostSystem. It becomes VirtualMachine only for a VmEvent that has a vm,
			// and Datastore in the datastore branches.
			String eventType = "HostSystem";
			if( event.host != null ){
				hostName = event.host.name;
				sourceEntity = hostName;
				keyVsValueMap.put( keyVsPatternList.get( "HOST_NAME" ), hostName );
			}
			// VM_NAME is filled for any event that carries a vm, but the source switches to the VM
			// only when the event is a VmEvent.
			if( event.vm != null ){
				vmName = event.vm.name;
				keyVsValueMap.put( keyVsPatternList.get( "VM_NAME" ), vmName );
				if( event instanceof VmEvent ){
					sourceEntity = vmName;
					eventType = "VirtualMachine";
				}
			}
			if( event.datacenter != null ){
				keyVsValueMap.put( keyVsPatternList.get( "DATACENTER_NAME" ), event.datacenter.name );
			}
			if( event instanceof MigrationEvent ){
				// FAULT takes the localized message of the migration event's fault.
				keyVsValueMap.put( keyVsPatternList.get( "FAULT" ), ( (MigrationEvent)event ).fault.localizedMessage );
			}
			if( event instanceof MigrationHostErrorEvent ||   event instanceof MigrationResourceErrorEvent ||
				event instanceof MigrationHostWarningEvent || event instanceof MigrationResourceWarningEvent ){
				try{
					// The four migration types are read through reflection for a public dstHost
					// field. If the lookup fails, the error is logged and DST_HOST_NAME stays
					// unset, so its placeholder is later blanked.
					Field field = event.getClass().getField( "dstHost" );
					HostEventArgument dstHost = (HostEventArgument)field.get( event );
					keyVsValueMap.put( keyVsPatternList.get( "DST_HOST_NAME" ), dstHost.name );
				}catch( NoSuchFieldException nsfe){
					OpManagerLogger.printErr( 1, "[vimonitor.exception] Error occured on sgetting field dstHost from events : "+ event.fullFormattedMessage, nsfe );
				}
				catch( IllegalAccessException iae ){
					OpManagerLogger.printErr( 1, "[vimonitor.exception] Error occured on parsing event : "+event.fullFormattedMessage, iae );
				}
			}
			
			// The branches are exclusive, so each event matches at most one of them.
			if( event instanceof HostAddedEvent ){
				eventProps.put( "eventGroup", "HOST_ADDED" );
				eventProps.put( "hostName", hostName );
				// The monitor's MO name becomes the source, not the added host.
				sourceEntity = monitorMOName;
				OpManagerLogger.printLog( 1, "[vimonitor.exception] Received New Host Added Event : "+hostName+ " under monitor source : "+monitorMOName );
			}
			else if( event instanceof VmMigratedEvent || event instanceof DrsVmMigratedEvent || event instanceof VmRelocatedEvent ){
				// The source host comes from each type's sourceHost field, and the destination is
				// the event's own host. The eventGroup VMOTION matches the group name in
				// groupVsEvents.
				String srcHostName = null;
				if( event instanceof VmMigratedEvent ){
					srcHostName = ( (VmMigratedEvent)event ).sourceHost.name;
					keyVsValueMap.put( keyVsPatternList.get( "SRC_HOST_NAME" ), ( (VmMigratedEvent)event ).sourceHost.name );
				}
				else if( event instanceof DrsVmMigratedEvent ){
					srcHostName = ( (DrsVmMigratedEvent)event ).sourceHost.name;
					keyVsValueMap.put( keyVsPatternList.get( "SRC_HOST_NAME" ), ( (DrsVmMigratedEvent)event ).sourceHost.name );
				}
				else{
					srcHostName = ( (VmRelocatedEvent)event ).sourceHost.name;
					keyVsValueMap.put( keyVsPatternList.get( "SRC_HOST_NAME" ), ( (VmRelocatedEvent)event ).sourceHost.name );
				}
				eventProps.put( "sourceHost", srcHostName );
				eventProps.put( "destinationHost", hostName );
				eventProps.put( "vmName", vmName );
				eventProps.put( "eventGroup", "VMOTION" );
				sourceEntity = hostName;	//Destination host
			}
			else if( event instanceof VmFailedMigrateEvent ){
				// REASON takes the localized message of the failure reason.
				keyVsValueMap.put( keyVsPatternList.get( "REASON" ), ((VmFailedMigrateEvent)event).reason.localizedMessage );
				sourceEntity = hostName;
			}
			else if( event instanceof VmRemovedEvent ){
				// Published as VM_DELETE, with the host and VM names, and blamed on the host.
				eventProps.put( "hostName", hostName );
				eventProps.put( "vmName", vmName );
				eventProps.put( "eventGroup", "VM_DELETE" );
				sourceEntity = hostName;
			}
			else if( event instanceof VmReconfiguredEvent || event instanceof VmRegisteredEvent || event instanceof VmCreatedEvent ||
					 event instanceof VmClonedEvent || event instanceof VmDeployedEvent ){
				// All five types are published as VM_ADD with the host and VM names.
				eventProps.put( "hostName", hostName );
				eventProps.put( "vmName", vmName );
				eventProps.put( "eventGroup", "VM_ADD" );
				sourceEntity = hostName;
			}
			else if( event instanceof VmRenamedEvent ){
				// vmName carries the new name and oldVmName the previous one; both are also
				// available as message placeholders.
				String oldVMName = ( (VmRenamedEvent)event ).oldName;
				String newVMName = ( (VmRenamedEvent)event ).newName;
				keyVsValueMap.put( keyVsPatternList.get( "NEW_NAME" ), newVMName );
				keyVsValueMap.put( keyVsPatternList.get( "OLD_NAME" ), oldVMName );
				eventProps.put( "hostName", hostName );
				eventProps.put( "oldVmName",  oldVMName );
				eventProps.put( "vmName", newVMName );
				eventProps.put( "eventGroup", "VM_RENAME" );
				sourceEntity = hostName;
			}
			else if( event instanceof DatastoreDestroyedEvent ){
				String removedDatastore = ((DatastoreDestroyedEvent)event).datastore.name;
				eventProps.put( "datastoreName", removedDatastore );
				// isHostSpecific is FALSE here, unlike DatastoreRemovedOnHostEvent below, which
				// sets TRUE and names the host.
				eventProps.put( "isHostSpecific", "FALSE" );
				eventProps.put( "eventGroup", "DS_DELETE" );
				keyVsValueMap.put( keyVsPatternList.get( "DATASTORE_NAME" ), removedDatastore );
				sourceEntity =  monitorMOName;	//MOName of the VCenter or ESX Server under which the storage exist
				eventType = "Datastore";
			}
			else if( event instanceof DatastoreRemovedOnHostEvent ){	
				String removedDatastore = ((DatastoreRemovedOnHostEvent)event).datastore.name;
				eventProps.put( "hostName", hostName );
				eventProps.put( "datastoreName", removedDatastore );
				eventProps.put( "isHostSpecific", "TRUE" );
				eventProps.put( "eventGroup", "DS_DELETE" );
				keyVsValueMap.put( keyVsPatternList.get( "DATASTORE_NAME" ), removedDatastore );
				sourceEntity =  hostName;		//Since this event will occur on and only for a particular host
				eventType = "Datastore";
			}
			else if( event instanceof DatastoreRenamedEvent || event instanceof DatastoreRenamedOnHostEvent ){
				String renamedDatastore = "";
				String oldDSName = "";
				String newDSName = "";
				if( event instanceof DatastoreRenamedOnHostEvent ){
					oldDSName = ((DatastoreRenamedOnHostEvent)event).oldName;
					newDSName = ((DatastoreRenamedOnHostEvent)event).newName;
				}
				else{
					oldDSName = ((DatastoreRenamedEvent)event).oldName;
					newDSName = ((DatastoreRenamedEvent)event).newName;
				}
				eventProps.put( "oldDSName", oldDSName );
				eventProps.put( "newDSName", newDSName );
				eventProps.put( "eventGroup", "DS_RENAME" );
				keyVsValueMap.put( keyVsPatternList.get( "NEW_DS_NAME" ), newDSName );
				keyVsValueMap.put( keyVsPatternList.get( "OLD_DS_NAME" ), oldDSName );
				// DATASTORE_NAME carries the new name, so templates using it show the renamed
				// datastore.
				keyVsValueMap.put( keyVsPatternList.get( "DATASTORE_NAME" ), newDSName );
				sourceEntity = monitorMOName;			//Monitor from which this event is fetched
				eventType = "Datastore";
			}
			else if( event instanceof LocalDatastoreCreatedEvent || event instanceof NASDatastoreCreatedEvent ||
					 event instanceof VMFSDatastoreCreatedEvent ){
				String dsCreated = "";
				// The three datastore-created types share DS_CREATE; only the source of the
				// datastore name differs.
				eventProps.put( "eventGroup", "DS_CREATE" );
				eventProps.put( "hostName", hostName );
				if( event instanceof LocalDatastoreCreatedEvent ){
					dsCreated = ((LocalDatastoreCreatedEvent)event).datastore.name;
				}
				else if( event instanceof NASDatastoreCreatedEvent ){
					dsCreated = ((NASDatastoreCreatedEvent)event).datastore.name;
				}
				else if( event instanceof VMFSDatastoreCreatedEvent ){
					dsCreated = ((VMFSDatastoreCreatedEvent)event).datastore.name;
				}
				keyVsValueMap.put( keyVsPatternList.get( "DATASTORE_NAME" ), dsCreated );
				sourceEntity = hostName;
				eventType = "Datastore";
			}
			else if( event instanceof NoDatastoresConfiguredEvent ){
				// No eventGroup is added here, so observers receive this event without one.
				sourceEntity = hostName;
				eventType = "Datastore";
			}
			
			String moName = null;
			String displayName = null;
			String category = "VirtualDevice";
			// Resolves the MO details for sourceEntity first. If either the name or the display
			// name is missing, it falls back to the monitor's MO. If that second lookup also
			// returns nothing, the display name becomes the monitor's DNS name.
			HashMap<String, String> moNameMap = VIEntityUtil.getMODetailsForEntity( sourceEntity );
			if( moNameMap != null ){
				moName = moNameMap.get( "NAME" );
				displayName = moNameMap.get( "DISPLAYNAME" );
				// Category keeps the default "VirtualDevice" only when neither lookup returns a
				// map.
				category = moNameMap.get( "CATEGORY" );
			}
			
			if( moName == null || displayName == null ){//MO or Display name available could be null
				moName = monitorMOName;
				moNameMap = VIEntityUtil.getMoDetailsForMO( moName );
				if( moNameMap != null ){
					displayName = moNameMap.get( "DISPLAYNAME" );
					category = moNameMap.get( "CATEGORY" );
				}
				else{
					displayName = monitorDNSName;
				}
			}
			
			// The vSphere event key becomes the published eventID.
			int eventID = event.key;
			// The entity template has its leftover placeholders blanked and is then prefixed. For
			// example, a template "VMotion_${VM_NAME}" with vm1 becomes "General
			// Events_VMotion_vm1" before escaping.
			String entity = substituteKeyWithValue( keyVsValueMap, eventTemplateMap.get( "entity" ), Boolean.TRUE );
			entity = VMMonitorDBUtil.escapeSpecialCharacters( "General Events_"+entity );
			String alarmCode = eventTemplateMap.get( "alarmCode" );
			// Each template must have a severity attribute, because trim is called on it directly.
			int severity = getSeverityCode( eventTemplateMap.get( "severity" ).trim() );
			String eventMessage = null;
			if( eventMessage == null || eventMessage.trim().equals("") ){
				// The template's "message" attribute is a resource key; NmsUtil.GetString resolves
				// it before placeholders are substituted.
				eventMessage = substituteKeyWithValue( keyVsValueMap, NmsUtil.GetString( eventTemplateMap.get( "message" ) ), Boolean.TRUE );
			}
			eventProps.put( "eventID", eventID+"" );
			eventProps.put( "entity", entity );
			eventProps.put( "alarmCode", alarmCode );
			// The template's severity word is published as it is, so the clear-to-info change
			// below does not show up in eventProps.
			eventProps.put( "severity", eventTemplateMap.get( "severity" ).trim() );
			eventProps.put( "message", eventMessage );
			eventProps.put( "eventName", eventName );
			// Added before the suppression check, so events on suppressed devices still reach the
			// observers.
			processedEvents.add( eventProps );
			
			boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState( moName );
			OpManagerLogger.printLog( 1, "[vimonitor.info] Processed Event : Source : "+moName+" : Event Props : "+eventProps );
			// A clear severity with no existing alert for the same entity is downgraded to info.
			// If the alert lookup throws, the severity stays clear.
			if( severity == OpManagerUtil.getInstance().getClearSeverity() ){
				try{
					Alert al = FaultMgr.alertapi.getAlert( entity );
					if( al == null ){
						severity = OpManagerUtil.getInstance().getInfoSeverity();
					}
				}
				catch( Exception fe ){
					OpManagerLogger.printErr( 1, "[vimonitor.exception] Error occured on checking any previous alarm exist for the same entity : "+entity, fe);
				}
			}
			if( !isAlarmSuppressed ){
				// Raised with the resolved MO name, display name and category, and with the event
				// type chosen above.
				OpManagerServerUtil.generateEvent( moName, severity, entity, category, eventMessage, alarmCode, displayName, eventType );
			}
		}
		// Called once per batch with every processed event; the list may be empty when no event
		// had a template.
		VIEventObserverManager.getInstance().publishVIEvent( processedEvents );
	}
	
	
	/**
	 * Expects a query matching "... from ( inner ) as tempTable ..." and at least one table name.
	 * The inner query is repeated once per table, with $tableName replaced, and the copies are
	 * joined by UNION ALL. For example, tables [T1, T2] and "select sum(x) from (select x from
	 * $tableName) as tempTable" give "select sum(x) from (( select x from T1 ) UNION ALL ( select
	 * x from T2 ) ) as tempTable".
	 */
	private static String getDynatableQry(List tableList, String qry) {
		// The greedy first group ends at the last "from (" that can still be followed by ") as
		// tempTable". The reluctant second group stops at the first ") as tempTable" after it.
		// Matching ignores case.
		String regEx = "(.*from\\s*?\\()(.*?)(\\)\\s*as\\s+tempTable.*)";
		Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher( qry );
		String aggregateQryPrefix = null; //Part of the query up to 'from ('
		String dynatableQuery = null; //Query to be repeated for each dyna table
		String aggregateQrySuffix = null; //Part of the query from ') as tempTable' onwards
		
		if(matcher.find()){
			aggregateQryPrefix = matcher.group(1);
			dynatableQuery = matcher.group(2);
			aggregateQrySuffix = matcher.group(3);
		}
		int size = tableList.size();
		String resultUnionQry = null;
		String dynaTableName = null;
		if(size>0){
			dynaTableName = (String)tableList.get(0);
			// The first table is added without a UNION ALL; the loop from index 1 puts UNION ALL
			// before each later table.
			resultUnionQry = "( "+dynatableQuery.replaceAll("\\$tableName", dynaTableName) +" ) ";
		}
		StringBuffer queryBuffer = new StringBuffer();
		queryBuffer.append(aggregateQryPrefix);
		queryBuffer.append(resultUnionQry);
		for(int i=1;i<size;i++){
			queryBuffer.append("UNION ALL");
			queryBuffer.append(" ( ");
			dynaTableName = (String)tableList.get(i);
			queryBuffer.append(dynatableQuery.replaceAll("\\$tableName", dynaTableName));
			queryBuffer.append(" ) ");
		}
		queryBuffer.append(aggregateQrySuffix);
		
		return queryBuffer.toString();
	}
}
