/*
 * Keeps the wireless topology and its database rows in step for controllers and access points. Its
 * main job is to switch an access point between a plain ManagedObject and a fully monitored
 * OpManagerObject, in either direction. updateAdvanceMonitoring sends "start" to
 * addOpmObjectForAP, which deletes the plain object, re-adds it under the same moID and then sets
 * credentials, template and interface. It sends "stop" to deleteOpmObjectForAP, which rebuilds the
 * plain object and its APDetails row and then runs SSID discovery in the background. The class
 * also stores and deletes discovered rogue-AP, SSID and client rows, and cleans up when a
 * controller is deleted. Writes made through addDataObject, updateDataObject and
 * deleteBasedOnCriteria are also forwarded to MonitorNotifier when the server role is 2.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.devicetype.ApplyDeviceType;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.poll.WLCStatsDataSaver;
import com.adventnet.me.opmanager.wireless.topoobject.WLCAPDetails;
import com.adventnet.me.opmanager.wireless.utils.WLCDBUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCThreadDispatcher;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.util.DBQueryUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Element;

public class WLCTopoUtil {
	
	/**
	 * Set only by the private constructor, so it is filled as soon as getInstance has built the
	 * singleton; every instance method can rely on it.
	 */
	private static TopoAPI topoAPI = null;
	private static WLCTopoUtil wirelessTopoUtil = null;
	
	private WLCTopoUtil()
	{
		topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
	}
	
	/**
	 * Uses double-checked locking: the outer test skips the lock once the instance exists, and the
	 * inner test under the class lock stops two racing threads from both running the constructor.
	 */
	public static WLCTopoUtil getInstance()
	{
		if(wirelessTopoUtil == null)
		{
			synchronized(WLCTopoUtil.class)
			{
				if(wirelessTopoUtil == null)
				{
					wirelessTopoUtil = new WLCTopoUtil();
				}
			}
		}
		return wirelessTopoUtil;		
	}
	
	/**
	 * Matches action exactly and case-sensitively against "start" and "stop"; any other value
	 * returns false. A null action throws inside the try, is caught, and also yields false.
	 */
	public boolean updateAdvanceMonitoring(String device, String action) throws Exception {
        try {
            if (action.equals("start")) {
                return WLCTopoUtil.getInstance().addOpmObjectForAP(device);
            } else if (action.equals("stop")) {
                return WLCTopoUtil.getInstance().deleteOpmObjectForAP(device);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

	/**
	 * Reverses advanced monitoring for one access point. It returns false early when the name
	 * lookup throws, when no object or APDetails row exists, or when the row's flag is not "true".
	 */
	public boolean deleteOpmObjectForAP(String deviceName) {
		ManagedObject apMOObject = null;
		boolean objDeleted = false;
		try {
			apMOObject = topoAPI.getByName(deviceName);
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
		if (apMOObject == null) {
			OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.deleteOpmObjectForAP : apDeviceName :: " + deviceName, 1);
			return false;
		}
		WLCAPDetails apDetails = WLCDBUtils.getAPDetails(apMOObject.getName());
		if(apDetails==null)
		{
			OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.deleteOpmObjectForAP : Advance Monitoring is failed APDetails not available "+deviceName, 1);
			return false;
		}
		// Boolean.valueOf is true only for the text "true", ignoring case, so a null or any other
		// flag value counts as already disabled.
		if(!Boolean.valueOf(apDetails.getOpmObjectAdded()))
		{
			OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.deleteOpmObjectForAP : Advance Monitoring is already disabled for "+ apDetails.getIpAddress(), 1);
			return false;
		}
		// Seven keys are copied from the monitored object first, and APDetails values then
		// overwrite any key both sources share.
		Properties wirelessAPProps = new Properties();
		fillAPDetailsProperties(wirelessAPProps,(OpManagerObject)apMOObject);
		wirelessAPProps.putAll(apDetails.getProperties());
		String wlcMoName = apDetails.getReportServer();
		try {
			// The polled-data id is read while the object still exists and is used at the end to
			// clear the stored SSID statistics.
			long ssidStatsPdID = getSSIDStatsPolledDataID(deviceName);
			objDeleted = topoAPI.deleteObjectAndSubElements(deviceName);
			String apMoName = wirelessAPProps.getProperty("NAME");				
			String apMOInstance = wirelessAPProps.getProperty("MACINDECIMAL");
			// Recreation and SSID discovery run whatever the deletion returned; objDeleted only
			// decides the final return value.
			createAndSaveAPMO(wlcMoName,wirelessAPProps);
			// Discovery runs on its own thread, so this method returns without waiting for the
			// SSID poll.
			runSSIDDiscovery(apMoName,apMOInstance);
			WLCStatsDataSaver.deleteData(ssidStatsPdID);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (!objDeleted) {
			return false;
		}
		return true;
	}

	/**
	 * Properties is a Hashtable, so a missing source key makes put throw NullPointerException. In
	 * deleteOpmObjectForAP that call is outside the try and the exception reaches the caller. The
	 * lower-case "moID" key is later read by createAndSaveAPMO to reuse the same id.
	 */
	private void fillAPDetailsProperties(final Properties wirelessAPProps,
			final OpManagerObject apOPMObj) {
		Properties apOPMProps = apOPMObj.getProperties();
		wirelessAPProps.put("MACADDRESS", apOPMProps.getProperty("MACADDRESS"));
		wirelessAPProps.put("APTEMPLATE", apOPMProps.getProperty("APTEMPLATE"));
		wirelessAPProps.put("APNAME", apOPMProps.getProperty("APNAME"));
		wirelessAPProps.put("OBJECTTYPE", apOPMProps.getProperty("OBJECTTYPE"));
		wirelessAPProps.put("NAME", apOPMProps.getProperty("NAME"));
		wirelessAPProps.put("CHANNEL", apOPMProps.getProperty("CHANNEL"));
		wirelessAPProps.put("moID", apOPMProps.getProperty("moID"));
	}

	/**
	 * Creates a fresh single-thread executor on each call. shutdown in finally accepts no further
	 * tasks but lets the task already submitted finish, so the thread ends after pollAndStoreData
	 * returns.
	 */
	private void runSSIDDiscovery(final String apMoName,final String apMOInstance) {
		ExecutorService executor = null;
		try {		
			executor = Executors.newSingleThreadExecutor();				
			Runnable worker = new Runnable() {  

				// Runs on the executor thread, so exceptions from the poll never reach
				// runSSIDDiscovery's catch.
				public void run() {
					WLCAPSSIDDiscovery ssidDiscovery= new WLCAPSSIDDiscovery (apMoName,apMOInstance);
					ssidDiscovery.pollAndStoreData();
				}
			};	
			executor.execute(worker);	        
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (executor !=null) {
				executor.shutdown();
			}

		}
	}

	public boolean addOpmObjectForAP(String apDeviceName)
	{
		// Refuses before touching anything when the license framework reports the count reached
		// for module id 16; deleteAndAddAPOpmObj repeats this check under its lock.
		if(LicenseFrameWorkAPI.getInstance().isModuleCountReached(16)) {
			OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.addOpmObjectForAP : [Wireless Monitoring] NumberOfAccessPoints count exceeded.",1);
			return false;
		}
        ManagedObject apMoObj;
        try {
            apMoObj = topoAPI.getByName(apDeviceName);
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }
        if (apMoObj == null) {
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.java :: addOpmObjectForAP : apDeviceName :: " + apDeviceName, 1);
            return false;
        }
        WLCAPDetails apDetails = WLCDBUtils.getAPDetails(apMoObj.getName());
        if (apDetails == null) {
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.addOpmObjectForAP : Advance Monitoring is failed APDetails not available " + apDeviceName, 1);
            return false;
        }
        // A true result means discovery already knows this IP as a device, so the AP is not added
        // a second time as a monitored object.
        boolean isTopoObjPresent = DiscoverySettingsApi.getHandle().checkIP(apDetails.getIpAddress());
        if (isTopoObjPresent) {
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.addOpmObjectForAP : " + apDetails.getIpAddress() + " is already added as OpmanagerObject", 1);
            return false;
        }
        // Uses the same "true"-only rule as deleteOpmObjectForAP, so any other flag text lets the
        // enable proceed.
        if (Boolean.valueOf(apDetails.getOpmObjectAdded())) {
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.addOpmObjectForAP : Advance Monitoring is already enabled for " + apDetails.getIpAddress(), 1);
            return false;
        }        
        // The merge order is the reverse of deleteOpmObjectForAP: APDetails first, then the
        // managed object's own properties overwrite shared keys.
        Properties wirelessAPProps = new Properties();
        wirelessAPProps.putAll(apDetails.getProperties());
        wirelessAPProps.putAll(apMoObj.getProperties());
        // The moID and template are captured before deleteAndAddAPOpmObj removes the object, so
        // the new object keeps the same id and gets the template.
        Long moID = apMoObj.getMoID();
        String templateName = apMoObj.getUserProperty("APTEMPLATE");
        boolean opmObjAdded = false;
        try {
            long ssidStatsPdID = getSSIDStatsPolledDataID(apMoObj.getName());
            // Refreshes the shared static rule sets on DiscoveryUtil so the newly added device is
            // matched against current logical-group rules.
            DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets(); // To add rule set for new device added
            opmObjAdded = deleteAndAddAPOpmObj(apMoObj, wirelessAPProps, moID, templateName);            
            // All follow-up steps run only when the replacement object was created.
            if (opmObjAdded) {
                Properties apDetailsProps = new Properties();
                apDetailsProps.setProperty("ADVANCEMONITORING", "true");
                long time = System.currentTimeMillis();
                // If the APDetails row is gone, updateAPDetails throws and the method returns
                // false even though the topology object was already replaced.
                updateAPDetails(apDetailsProps, apMoObj.getName()); // To update about AP Object is successfully added as OpManagerObject
                OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.addOpmObjectForAP :: AP Advance Monitoring : updateAPDetails : " + (System.currentTimeMillis() - time), 4);
                // Must run after the flag update, because credentials, template and client
                // discovery all target the new monitored object by name.
                associateCredentialAndTemplate(apMoObj, apDetails, templateName);
                // The default interface uses the AP's own IP with a /24 mask.
                DiscoveryUtil.getInstance().addDefaultInterface(apDeviceName, apDetails.getIpAddress(), "255.255.255.0");
                WLCStatsDataSaver.deleteData(ssidStatsPdID);
            }            
            return true;
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }
    }

	/**
	 * Finds the id of the PolledData row for this agent's SSID statistics poll, which has the
	 * fixed name WLCAPSSIDStats.
	 */
	private long getSSIDStatsPolledDataID(final String agentName)
	{
		// quotes are doubled so the name stays a single SQL literal
		String safeAgentName = agentName == null ? null : agentName.replace("'", "''");
		return DBQueryUtil.getDataAsLong("SELECT ID FROM PolleDdata WHERE agent='"+ safeAgentName+"' and name='"+"WLCAPSSIDStats"+"'");
	}

	/**
	 * Runs five steps in order, timing each at log level 4: resolve the controller moID, copy the
	 * controller's SNMP credential, apply the device template, update the added time, and start
	 * client discovery. An exception stops the remaining steps, but what is already done stays.
	 */
	private void associateCredentialAndTemplate(final ManagedObject apMoObj,final WLCAPDetails apDetails, final String deviceTemplateName) {
		try {
			long time = System.currentTimeMillis();
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.associateCredentialAndTemplate :: AP Advance Monitoring : get AP OPM Object : "+(System.currentTimeMillis() - time), 4);
            
            time = System.currentTimeMillis();
            // The AP's report server is the controller name, and its moID is the key used to look
            // up the controller's credential.
            long wlcMOID = MODBUtil.getInstance().getMoID(apDetails.getReportServer());
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.associateCredentialAndTemplate ::AP Advance Monitoring : get WLC MO Object : "+(System.currentTimeMillis() - time), 4);
            
            time = System.currentTimeMillis();
            updateAPCredential(wlcMOID, apDetails.getReportServer(), apMoObj.getName());
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.associateCredentialAndTemplate ::AP Advance Monitoring : updateAPCredential : "+(System.currentTimeMillis() - time), 4);
            
            time = System.currentTimeMillis();
            applyDeviceTemplate(apMoObj.getName(), deviceTemplateName);
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.associateCredentialAndTemplate ::AP Advance Monitoring : applyDeviceTemplate : "+(System.currentTimeMillis() - time), 4);
            
            time = System.currentTimeMillis();            
            MODBUtil.getInstance().updateAddedTimeForWLC(apMoObj);
            OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.associateCredentialAndTemplate ::AP Advance Monitoring : updateAddedTimeForWLC : "+(System.currentTimeMillis() - time), 4);
            
            // Started last, so client discovery sees the AP with its credential and template
            // already set.
            WLCThreadDispatcher.getInstance().initateAPClientDiscovery(apMoObj.getName(), apDetails.getMacInDecimal());
            
		} catch (Exception ex) {
			ex.printStackTrace();            
        }
	}

	/**
	 * Resolves the template name to a type id, loads that package's XML element, and applies it to
	 * the AP by name. Failures are only printed, so the caller carries on.
	 */
	private void applyDeviceTemplate(final String apDeviceName,
			final String deviceTemplateName) {
		try {
			ApplyDeviceType adt = new ApplyDeviceType();
			long typeid = DevicePackageHandler.getInstance().getDeviceTemplateID(deviceTemplateName);
			Element elem = DevicePackageHandler.getInstance().getDevicePackageContent(typeid);
			adt.applyDeviceType(apDeviceName, elem);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each controller in addedList, finds the APs reporting to it that have ADVANCEMONITORING
	 * set to "true" and re-copies the controller's credential to each one. For removedList,
	 * deletes the SNMPCredentialMap rows of the APs under those controllers. Either list may be
	 * null to skip that half.
	 */
	public void updateCredentialForAPs(final Vector addedList, final Vector removedList) {
		try {
			if(addedList!=null)
			{
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
			 	sqi.addSelectColumn(new Column("APDetails", "*"));
				
				sqi.addSelectColumn(new Column("ManagedObject", "*"));
			 	
				// Joins APDetails.REPORTSERVER to ManagedObject.NAME, so the joined row is the
				// controller's, not the AP's.
				sqi.addJoin(new Join("APDetails","ManagedObject",new String[] {"REPORTSERVER"},new String[] {"NAME"},2));
				Criteria crit = new Criteria(new Column("APDetails","REPORTSERVER"),addedList.toArray(),QueryConstants.IN);
				crit =crit.and(new Criteria(new Column("APDetails","ADVANCEMONITORING"),"true",QueryConstants.EQUAL));
				sqi.setCriteria(crit);
				DataObject apDetailsDO = DataAccess.get(sqi);
				Row row;
				Row moRow;
				for(Iterator<Row> itr = apDetailsDO.getRows("APDetails"); itr.hasNext();)
				{
					Properties snmpCredential = new Properties();
					
					row = itr.next();
					moRow = apDetailsDO.getRow("ManagedObject",row);
					// Passes the controller's MOID from the joined row together with the AP's own
					// name, which is the argument order updateAPCredential expects.
					updateAPCredential(Long.parseLong(moRow.get("MOID").toString()),row.get("REPORTSERVER").toString(),row.get("NAME").toString());
				}
			}
			if(removedList!=null)
			{
				// Calls DataAccess.delete directly rather than deleteBasedOnCriteria, so this
				// delete is not forwarded to MonitorNotifier.
				DataAccess.delete(new Criteria(new Column("SNMPCredentialMap","MOID"),getAPMoIDs(removedList),QueryConstants.IN));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the SNMP credential name from the controller's moID and hands it, with the AP name
	 * and report server, to APIUtil. Errors are printed and not rethrown.
	 */
	private void updateAPCredential(final Long wlcMoID, final String reportServer, final String apDeviceName) {
		try {
			Properties snmpCredential = new Properties();
			snmpCredential.setProperty("name", apDeviceName);			
			String snmpCredentialName = CredentialsUtil.getInstance().getSnmpCredentialName(wlcMoID);
			snmpCredential.setProperty("snmpCredentialName", snmpCredentialName);
			snmpCredential.setProperty("reportServer", reportServer);
			APIUtil.getInstance().updateDevicePasswordForAccessPoint(snmpCredential);
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}

	/**
	 * Builds the monitored OpManagerObject for an AP. It takes the name from the lower-case "name"
	 * property, uses templateName as both type and sysOID, and fixes the category to
	 * WirelessAccessPoint. It returns the object if the topology accepts it, or null on rejection
	 * or error.
	 */
	public ManagedObject createAndSaveAPOpmObject(final String wlcMoName, final Properties wirelessAPProps,
			final Long moID, final String templateName) {
		try {
			OpManagerObject apDetails = new OpManagerObject();
			apDetails.setName(wirelessAPProps.getProperty("name"));
			wirelessAPProps.setProperty("type", "WirelessAccessPoint");

			Properties moProps = new Properties();
			moProps.setProperty("tester", "usertest");
			moProps.setProperty("uClass",
					"com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
			// The status-poller settings are applied first, and the AP properties are applied
			// after them.
			apDetails.setProperties(moProps);
			apDetails.setProperties(wirelessAPProps);
			apDetails.setType(templateName);
			apDetails.setIsContainer(false);
			apDetails.setIsRouter(false);
			apDetails.setCategory("WirelessAccessPoint");
			apDetails.setSysOID(templateName);
			apDetails.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
			apDetails.setClassname("OpManagerObject");
			apDetails.setDnsName(apDetails.getIpAddress());
			apDetails.setDisplayName(wirelessAPProps.getProperty("APNAME"));
			wirelessAPProps.setProperty("type", "WirelessAccessPoint");
			// Reuses the moID of the object deleteAndAddAPOpmObj just removed, so the AP keeps its
			// identity.
			apDetails.setMoID(moID);
		
			// Copies the controller's SNMP community, user, context and version. If the controller
			// can't be found or read, the error is printed and the AP is still added without these
			// values.
			try {
				TopoObject wlcTopoObject =(TopoObject) topoAPI.getByName(wlcMoName);
				apDetails.setCommunity(wlcTopoObject.getCommunity());
				apDetails.setUserName(wlcTopoObject.getUserName());
				apDetails.setContextName(wlcTopoObject.getContextName());
				apDetails.setVersion(wlcTopoObject.getVersion());
			} catch (Exception e) {
				e.printStackTrace();
			}			
			// addObject returning false is logged as a failure and gives null, which
			// deleteAndAddAPOpmObj turns into false.
			if (topoAPI.addObject(apDetails)) {
				return apDetails;
			}
			OpManagerLogger.WIRELESS_OUT.fail("WLCTopoUtil.createAndSaveAPOpmObject :: wirlessMO not saved : "
							+ apDetails.getName() + ", for WLC" + wlcMoName,
					new RuntimeException("APObject not saved"));
			return null;
		} catch (Exception e) {
			OpManagerLogger.WIRELESS_ERR.fail(
					"WLCTopoUtil.createAndSaveAPMO :: Exception while saving wireless managedobject for  "
							+ wlcMoName + ". wireless managed object :"
							+ wirelessAPProps, e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds the plain ManagedObject for an AP, reserves its MANAGEDOBJECTID row, writes a fresh
	 * APDetails row through addAPDetails, and then adds the object to the topology. It returns
	 * null on rejection or on any exception.
	 */
	public ManagedObject createAndSaveAPMO(final String wlcMoName, final Properties wirelessAPProps) {
		try {
			ManagedObject apDetails = new ManagedObject();
			apDetails.setName(wirelessAPProps.getProperty("NAME"));
			apDetails.setDisplayName(wirelessAPProps.getProperty("APNAME"));
			String moIDStr = wirelessAPProps.getProperty("moID");
			Long moID = 0l;
			// With no moID property, an empty MANAGEDOBJECTID row is added and its MOID is read
			// back from that row after the add. With a moID, that same id is written again so the
			// rebuilt object keeps it.
			if (moIDStr == null) {
				WritableDataObject wDO = new WritableDataObject();
				Row row = new Row("MANAGEDOBJECTID");
				wDO.addRow(row);
				DataAccess.add(wDO);
				moID = (Long) row.get("MOID");
			} else {
				moID = Long.parseLong(moIDStr);
				DataObject wDO = new WritableDataObject();
				Row row = new Row("MANAGEDOBJECTID");
				row.set("MOID", moID);
				wDO.addRow(row);
				DataAccess.add(wDO);
			}
			apDetails.setMoID(moID);
			
			apDetails.setClassname("APDetails");
			wirelessAPProps.setProperty("type", "WirelessAccessPoint");

			Properties moProps = new Properties();
			moProps.setProperty("tester", "usertest");
			moProps.setProperty("uClass",
					"com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
			apDetails.setProperties(moProps);
			apDetails.setProperties(wirelessAPProps);			
			// The APDetails row is written before the topology add, so it exists even when
			// addObject then rejects the object.
			DataObject apDetailsDO = addAPDetails(wirelessAPProps, apDetails);

			TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			if (topoAPI.addObject(apDetails)) {
				// Sends the uncloned APDetails object to MonitorNotifier with the same codes that
				// addDataObject uses.
				if(NmsUtil.getServerRole() == 2){
    				MonitorNotifier.sendData(apDetailsDO, 373, 0, 2);
				}
				return apDetails;
			}
			OpManagerLogger.WIRELESS_OUT
					.fail("WLCTopoUtil.createAndSaveAPMO :: wirlessMO not saved : "
							+ apDetails.getName() + ", for WLC" + wlcMoName,
							new RuntimeException("APObject not saved"));
			return null;
		} catch (Exception e) {
			OpManagerLogger.WIRELESS_ERR.fail(
					"WLCTopoUtil.createAndSaveAPMO :: Exception while saving wireless managedobject for  "
							+ wlcMoName + ". wireless managed object :"
							+ wirelessAPProps, e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Synchronized on the singleton, so two enable requests can't interleave their delete and
	 * re-add. The license check is repeated inside the lock because the count may have changed
	 * since addOpmObjectForAP checked it.
	 */
	private synchronized boolean deleteAndAddAPOpmObj(final ManagedObject apMoObj,final Properties wirelessAPProps,final Long moID, String templateName) {
		try {
			if(LicenseFrameWorkAPI.getInstance().isModuleCountReached(16)) {
				OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.deleteAndAddAPOpmObj : [Wireless Monitoring] NumberOfAccessPoints count exceeded.",1);
				return false;
			}
			TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			// REPORTSERVER comes from the merged APDetails properties and names the controller
			// whose SNMP settings the new object copies.
			String wlcMoName = wirelessAPProps.getProperty("REPORTSERVER");
			boolean objDeleted = topoAPI.deleteObjectAndSubElements(apMoObj.getName());
			// When the deletion reports false, nothing is created and true is returned, so
			// addOpmObjectForAP still runs its follow-up steps.
			if(!objDeleted)
			{
				return true;
			}
			ManagedObject moObj = createAndSaveAPOpmObject(wlcMoName,wirelessAPProps,moID,templateName);
			if (moObj != null) {				
				return true;
			}
			return false;
		} catch (Exception e) {
			OpManagerLogger.WIRELESS_ERR.fail(
					"WLCTopoUtil.createAndUpdateAPOpmObj :: Exception while saving wireless managedobject. wireless managed object :"
							+ wirelessAPProps, e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Treats every property key as an APDetails column name and writes its value into the single
	 * row for this AP. For example, {ADVANCEMONITORING=true} changes only that column. It throws
	 * RuntimeException when no row exists, and that exception propagates to the caller.
	 */
	private void updateAPDetails(final Properties wirelessMOProps, final String name) throws DataAccessException {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
		sqi.addSelectColumn(new Column("APDetails", "*"));
		Criteria selCrit = new Criteria(new Column("APDetails", "NAME"), name,QueryConstants.EQUAL);
		sqi.setCriteria(selCrit);
		DataObject doj = DataAccess.get(sqi);
		Row dRow = doj.getRow("APDetails");
		if (dRow != null) {
			Iterator<Object> i = wirelessMOProps.keySet().iterator();
			while (i.hasNext()) {
				Object columnName = i.next();
				dRow.set(columnName.toString(), wirelessMOProps.get(columnName));
			}
			doj.updateRow(dRow);
			updateDataObject(doj);
		} else {
			OpManagerLogger.WIRELESS_ERR
					.log("WirelessTopoUtil.updateAPDetails :: No APDetails object found for  "
							+ wirelessMOProps, 1);
			throw new RuntimeException("No APDetails object found");
		}
	}

	/**
	 * Copies into a new APDetails row only the columns that includeProperty allows, then forces
	 * MOID and NAME from the object. It maps a lower-case ipAddress property to IPADDRESS, resets
	 * ADVANCEMONITORING to "false", and zeroes both poll times. A clone is stored, and the
	 * original is returned for the notifier.
	 */
	private DataObject addAPDetails(final Properties wirelessMOProps,
			final ManagedObject apDetails) throws DataAccessException {
		DataObject apDetailsDO = new WritableDataObject();
		Row row = new Row("APDetails");
		String column;
		for (Iterator<Object> i = wirelessMOProps.keySet().iterator(); i.hasNext(); ){
			column  = i.next().toString();
			if(!includeProperty(column)) {
				 continue;
			}
			row.set(column , wirelessMOProps.get(column));
		}		
		// Set after the copy loop, so the object's own moID and name win over any MOID or NAME
		// property.
		row.set("MOID", apDetails.getMoID());
		row.set("NAME", apDetails.getName());
		// includeProperty is case-sensitive and rejects "ipAddress", so this line is the only way
		// a lower-case IP reaches IPADDRESS. It also overrides an upper-case IPADDRESS property
		// when both are present.
		if(wirelessMOProps.getProperty("ipAddress")!=null)
		{
			row.set("IPADDRESS",wirelessMOProps.getProperty("ipAddress"));
		}
		row.set("ADVANCEMONITORING", "false");
		row.set("LASTCLIENTPOLLTIME", 0l);
		row.set("LASTSSIDPOLLTIME", 0l);
		apDetailsDO.addRow(row);
		DataAccess.add((DataObject) apDetailsDO.clone());	
		return apDetailsDO;
	}

	/**
	 * Allows exactly eight APDetails column names, compared case-sensitively. For example,
	 * "MACADDRESS" passes, while "APNAME" and "macaddress" are dropped.
	 */
	private boolean includeProperty(final String columnName) {
		if(columnName.equals("MACADDRESS"))
		{
			return true;
		}
		if(columnName.equals("IPADDRESS"))
		{
			return true;
		}
		if(columnName.equals("CHANNEL"))
		{
			return true;
		}
		if(columnName.equals("MACINDECIMAL"))
		{
			return true;
		}
		if(columnName.equals("ADVANCEMONITORING"))
		{
			return true;
		}
		if(columnName.equals("REPORTSERVER"))
		{
			return true;
		}
		if(columnName.equals("MOID"))
		{
			return true;
		}
		if(columnName.equals("NAME"))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * saveRogueAPDetails only adds rows, so a controller's old rogue rows remain until this delete
	 * runs.
	 */
	public void deleteRogueAPDetails(final String wlcMoName) {
		try {
			String tableName = "WLCRogueAPDetails";
			deleteBasedOnCriteria(new Criteria(new Column(tableName,"PARENTKEY"), wlcMoName, QueryConstants.EQUAL));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one WLCRogueAPDetails row per map entry: the key goes into INSTANCE, and each inner
	 * key is used directly as a column name with its value. The whole map is added in one call,
	 * and a failure is printed and loses the batch.
	 */
	public void saveRogueAPDetails(final String wlcMOName, final Map<String, WLCDiscoverdData> dataToSave) {
		try {
			String tableName = "WLCRogueAPDetails";
			DataObject rogueAPDetailsDO = new WritableDataObject();	
			for(String instanceKey : dataToSave.keySet()){
				Row row = new Row(tableName);
				row.set("PARENTKEY", wlcMOName);
				row.set("INSTANCE", instanceKey);
				WLCDiscoverdData discoveredAPData = dataToSave.get(instanceKey);
				for(String columnName : discoveredAPData.keySet()){
					row.set(columnName, discoveredAPData.get(columnName));
				}
				rogueAPDetailsDO.addRow(row);
			}
			addDataObject(rogueAPDetailsDO);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Removes every SSID row whose PARENTOBJ is this AP; saveSSIDDetails does not replace rows by
	 * itself.
	 */
	public void deleteSSIDDetails(final String apMoName) {
		try {
			String tableName = "WLCAPSSIDDetails";
			deleteBasedOnCriteria(new Criteria(new Column(tableName,"PARENTOBJ"), apMoName, QueryConstants.EQUAL));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds one WLCAPSSIDDetails row per SSID instance, then stamps LASTSSIDPOLLTIME on the AP's
	 * APDetails row. If that row is missing, the stamp throws after the SSID rows were already
	 * added, and the exception is only printed.
	 */
	public void saveSSIDDetails(final String apMoName, final Map<String, WLCDiscoverdData> dataToSave) {
		try {
			String tableName = "WLCAPSSIDDetails";
			DataObject ssidDetailsDO = new WritableDataObject();	
			for(String instanceKey : dataToSave.keySet()){
				Row row = new Row(tableName);
				row.set("PARENTOBJ", apMoName);
				row.set("INSTANCE", instanceKey);
				WLCDiscoverdData discoveredSSIDData = dataToSave.get(instanceKey);
				for(String columnName : discoveredSSIDData.keySet()){
					row.set(columnName, discoveredSSIDData.get(columnName));
				}
				ssidDetailsDO.addRow(row);
			}
			addDataObject(ssidDetailsDO);
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
			sqi.addSelectColumn(new Column("APDetails", "*"));
			sqi.setCriteria(new Criteria(new Column("APDetails", "NAME"), apMoName,QueryConstants.EQUAL));
			DataObject doj = DataAccess.get(sqi);
			Row dRow = doj.getRow("APDetails");
			dRow.set("LASTSSIDPOLLTIME", System.currentTimeMillis());		
			doj.updateRow(dRow);
			updateDataObject(doj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes all client rows for the AP, both locally and through the notifier when the role
	 * matches.
	 */
	public void deleteAPClientDetails(final String apMoName) {
		try {
			String clientDetailsTableName = "WLCAPClientDetails";
			OpManagerLogger.WIRELESS_OUT.log("WirelessTopoUtil.deleteAPClientDetails :: for AP MoName: "+apMoName, 4);
			deleteBasedOnCriteria(new Criteria(new Column(clientDetailsTableName,"PARENTOBJ"), apMoName, QueryConstants.EQUAL));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works like saveSSIDDetails but writes WLCAPClientDetails rows and stamps LASTCLIENTPOLLTIME
	 * instead.
	 */
	public void saveAPClientDetails(final String apMoName, final Map<String, WLCDiscoverdData> dataToSave) {
		try {
			OpManagerLogger.WIRELESS_OUT.log("WirelessTopoUtil.saveAPClientDetails :: for AP MoName: "+apMoName + ", data to save: "+dataToSave, 4);			
			String clientDetailsTableName = "WLCAPClientDetails";
			DataObject clientDetailsDO = new WritableDataObject();	
			for(String instanceKey : dataToSave.keySet()){
				Row row = new Row(clientDetailsTableName);
				row.set("PARENTOBJ", apMoName);
				row.set("INSTANCE", instanceKey);
				WLCDiscoverdData discoveredClientData = dataToSave.get(instanceKey);
				for(String columnName : discoveredClientData.keySet()){
					row.set(columnName, discoveredClientData.get(columnName));
				}
				clientDetailsDO.addRow(row);
			}
			addDataObject(clientDetailsDO);

			SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
			sqi.addSelectColumn(new Column("APDetails", "*"));
			sqi.setCriteria(new Criteria(new Column("APDetails", "NAME"), apMoName,QueryConstants.EQUAL));
			DataObject doj = DataAccess.get(sqi);
			Row dRow = doj.getRow("APDetails");
			dRow.set("LASTCLIENTPOLLTIME", System.currentTimeMillis());		
			doj.updateRow(dRow);
			updateDataObject(doj);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	/**
	 * Stores a clone and sends the original to MonitorNotifier with operation flag 0 when the
	 * server role is 2. Errors are printed, so callers never see a failed add.
	 */
	private void addDataObject(final DataObject dObj){
		try{
			DataAccess.add((DataObject) dObj.clone());
			if(NmsUtil.getServerRole() == 2){
				MonitorNotifier.sendData(dObj, 373, 0, 2);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same pattern as addDataObject, but performs an update and sends operation flag 1.
	 */
	private void updateDataObject(final DataObject dObj){
		try{
			DataAccess.update((DataObject) dObj.clone());
			if(NmsUtil.getServerRole() == 2){
				MonitorNotifier.sendData(dObj, 373, 1, 2);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the REPORTSERVER column of the AP's APDetails row, which is its controller name, or
	 * null when there is no row or the query fails.
	 */
	public String getWLCMoName(final String apMoName) {
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
			sqi.addSelectColumn(new Column("APDetails", "*"));
			sqi.setCriteria(new Criteria(new Column("APDetails", "NAME"), apMoName,QueryConstants.EQUAL));
			DataObject doj = DataAccess.get(sqi);
			if(doj==null)
			{
				return null;
			}
			Row dRow = doj.getRow("APDetails");
			if(dRow==null)
			{
				return null;
			}
			return (String)dRow.get("REPORTSERVER");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void handleManageUpdate(ManagedObject newManagedObject) {}
	
	/**
	 * Only OpManagerObject instances are handled, so deleting a plain AP ManagedObject leaves the
	 * AP counter unchanged. The AP test runs before the controller test.
	 */
	public void handleMODeletion(ManagedObject mo) {

		if(mo instanceof OpManagerObject){
			OpManagerObject opmObj = (OpManagerObject)mo;
			if(isAccessPointObj(opmObj)){
				handleAPDeletion(mo);
			}else if(isWLCObj(opmObj)){
				handleWLCDeletion(mo);
			}
		}
	}
	
	/**
	 * Lowers the shared AP counter in WLCAPDiscovery by one for each deleted monitored AP.
	 */
	private void handleAPDeletion(final ManagedObject mo) {
		WLCAPDiscovery.apCount.addAndGet(-1);
		OpManagerLogger.WIRELESS_OUT.log("WirelessTopoUtil.handleMonitoredAPDeletion :: AP count after deleting : "+mo.getName()+" is : "+WLCAPDiscovery.apCount, 1);
	}
	
	/**
	 * Deletes the controller's AP devices by name, then its APDetails rows and rogue rows, and
	 * then lowers the shared AP counter by getTotalAPCount for the controller. Any failure in the
	 * deletes is printed, and the counter step still runs.
	 */
	private void handleWLCDeletion(final ManagedObject mo) {
		String moName = mo.getName();
		try{
		    String[] apNames = getAPNames(moName);
            new DeleteDevices().delete(apNames);
		    deleteBasedOnCriteria(new Criteria(new Column("APDetails","REPORTSERVER"), moName, QueryConstants.EQUAL));		
			deleteBasedOnCriteria(new Criteria(new Column("WLCRogueAPDetails","PARENTKEY"), moName, QueryConstants.EQUAL));	
		}catch(Exception e){
			e.printStackTrace();
		}
		WLCAPDiscovery.apCount.addAndGet(getTotalAPCount(moName)* -1);
		OpManagerLogger.WIRELESS_OUT.log("WirelessTopoUtil.handleWLCDeletion :: AP count after deleting : "+moName+" is : "+WLCAPDiscovery.apCount, 1);
	}
	
	/**
	 * Applies the delete locally, then forwards the same criteria to MonitorNotifier when the
	 * server role is 2. Errors are swallowed.
	 */
	private void deleteBasedOnCriteria(final Criteria criteria){
		try{
			DataAccess.delete(criteria);
			if(NmsUtil.getServerRole() == 2){
				MonitorNotifier.sendDeleteCriteria(criteria, 373, 1);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the names of the APs that report to the given controller, or an empty array when
	 * there are none or the query fails.
	 */
	private String[] getAPNames(final String wlcName) {
		ArrayList<String> apList = new ArrayList<String>();
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("APDetails"));
			sq.addSelectColumn(new Column("APDetails", "*"));
			Criteria crit = new Criteria(new Column("APDetails","REPORTSERVER"), wlcName, QueryConstants.EQUAL);				
			sq.setCriteria(crit);
			DataObject dObj = DataAccess.get(sq);
			Iterator itr = dObj.getRows("APDetails");
			Row row;
			while(itr.hasNext()){
				row = (Row)itr.next();
				apList.add((String)row.get("NAME"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		String[] arr = new String[apList.size()];
		arr = apList.toArray(arr);
		return arr;
	}

	/**
	 * Joins ManagedObject.NAME to APDetails.NAME to collect the MOIDs of every AP whose controller
	 * is in the list. It returns an empty array on failure.
	 */
	private Long[] getAPMoIDs(final Vector wlcList) {
		ArrayList<Long> apList = new ArrayList<Long>();
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
			sq.addSelectColumn(new Column("ManagedObject", "*"));
			sq.addSelectColumn(new Column("APDetails", "NAME"));
			sq.addSelectColumn(new Column("APDetails", "REPORTSERVER"));
			sq.addJoin(new Join("ManagedObject","APDetails", new String[]{"NAME"}, new String[]{"NAME"},2));
			Criteria crit = new Criteria(new Column("APDetails","REPORTSERVER"), wlcList.toArray(), QueryConstants.IN);
			sq.setCriteria(crit);
			DataObject dObj = DataAccess.get(sq);
			Iterator itr = dObj.getRows("ManagedObject");
			Row row;
			while(itr.hasNext()){
				row = (Row)itr.next();
				apList.add((Long)row.get("MOID"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		Long[] arr = new Long[apList.size()];
		arr = apList.toArray(arr);
		return arr;
	}

	/**
	 * A null or blank controller name leaves the query unfiltered, so every APDetails row is
	 * counted. A size of -1 is reported as 0, as is any failure.
	 */
	public int getTotalAPCount(final String wlcName) {
		int count = 0;
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
		 	sqi.addSelectColumn(new Column("APDetails", "*"));
			if (wlcName != null && !wlcName.trim().equals("")){
				sqi.setCriteria(new Criteria(new Column("APDetails","REPORTSERVER"),wlcName,QueryConstants.EQUAL));
			}
			DataObject doj = DataAccess.get(sqi);
			count = doj.size("APDetails");
			if(count == -1){
				count = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

    /**
     * Returns the text between the first and last hyphen. For example, "ap-ctrl-5" gives first=2
     * and last=7, so substring(3,7) is "ctrl". A name with no hyphen or only one makes the end
     * index smaller than the start, and substring throws.
     */
    public String getControllerName(String apName) {
        int firstIndex = apName.indexOf("-");
        int lastIndex = apName.lastIndexOf("-");
        apName = apName.substring(firstIndex + 1, lastIndex);
        return apName;
    }
	
	/**
	 * Requires the WirelessLANController category. An addDeviceType user property with the same
	 * value settles it; otherwise the answer is whether a WLCObject row exists for the name.
	 */
	public boolean isWLCObj(final OpManagerObject wlcMo) {
		 if(wlcMo.getCategory().equals("WirelessLANController")){
			 String addDeviceType = wlcMo.getUserProperty("addDeviceType");
			 if(addDeviceType != null && addDeviceType.equals("WirelessLANController")){
				 return true;
			 }else{
				 return isWLCExist(wlcMo.getName());
			 }
		}
		return false;
	}
	/**
	 * An OpManagerObject qualifies only when its category is WirelessAccessPoint and it has an
	 * APTEMPLATE. A plain ManagedObject qualifies with an APTEMPLATE whatever its type.
	 * Non-qualifying objects get null without any database read.
	 */
	public WLCAPDetails getAPDetailsIfAPMO(final ManagedObject apMO) {
        if (apMO instanceof OpManagerObject) {
            if ("WirelessAccessPoint".equals(((OpManagerObject) apMO).getCategory()) && apMO.getUserProperty("APTEMPLATE") != null) {
                return WLCDBUtils.getAPDetails(apMO.getName());
            }
            
        } else {
            if ("WirelessAccessPoint".equals(apMO.getType()) && apMO.getUserProperty("APTEMPLATE") != null) {
                return WLCDBUtils.getAPDetails(apMO.getName());
            }else if(apMO.getUserProperty("APTEMPLATE") != null) {
            	OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.getAPDetailsIfAPMO :: apMO.getUserProperty(APTEMPLATE) :: true",1);
            	return WLCDBUtils.getAPDetails(apMO.getName());           	
            }
        }
        return null;
    }
	/**
	 * A null object is false. With the WirelessAccessPoint category or type, an APTEMPLATE answers
	 * true and its absence falls back to an APDetails lookup. A plain object of another type is
	 * true only if it has an APTEMPLATE, and an OpManagerObject of another category is always
	 * false.
	 */
	public boolean isAccessPointObj(final ManagedObject apMO) {
	    if(apMO == null)
        {
            return false;
        }
	    if(apMO instanceof OpManagerObject){
	    	if("WirelessAccessPoint".equals(((OpManagerObject)apMO).getCategory())){
	    		if(apMO.getUserProperty("APTEMPLATE") != null){
	    			return true;
	    		}else{
	    			return isAPExist(apMO.getName());
	    		}
	    	}
	    }else{
	    	if("WirelessAccessPoint".equals(apMO.getType())){
	    		if(apMO.getUserProperty("APTEMPLATE") != null){
	    			return true;
	    		}else{
	    			return isAPExist(apMO.getName());
	    		}
	    	}else if(apMO.getUserProperty("APTEMPLATE") != null) {
            	OpManagerLogger.WIRELESS_OUT.log("WLCTopoUtil.isAccessPointObj :: apMO.getUserProperty(APTEMPLATE) :: true",1);
            	return true;            	
            }
	    }
		return false;
	}

	/**
	 * The cache entry carries no template, so a matching category always needs the APDetails
	 * lookup.
	 */
	public boolean isAccessPointObj(final DeviceCache device) {
	    if(device == null)
        {
            return false;
        }
	    if("WirelessAccessPoint".equals(device.getCategory())) {
	        return isAPExist(device.getName());
	    }
        return false;
    }
	/**
	 * True only when a WLCObject row has this exact name; query errors read as false.
	 */
	private boolean isWLCExist(String moName) {
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("WLCObject"));
			sqi.addSelectColumn(new Column("WLCObject", "*"));
			sqi.setCriteria(new Criteria(new Column("WLCObject", "NAME"), moName,QueryConstants.EQUAL));			
			DataObject doj = DataAccess.get(sqi);
			Row dRow = doj.getRow("WLCObject");
			if(dRow==null)
			{
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * True only when an APDetails row has this exact name; query errors read as false.
	 */
	private boolean isAPExist(String moName) {
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
			sqi.addSelectColumn(new Column("APDetails", "*"));
			sqi.setCriteria(new Criteria(new Column("APDetails", "NAME"), moName,QueryConstants.EQUAL));			
			DataObject doj = DataAccess.get(sqi);
			Row dRow = doj.getRow("APDetails");			
			if(dRow==null)
			{
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * For a monitored AP, returns its own ManagedObject TYPE, joined on NAME, and its controller
	 * name under WLCMONAME. It returns null when no monitored row matches or the query fails, and
	 * only the first matching row is used.
	 */
	public Properties getAPMoProperties(String apMoName) {
		try {
			
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
		 	sqi.addSelectColumn(new Column("APDetails", "*"));
		 	sqi.addSelectColumn(new Column("ManagedObject", "*"));
		 	sqi.addJoin(new Join("APDetails","ManagedObject",new String[] {"NAME"},new String[] {"NAME"},2));
			Criteria crit = new Criteria(new Column("APDetails", "NAME"), apMoName,QueryConstants.EQUAL);
			crit =crit.and(new Criteria(new Column("APDetails","ADVANCEMONITORING"),true,QueryConstants.EQUAL));
			sqi.setCriteria(crit);
			DataObject apDetailsDO = DataAccess.get(sqi);
			Iterator<Row> itr = apDetailsDO.getRows("APDetails");
			if (!itr.hasNext())
			{
				return null;
			}
			Properties apProperties = new Properties();
			Row row = itr.next();			
			Row moRow = apDetailsDO.getRow("ManagedObject",row);
			apProperties.put("TYPE",moRow.get("TYPE").toString());
			apProperties.put("WLCMONAME",row.get("REPORTSERVER").toString());
			return apProperties;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The two criteria are joined with OR, so this is true when any AP row has either the name or
	 * the IP. For example, a new AP reusing an existing AP's IP also counts as existing.
	 */
	public boolean isAPExist(String moName, String ipAddress) {
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("APDetails"));
			sqi.addSelectColumn(new Column("APDetails", "*"));
			Criteria nameCrit = new Criteria(new Column("APDetails", "NAME"), moName,QueryConstants.EQUAL);
			Criteria ipCrit = nameCrit.or(new Criteria(new Column("APDetails", "IPADDRESS"), ipAddress,QueryConstants.EQUAL));
			sqi.setCriteria(ipCrit);			
			DataObject doj = DataAccess.get(sqi);
			Row dRow = doj.getRow("APDetails");			
			if(dRow==null)
			{
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
