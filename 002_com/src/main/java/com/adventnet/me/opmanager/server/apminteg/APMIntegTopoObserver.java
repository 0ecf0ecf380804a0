/*
 * Listens for topology change notifications and turns each relevant one into a property set
 * describing a device, an interface's parent device or an IP SLA monitor, then schedules it as an
 * XML document for APM. update filters by update type, maps the type to a DEVICE_* event through
 * deviceEventMap, and sends deletions to APMIntegNodeDeletionListener instead. For router and
 * switch interfaces, a per-thread vector in LatestTopoObjectThreadLocal holds back a Manage Update
 * and the Status Update and Property Update that follow it. sendDeviceDetails gathers the device
 * fields, then handleAlarmDetails fills the message and alarm fields before the XML is built and
 * scheduled.
 */
package com.adventnet.me.opmanager.server.apminteg;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.ela.EventLogDetails;
import com.adventnet.me.opmanager.ela.OpManELACommandGen;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.observer.OpManagerObserverable;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;

public class APMIntegTopoObserver implements TopoActionListener{
		
	/**
	 * Single instance, created lazily by the synchronized getInstance so the listener is
	 * registered only once.
	 */
	private static APMIntegTopoObserver handle = null;
	/**
	 * Static and fetched in the constructor only while still null, so every use of this class
	 * shares one TopoAPI handle.
	 */
	private static TopoAPI topoAPI=null;
	/**
	 * Update types accepted by shouldHandleEvent; each entry needs a key in deviceEventMap,
	 * because update passes the mapped value on as the event type.
	 */
	private String[] eventsToHandle={"Added","Deleted","Status Update","IpAddress Update","Manage Update","Property Update"};
	/**
	 * Maps topology update types to APM event names; the four update kinds all collapse to
	 * DEVICE_UPDATED.
	 */
	private HashMap deviceEventMap = new HashMap();
	/**
	 * Default message, used when deviceProps carries no message and availability is neither 3 nor
	 * 6.
	 */
	private static final String CLEAR_MESSAGE = "Health is clear";
	/**
	 * Registers this object with OpManagerObserverable before looking up TopoAPI, then fills the
	 * event map.
	 */
	private APMIntegTopoObserver()
	{
	    OpManagerObserverable.getInstance().addListener(this);
	    if(topoAPI==null)
		topoAPI=(TopoAPI)NmsUtil.getAPI("TopoAPI");
	    
	    deviceEventMap.put("Added", "DEVICE_ADDED");
	    deviceEventMap.put("Deleted","DEVICE_DELETED");
	    deviceEventMap.put("Status Update", "DEVICE_UPDATED");
	    deviceEventMap.put("IpAddress Update", "DEVICE_UPDATED");
	    deviceEventMap.put("Manage Update", "DEVICE_UPDATED");
	    deviceEventMap.put("Property Update", "DEVICE_UPDATED");
	
	}
	
	public static synchronized APMIntegTopoObserver getInstance()
	{
		if(handle ==null)
		{
			handle=new APMIntegTopoObserver();
		}
		return handle;
	}
	
	public void update(TopoNotificationEvent evt) throws RemoteException
	{
		try
		{
			if(!this.shouldHandleEvent(evt.getUpdateType()))
			{
				return;
			}
			
			String type = evt.getUpdateType();
			ManagedObject mo = evt.getNewManagedObject();
			ManagedObject oldMO = evt.getOldManagedObject();
			// With no new object, only deletions are handled. The deleted name is the last
			// whitespace-separated token of the event text; for text ending in "host1", "host1" is
			// passed to deleteNode.
			if(evt.getNewManagedObject()==null)
			{
				if(evt.getUpdateType().equals("Deleted"))
				{
					String evtStr = evt.toString();
					String deletedObjName = "";
					String [] parts = evtStr.split("\\s");
					deletedObjName = parts[parts.length-1];
					APMIntegNodeDeletionListener.getInstance().deleteNode(deletedObjName);
				}
				
				return;
			}
			if(evt.getNewManagedObject() instanceof OpManagerObject)
			{
				// Devices still in category Unknown are never reported.
				if((((OpManagerObject)mo).getCategory()).equals("Unknown"))
					return;
			
				// A Property Update is forwarded only when display name, type or category changed;
				// changes to any other property are dropped here.
				if(type.equals("Property Update")){
					if(oldMO.getDisplayName().equals(mo.getDisplayName()) &&
					   oldMO.getType().equals(mo.getType()) && 
					   ((OpManagerObject)oldMO).getCategory().equals(((OpManagerObject)mo).getCategory()))
						return;
				}
				
				// Manage Update passes true, which adds updateType=ManageUpdate to the properties
				// sent.
				if(type.equals("Manage Update")){
					sendDeviceDetails(mo, (String)deviceEventMap.get(type),null,true);
				}
				else{
					this.sendDeviceDetails(mo, (String)deviceEventMap.get(type),null);
				}
			}
			else if(evt.getNewManagedObject() instanceof SnmpInterface)
			{
				// Interface events are reported as events of the parent node, carrying the
				// interface name so its data is attached.
				String parent = ((SnmpInterface)mo).getParentNode();
				String infName = mo.getName();
				ManagedObject parentObj=null;
				try { 
					parentObj=topoAPI.getByName(parent);
					if(parentObj!=null){
						String parentCategory = ((OpManagerObject)parentObj).getCategory();
						if((parentCategory!=null))
						{
							// For router/switch interfaces, a Manage Update followed by its Status Update and
							// Property Update is tracked in the thread local and not sent on
							if("Manage Update".equals(type) && (parentCategory.equalsIgnoreCase("Router") || parentCategory.equalsIgnoreCase("Switch")))
							{
							    // Vector layout: index 0 is the new object, index 1 the old
							    // object, index 2 the stage reached in the suppressed sequence.
							    Vector oldTopoVec = new Vector();
							    oldTopoVec.add(0, mo);
							    oldTopoVec.add(1, oldMO);
							    oldTopoVec.add(2, "Manage Update");
							    try
							    {
								LatestTopoObjectThreadLocal.latestTopoObjInTL.set(oldTopoVec);
							    }
							    catch(Exception ex)
							    {
								ex.printStackTrace();
							    }
							    return;
							}
							
							if("Status Update".equals(type) && (parentCategory.equalsIgnoreCase("Router") || parentCategory.equalsIgnoreCase("Switch")))
							{
							    // Matches only when the same new and old objects were stored by
							    // the preceding Manage Update on this thread; otherwise the event
							    // falls through and is sent.
							    Vector tempVec = LatestTopoObjectThreadLocal.latestTopoObjInTL.get();
							    if( tempVec!=null && mo.equals(tempVec.get(0)) && (oldMO.equals(tempVec.get(1))) && ("Manage Update".equals(tempVec.get(2))))
							    {
								// add(2, ...) inserts rather than replaces, so [mo, old, "Manage
								// Update"] becomes [mo, old, "Status Update", "Manage Update"],
								// and index 2 now holds what the Property Update check expects.
								tempVec.add(2, "Status Update");
								try
								{
								    LatestTopoObjectThreadLocal.latestTopoObjInTL.set(tempVec);
								}
								catch(Exception ex)
								{
								    ex.printStackTrace();
								}
								return;
							    }
							}
							
							if("Property Update".equals(type) && (parentCategory.equalsIgnoreCase("Router") || parentCategory.equalsIgnoreCase("Switch")))
							{
							    Vector tempVec = LatestTopoObjectThreadLocal.latestTopoObjInTL.get();
							    // The final step of the sequence clears the thread local, so the
							    // next Manage Update starts a fresh sequence.
							    if( tempVec!=null && mo.equals(tempVec.get(0)) && (oldMO.equals(tempVec.get(1))) && ("Status Update".equals(tempVec.get(2))))
							    {
								try
								{
								    LatestTopoObjectThreadLocal.latestTopoObjInTL.set(null);
								}
								catch(Exception ex)
								{
								    ex.printStackTrace();
								}
								return;
							    }
							}
							
							// An interface whose parent is in category Unknown is not sent, which
							// matches the rule applied to devices.
							if(parentObj!=null && parentCategory!=null && !(parentCategory.equalsIgnoreCase("Unknown"))){
								OpManagerLogger.printLog(3, "Interface to be sent to APM : " + infName);
								this.sendDeviceDetails(parentObj, (String)deviceEventMap.get(type),infName);
							}
						}
					}
				} catch(Exception e){System.out.println("Exception while checking out obj:"+parent);
					e.printStackTrace();
				} finally{
					// Runs on every path through the try, including the early returns for
					// suppressed interface events.
					topoAPI.unlock(parentObj);
				}
			} else
			{
				// Among objects that are neither OpManagerObject nor SnmpInterface, only
				// IpSlaMonitor objects are reported.
				if(mo.getType().equals("IpSlaMonitor"))
				{
					this.sendDeviceDetails(mo, (String)deviceEventMap.get(type),null);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	/**
	 * Overload for everything except Manage Update; the flag defaults to false, so no updateType
	 * property is set.
	 */
	private void sendDeviceDetails(ManagedObject mo,String eventType,String infName)
	{
		this.sendDeviceDetails(mo, eventType, infName,false);
	}
	
	/**
	 * Builds the property set for one object, fills alarm fields, and schedules an XML push to APM
	 * when _apm_integrated is "true". For DEVICE_DELETED only name, event type and availability are
	 * set before alarm handling.
	 */
	private void sendDeviceDetails(ManagedObject mo,String eventType,String infName, boolean isParentManageorUnmangeType) {
		
		OpManagerDeviceDetails opmDev = new OpManagerDeviceDetails();
		Properties deviceProps = new Properties();
		String category = "";
		String type = "";
		String ipAddress = "";
		String link="";
				
		deviceProps.setProperty("name", mo.getName());
		deviceProps.setProperty("EVENT_TYPE", eventType);
		if(isParentManageorUnmangeType) {
			deviceProps.setProperty("updateType","ManageUpdate");
		}
		// State is stored as text; handleAlarmDetails parses it back to an int and treats 3 and 6
		// specially.
		deviceProps.setProperty("availabilityStatus", mo.getState() + "");
		if(eventType.equals("DEVICE_ADDED") || eventType.equals("DEVICE_UPDATED")  || eventType.equals("INTERFACE_ADDED"))
		{	
			deviceProps.setProperty("displayName", mo.getDisplayName());
			if(mo.getType().equals("IpSlaMonitor"))
			{
				String moName = mo.getName();
				// The probe id is the name's suffix after the first underscore, so "IpSla_42"
				// gives 42. A name without an underscore parses in full, and a non-numeric suffix
				// throws into update's catch.
				long probeId = Long.parseLong(moName.substring(moName.indexOf("_")+1));
				Properties ipSLAProps = this.getIPSLAProps(probeId);
				// An empty result means no ProbeGroup/Collector/Source row matched this probe, and
				// the method returns without sending anything.
				if((ipSLAProps!=null) && !(ipSLAProps.isEmpty())){
					String sourceName = ipSLAProps.getProperty("SOURCENAME");
					if(sourceName ==null)
					{
						OpManagerLogger.printLog(4, "SOURCENAME is null for the ipsla " + moName);
						return;
					}
					deviceProps.setProperty("sourceName", sourceName);
					String ipslaMonName = this.getIPSLAMonitorName(probeId);
					// VoipJitter and Echo become display names; other collector types pass through
					// unchanged, and with no matching row the names stay empty.
					if(ipslaMonName!=null)
					{
						category = ipslaMonName;
						type = ipslaMonName;
						link="devices/ipslaProbeDetails.do?operation=snapshot&probeId="+probeId;
					}
				} else {
					OpManagerLogger.printLog(4, "ipslaprops is empty for the ipsla " + moName + " Probable Reason : It might be of type echo path (or) some exception");
					return;
				}
			}
			else
			{
				// Non-IPSLA objects are cast to OpManagerObject for category and IP address; the
				// link points at the device snapshot page.
				category = ((OpManagerObject)mo).getCategory();
				type = mo.getType();
				ipAddress=((OpManagerObject)mo).getIpAddress();
				link="devices/objectdetails.do?name="+mo.getName()+"&requestid=SNAPSHOT";
			}
			OpManagerLogger.printLog(4, " category :::: "+category);
			deviceProps.setProperty("type",type);
			deviceProps.setProperty("category",category);
			int status = mo.getStatus();
			deviceProps.setProperty("healthStatus", status + "");
			// The message starts empty, so handleAlarmDetails uses CLEAR_MESSAGE unless
			// availability is 3 or 6.
			String message = "";
			deviceProps.setProperty("message",message);
			deviceProps.setProperty("ipAddress", ipAddress);
			deviceProps.setProperty("Link", link);	

			// Stored with put rather than setProperty because the value is a Hashtable, so
			// getProperty("attrInfo") returns null.
			Hashtable devTypeAttr = DevicePackageHandler.getInstance().getDevTypeVsAttrDetails(type);
			OpManagerLogger.printLog(4, "[OPM-ALARM] Collected AttrDetailss "+devTypeAttr);
			deviceProps.put("attrInfo", devTypeAttr);
			
			mo.getName();
			try{
				// Pauses the notifying thread for 100 ms on add and update events before alarm
				// handling; an interruption is only printed.
				Thread.sleep(100);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		// Must run after availabilityStatus is set.
		this.handleAlarmDetails(opmDev, mo,deviceProps);
		// Interface data is attached for non-IPSLA objects when an interface is named or the
		// device was just added; deletions and plain device updates carry none.
		if(!mo.getType().equals("IpSlaMonitor")){
			if(infName!=null || eventType.equals("DEVICE_ADDED"))
			{
				Hashtable ifData = opmDev.getInterfaceDataForConsole(((OpManagerObject)mo), infName);
				deviceProps.put("intfHash", ifData);
			}	
		}
		System.out.println("deviceProps:"+deviceProps);
		// When no document is produced, nothing is scheduled.
		org.w3c.dom.Document doc = opmDev.generateDeviceXMLOutput(deviceProps);
		String apmintegrated = OpManagerUtil.getInstance().getUIProps().getProperty("_apm_integrated");
		if(doc!=null && apmintegrated !=null && apmintegrated.equals("true"))
		{
			try {
				SendToApm toApm=new SendToApm(opmDev, doc);
				// Runs 10 ms later on the named scheduler, so the push to APM does not happen on
				// the notifying thread.
				Scheduler.getScheduler("inventoryUpdateToAPMSch").scheduleTask(toApm, System.currentTimeMillis() + 10);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		// Windows-type objects refresh the event log hosts whenever the event log component is
		// installed and active, regardless of APM integration.
		if((EventLogDetails.getInstance().isEventLogInstalled()) && (EventLogDetails.getInstance().isEventLogActive()) && mo.getType().toLowerCase().startsWith("windows") )
			OpManELACommandGen.getInstance().addHostsELA();
	}
	
	/**
	 * Sets message, alarmLink, assignedTo and sourceIntf from the object's current alarm.
	 * availabilityStatus must already be a numeric string, or parseInt throws.
	 */
	public void handleAlarmDetails(OpManagerDeviceDetails opmDev, ManagedObject mo,Properties deviceProps){
		Properties alarmProps = opmDev.getAlarmMessage(mo.getName());
		String message = CLEAR_MESSAGE;
		if(deviceProps.getProperty("message") !=null && deviceProps.getProperty("message").trim().length() !=0)
			message = deviceProps.getProperty("message");
		String availabilityStatus = deviceProps.getProperty("availabilityStatus");
		deviceProps.getProperty("healthStatus");
		if(Integer.parseInt(availabilityStatus) == 3)
		{
			String dependent=mo.getProperties().getProperty("dependent");
			String depName=OpManagerDBUtil.getInstance().getDisplayName(dependent);
			// Availability 3 names the device in the object's "dependent" property, looked up for
			// its display name.
			message = "Dependent device "+depName+" is unavailable";
		}
		else if(Integer.parseInt(availabilityStatus) == 6)
		{
			// Availability 6 builds the message from the object's own name.
			message = "Parent device "+mo.getName()+" is down";
		}
		deviceProps.setProperty("message", message);
		if(alarmProps != null && !alarmProps.isEmpty())
		{
			String entity = alarmProps.getProperty("entity");
			deviceProps.setProperty("alarmLink", "fault/AlarmActions.do?methodCall=alarmProperties&entity="+entity);
			if(alarmProps.getProperty("assignedTo") != null)
				deviceProps.setProperty("assignedTo", alarmProps.getProperty("assignedTo"));
			if(!mo.getType().equals("IpSlaMonitor"))
			{
				String category = ((OpManagerObject)mo).getCategory();
				String sourceIntf = null;
				if(category.equals("Router") || category.equals("Switch"))
				{

					// A Router or Switch alarm entity such as "Gi0/1_Poll_x" gives source
					// interface "Gi0/1". Otherwise a suffix such as "dev_1234" is read as object
					// id 1234 and resolved to a name, and a non-numeric suffix leaves sourceIntf
					// null.
					int ind = entity.indexOf("_Poll");
					if(ind != -1)
					{
						sourceIntf = entity.substring(0,ind);
					}

					else
					{
						try
						{
							int lind = entity.lastIndexOf("_");
							if(lind != -1)
							{
								Long id = new Long(Long.parseLong(entity.substring(lind+1)));
								sourceIntf=MODBUtil.getInstance().getMONameForId(id);
							}
						}
						catch(Exception e){
							sourceIntf = null;
						}
					}

				}
				if(sourceIntf!=null)
				{
					deviceProps.setProperty("sourceIntf", sourceIntf);
				}
			}
		} 
	}
	
	/**
	 * Array form of the same logic; moDetails must have exactly five entries: name, display name,
	 * type, category and dependent. Names come from DeviceCache instead of the database, and
	 * availability 6 uses the display name.
	 */
	public void handleAlarmDetails(OpManagerDeviceDetails opmDev, String[] moDetails,Properties deviceProps){
		String name=null;
		String displayName=null;
		String type=null;
		String category=null;
		String dependent=null;
		if(moDetails !=null)
		{
			if(moDetails.length == 5)
			{
				name=moDetails[0];
				displayName=moDetails[1];
				type=moDetails[2];
				category=moDetails[3];
				dependent=moDetails[4];
				
				Properties alarmProps = opmDev.getAlarmMessage(name);
				String message = CLEAR_MESSAGE;
				if(deviceProps.getProperty("message") !=null && deviceProps.getProperty("message").trim().length() !=0)
					message = deviceProps.getProperty("message");
				String availabilityStatus = deviceProps.getProperty("availabilityStatus");
				if(Integer.parseInt(availabilityStatus) == 3)
				{
					String depName=null;
					DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(dependent);
					if(devCache!=null) {
						depName=devCache.getDisplayName();
					}
					// A dependent missing from the cache gives the text "Dependent device null is
					// unavailable".
					message = "Dependent device "+depName+" is unavailable";
				}
				else if(Integer.parseInt(availabilityStatus) == 6)
				{
					message = "Parent device "+displayName+" is down";
				}
				deviceProps.setProperty("message", message);
				if(alarmProps != null && !alarmProps.isEmpty())
				{
					String entity = alarmProps.getProperty("entity");
					deviceProps.setProperty("alarmLink", "fault/AlarmActions.do?methodCall=alarmProperties&entity="+entity);
					if(alarmProps.getProperty("assignedTo") != null)
						deviceProps.setProperty("assignedTo", alarmProps.getProperty("assignedTo"));
					if(!type.equals("IpSlaMonitor"))
					{
						String sourceIntf = null;
						if(category.equals("Router") || category.equals("Switch"))
						{

							int ind = entity.indexOf("_Poll");
							if(ind != -1)
							{
								sourceIntf = entity.substring(0,ind);
							}

							else
							{
								try
								{
									int lind = entity.lastIndexOf("_");
									if(lind != -1)
									{
										Long id = new Long(Long.parseLong(entity.substring(lind+1)));
										// The numeric entity suffix is looked up as a cached
										// device id; a cache miss leaves sourceIntf null.
										DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(id);
										if(devCache!=null)
										{	
											sourceIntf=devCache.getName();									
										}
									}
								}
								catch(Exception e){
									sourceIntf = null;
								}
							}

						}
						if(sourceIntf!=null)
						{
							deviceProps.setProperty("sourceIntf", sourceIntf);
						}
					}
				} 
			}
			else
			{
				OpManagerLogger.printLog(4, "Inside APMIntegTopoObserver.java - handleAlarmDetails :: moDetails is improper");
			}
		}
		else
		{
			OpManagerLogger.printLog(4, "Inside APMIntegTopoObserver.java - handleAlarmDetails :: moDetails is null");
		}
		
	}
	
	/**
	 * Linear scan over eventsToHandle; a null type matches nothing and returns false.
	 */
	private boolean shouldHandleEvent(String eventType)
	{
		boolean toReturn=false;
		for(int i=0;i<eventsToHandle.length;i++)
		{
			if(eventsToHandle[i].equals(eventType))
			{
				toReturn=true;
				break;
			}
		}
		return toReturn;
	}
	/**
	 * Returns the single matching row as column name to value, which supplies the SOURCENAME key
	 * read by sendDeviceDetails. It is empty when no row matches or the query fails.
	 */
	public Properties getIPSLAProps(long probeId)
	{
		Properties toReturn = new Properties();
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			statement = ConnectionPool.getInstance().getConnection().createStatement();
			// probeId is a long, so the concatenated query contains only digits for it.
			resultSet = statement.executeQuery("select pg.PROBE_ID,c.COLLECTORNAME,s.SOURCENAME  from ProbeGroup pg join Collector c on pg.PROBEGROUP_ID=c.PROBEGROUP_ID join Source s on c.SOURCE_ID=s.SOURCE_ID where pg.PROBE_ID="+probeId);
			if(resultSet.next())
			{
				int colCount = resultSet.getMetaData().getColumnCount();
				for(int i=1;i<colCount+1; i++)
				{
					toReturn.put(resultSet.getMetaData().getColumnName(i), resultSet.getString(i));
				}
				
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Closes the statement before the result set; each close failure is only printed.
			if(statement!=null)
			{
				try
				{
					statement.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			if(resultSet!=null)
			{
				try
				{
					resultSet.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Returns "VoIP Monitor" for VoipJitter and "WAN RTT Monitor" for Echo, otherwise the raw
	 * collector type, or an empty string when no row matches or the query fails.
	 */
	public String getIPSLAMonitorName(long probeId)
	{
		Statement statement = null;
		ResultSet resultSet = null;
		String moName = "";
		try
		{
			statement = ConnectionPool.getInstance().getConnection().createStatement();
			resultSet = statement.executeQuery("select CollectorType.COLLECTORTYPE from CollectorType join Collector on Collector.COLLECTORTYPE_ID=CollectorType.COLLECTORTYPE_ID join ProbeGroup on ProbeGroup.PROBEGROUP_ID=Collector.PROBEGROUP_ID where ProbeGroup.PROBE_ID="+probeId);
			if(resultSet.next())
			{
				moName = resultSet.getString(1);
				if(moName.equals("VoipJitter"))
				{
					return "VoIP Monitor";
				}
				else if(moName.equals("Echo"))
				{
					return "WAN RTT Monitor";
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(statement!=null)
			{
				try
				{
					statement.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			if(resultSet!=null)
			{
				try
				{
					resultSet.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		return moName;
	}
}
