/*
 * Keeps device and interface caches, business-view map symbols, hardware data, custom links and
 * alarms in step with topology change notifications for added, updated, deleted and re-managed
 * objects. The constructor looks up the topology, map and alert APIs once. On servers whose role
 * is not 1, it also creates the element-state handler, which update() consults first. update()
 * then runs several independent blocks in sequence, each with its own catch, so a failure in one
 * (such as hardware discovery) does not stop the delete or manage handling that follows. The map
 * and topology APIs are reached through lazy getters that fetch them again if the constructor got
 * null.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.ElementStateHandler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.businessview.BusinessViewRuntime;
import com.adventnet.me.opmanager.server.category.CategoryChanger;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDBackgroundActions;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareInformation;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.ipmi.IPMIDBUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.server.cache.AssetDetailsCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class OpManagerTopoListener implements TopoActionListener {
	private TopoAPI topoAPI=null;
	private MapAPI mapAPI=null;
	private AlertAPI alertAPI=null;
	private CategoryChanger handler=null;
	private ElementStateHandler elmStateHandle = null;
	public OpManagerTopoListener(){
		topoAPI=(TopoAPI)NmsUtil.getAPI("TopoAPI");
		mapAPI=(MapAPI)NmsUtil.getAPI("MapAPI");
		alertAPI=(AlertAPI)NmsUtil.getAPI("AlertAPI");
		handler=CategoryChanger.getInstance();
		// Role-1 servers skip element-state handling, so elmStateHandle stays null there; every
		// use of it must sit behind the same role test, as it does in update().
		if( NmsUtil.getServerRole() != 1)
                    elmStateHandle = new ElementStateHandler();
	}
    /**
     * this is called everytime there is a update in opmanager managed object.
     * any action could be performed based on the keysModified
     */
        
	public void update(TopoNotificationEvent tne)
	{

		if( NmsUtil.getServerRole() != 1)
                {
			try{
			// A failure here is only logged, and the rest of the event is still processed.
			elmStateHandle.update(tne);
                        }catch(Exception e){
                            OpManagerLogger.printLog(1,"Not able to update element state for object "+tne);
                        }
                }
		
		Vector keysModified=tne.getModifiedPropertyKeys();
		BusinessViewRuntime bvRuntime= BusinessViewRuntime.getInstance();
                try{    
                    OpManagerLogger.printLog(4," UPDATE TYPE in topoLISTENER.... : "+tne.getUpdateType());
		
		// SpeedyDiscovery_Added shares the add path but skips the custom links, the add alarm and
		// hiding the discover-interface message, all of which are guarded by the plain "Added"
		// checks below.
		if(tne.getUpdateType().equals("Added") || tne.getUpdateType().equals("SpeedyDiscovery_Added") ){
			ManagedObject mo=tne.getNewManagedObject();
			if(mo instanceof OpManagerObject)
			{
				// Add-device messaging is skipped when any of the isNCM, isNetFlow or isNetFlowDE
				// flags is set; otherwise a local-host device only has its name recorded in
				// NmsUtil.localhostDeviceName instead of raising the message.
				if( !NmsUtil.isNCM && !NmsUtil.isNetFlow && !NmsUtil.isNetFlowDE ){
					String ipAddr = ((OpManagerObject)mo).getIpAddress();
					if(!NmsUtil.isLocalHost(ipAddr)){
						 OpManagerUtil.getInstance().handleAddDeviceMsgs();	
					}
					else
					{
					     NmsUtil.localhostDeviceName=  mo.getName();
					}	
				}
				DeviceCacheHandler.getInstance().addDevice((OpManagerObject)mo);
				if(!tne.getUpdateType().equals("SpeedyDiscovery_Added")){
					addDefaultCustomLinks(mo);
			    		// The add alarm is driven by the AlertWhenDeviceDeleted system setting and
			    		// fires only when its value is "true" in any letter case; a null or blank
			    		// value leaves it off.
			    		String propVal = (String)OpManagerServerUtil.getSystemSettings().get("AlertWhenDeviceDeleted");
					if(propVal !=null && !propVal.trim().equals("") && propVal.equalsIgnoreCase("true")){
						MODBUtil.getInstance().generateAlarmOnDeviceActions(mo,"Add");
					}
				}
			}
			else if(mo instanceof SnmpInterface){
				SnmpInterface snmpInterface = (SnmpInterface)mo;
				// Sub-interfaces are kept out of the device cache but still hide the
				// discover-interface message.
				if(!snmpInterface.getIsSubInterface()){
					DeviceCacheHandler.getInstance().addInterface((SnmpInterface) mo);
				}
				if(!tne.getUpdateType().equals("SpeedyDiscovery_Added")){
					MessageProvider.getInstance().hideMessageForAction("DISCOVER_INTERFACE_ACTION");
				}
			}
			// Map symbols and hardware discovery run only on servers whose role is not 1, matching
			// the element-state guard.
			if(NmsUtil.getServerRole() != 1){
				bvRuntime.addMapSymbols(mo);
				if( mo instanceof OpManagerObject ){
					if(HardwareInformation.hardwareTypeVsOIDMap.containsKey(mo.getType())){
						HardwareInformation hi = new HardwareInformation();
						hi.fetchHardwareInfo(mo);
					}
				}

				if(HardwareSensorUtil.getGlobalHardwareProps().getProperty("IS_MONITORED").equals("true") || !NmsUtil.leeEnabled ){
					HardwareSensorUtil hsu = new HardwareSensorUtil();
					hsu.discoverHardwareInfo(mo,tne.getUpdateType());
				}
			}
			if(mo instanceof OpManagerObject){
				OpManagerObject opmObj = (OpManagerObject)mo;
				// The serial number is fetched over WMI only when the device passes WMI
				// credentials, the SerialNumber custom field is due for update and the device's
				// virtual type is not excluded; any failure is logged without leaving the add
				// branch.
				try{
					HashMap fieldAliasNames = OpManagerServerUtil.fieldAlaisNames;
					ArrayList  virtualType = VirtualizationUtil.getExcludedVTypetoFetchSerialNumber();
					boolean isItUpdateSerialNumber = CustomFieldsDBUtil.getInstance().isItUpdateSerialNumber(opmObj.getName(),"customfieldsfordevices",(String)fieldAliasNames.get("SerialNumber"));
					if(opmObj != null && CredentialsUtil.getInstance().isWMIPassedDevice(opmObj) && isItUpdateSerialNumber && !virtualType.contains(opmObj.getVirtualType())){
						APIUtil.getInstance().updateSerialNumberusingWMI(opmObj,opmObj.getName(),fieldAliasNames);
					}
				}catch(Exception ex){
					OpManagerLogger.printErr(4,"Exception occured while getting serialNumber for WMI protocol for the device "+opmObj.getName(),ex);
				}
			}
		}else if(tne.getUpdateType().toLowerCase().indexOf("update") != -1){
		    if(keysModified != null){
			    ManagedObject mo=tne.getNewManagedObject();
			    // Caches are refreshed only when at least one key changed; an empty vector still
			    // reaches the category and router checks below.
			    if(!keysModified.isEmpty()){
				    if(mo instanceof SnmpInterface){
					    SnmpInterface intfMo = (SnmpInterface)mo;
					    DeviceCacheHandler.getInstance().updateInterfaceDetails(intfMo,keysModified);
				    }else if(mo instanceof OpManagerObject){
					DeviceCacheHandler.getInstance().updateDeviceDetails((OpManagerObject)mo,keysModified);
					AssetDetailsCache.getInstance().update((OpManagerObject)mo,keysModified);
				    }
			    }
			    // A category change goes to CategoryChanger with both old and new objects;
			    // otherwise the router check runs, so an event that changes both category and
			    // isSNMP gets no router interface symbols here.
			    if(keysModified.contains("category")){
				ManagedObject oldObj = tne.getOldManagedObject();
				ManagedObject newObj = tne.getNewManagedObject();
				handler.categoryChecker(oldObj, newObj);
			    }
			    else{
				doThingsForRouterRefresh(tne.getOldManagedObject(), tne.getNewManagedObject(), keysModified);
			    }
			    try
			    {
				if (FailedPDUtil.isWatchDogEnabled() )
				{
				    // The watchdog reacts only for device objects whose POLLUSINGIPADDRESS key
				    // changed, and only while the watchdog is enabled.
				    if (mo instanceof OpManagerObject && keysModified.contains("POLLUSINGIPADDRESS"))
				    {
					FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(mo.getName(), 11, FailedPDUtil.getResumePollPreference(), "_DeviceProppertyUpdated"));
				    }
		    	    	}
			    }catch(Exception e){
		                FailedPDLogger.printErr(1,"TopoListen :: Exception :: update ::"+e.getMessage(),e);
			    }
		    }
		
		}
                 }
                catch(Exception x){
		// Exceptions from the add and update blocks end here; they are logged and printed, and the
		// property, delete and manage blocks below still run.
		OpManagerLogger.printLog(4, "Expception while adding symbols for business view "+x);
                x.printStackTrace();
                    }
                
		// re-fetches the hardware details of the device after a property update
		try{
			// Matches only the exact text "Property Update" (in any case), repeating the hardware
			// fetch and sensor discovery from the add path for the updated object.
			if(tne.getUpdateType().equalsIgnoreCase("Property Update"))
			{
                            tne.getNewManagedObject();
                            if(keysModified.contains("type")){
			    }
				ManagedObject mo = tne.getNewManagedObject();
				OpManagerLogger.printLog(4," UPDATE TYPE : "+tne.getUpdateType()+", MO name : "+mo.getName()+", "+mo.getDisplayName());
				if( NmsUtil.getServerRole() != 1){
				    if( mo instanceof OpManagerObject ){
					if(HardwareInformation.hardwareTypeVsOIDMap.containsKey(mo.getType())){
						HardwareInformation hi = new HardwareInformation();
						hi.fetchHardwareInfo(mo);
					}
				    }
				    //Hardware sensors are discovered only when this MO is not a server managed through IPMI
				    boolean isNotIPMIManagedServer = IPMIDBUtil.getInstance().getIPMIFromManagedServerMOID(mo.getMoID()).isEmpty();

				    if(isNotIPMIManagedServer && (HardwareSensorUtil.getGlobalHardwareProps().getProperty("IS_MONITORED").equals("true") || !NmsUtil.leeEnabled )){
					HardwareSensorUtil hsu = new HardwareSensorUtil();
					hsu.discoverHardwareInfo(mo,tne.getUpdateType());
				    }
				}
			}
		 }catch(Exception x){
			OpManagerLogger.printLog(4,"Expception while setting iconname to the map symbols during type update "+x);
		}
		try{
			// On deletion the object is read from the event's old slot, so the device is removed
			// from the cache using the state it had before removal.
			if(tne.getUpdateType().equals("Deleted")){
				ManagedObject newMO = tne.getOldManagedObject();
				if(newMO instanceof OpManagerObject){
					DeviceCacheHandler.getInstance().removeDevice(newMO);
				}
				// If URlObject goes for deletion, then on deleting, we need to delete the available alarm also.
				if(newMO instanceof UrlObject){
					// The poll alarm is keyed by the object name plus "_Poll", so URL object
					// "site1" clears alert "site1_Poll"; when no such alert is checked out,
					// nothing is deleted.
					String entity = newMO.getName()+"_Poll";
					 Alert al = alertAPI.checkOutIfAvailable( entity);
					  if(al != null){
					  	alertAPI.deleteAlert(al,true);
					  }	
				}
			}
		}catch(Exception e){
			OpManagerLogger.printLog(1,"Expception while deleting alarm to the UrlObject "+e);
		}
		
		try {
			if (tne.getUpdateType().equals("Manage Update")) {
				ManagedObject oldMO = tne.getOldManagedObject();
				ManagedObject newMO = tne.getNewManagedObject();
				// Only objects whose old category is Server or Desktop pass their managed state to
				// URL children, found by parentKey equal to the device name and type URL. For
				// example, unmanaging "web01" unmanages each URL object whose parentKey is
				// "web01"; a failure on one child is logged and the loop goes on.
				if (oldMO.getProperties().containsKey("category")
						&& ((oldMO.getProperties().getProperty("category").equals("Server"))
								|| (oldMO.getProperties().getProperty("category")
										.equals("Desktop")))) {
                    OpManagerLogger.printLog(4,"Old MO Managed = "+oldMO.getManaged());
                    OpManagerLogger.printLog(4,"New MO Managed = "+newMO.getManaged());
					Properties props = new Properties();
					props.setProperty("parentKey", oldMO.getName());
					props.setProperty("type", "URL");
					Vector urlChildren = getTopoAPI()
							.getObjectNamesWithProps(props);
					if (urlChildren != null) {
						for (int i = 0; i < urlChildren.size(); i++) {
							try {
								getTopoAPI().setManaged(
										urlChildren.elementAt(i).toString(),
										newMO.getManaged());
							} catch (Exception e) {
								OpManagerLogger.printLog(1,"Error while updating the URL object "+e);
							}
						}
					}
				}
				// The WLC handler runs for every manage update, whatever the category.
				WLCTopoUtil.getInstance().handleManageUpdate(tne.getNewManagedObject());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Adds router interface map symbols when an object that is a router both before and after the
	 * update goes from non-SNMP to SNMP. It returns early unless isSNMP is among the modified keys
	 * and both objects are OpManagerObjects; a change from SNMP to non-SNMP does nothing.
	 */
	private void doThingsForRouterRefresh(ManagedObject oldObj, ManagedObject newObj, Vector keysModified)
	{
	    if(!( keysModified.contains("isSNMP") && oldObj != null && newObj != null && oldObj instanceof OpManagerObject && newObj instanceof OpManagerObject ))
	    {
		return;
	    }
	    OpManagerObject newOpmObj = (OpManagerObject) newObj;
	    OpManagerObject oldOpmObj = (OpManagerObject) oldObj;
	    
	    if( newOpmObj.getIsRouter() && oldOpmObj.getIsRouter() )
	    {
		if( newOpmObj.getIsSNMP() && !oldOpmObj.getIsSNMP() )
		{
		    Vector mapSymbs = new Vector();
		    try
		    {
			// CategoryChanger fills mapSymbs, and all of the symbols are then added in one
			// addObjects call under the MapSymbol class name.
			handler.addRouterIfSymbols(newOpmObj, getMapAPI(), mapSymbs);
			getMapAPI().addObjects("com.adventnet.nms.mapdb.MapSymbol", mapSymbs);
		    }
		    catch(Exception e)
		    {
			OpManagerLogger.printLog(1, "OpManagerTopoListener >> Adding Router :: "+e);
		    }
		}
	    }
	    
	}

	/**
	 * Fetches the API again when the field is null, so later calls still work if the lookup in the
	 * constructor returned nothing.
	 */
	private MapAPI getMapAPI() {
		if (mapAPI == null) {
			mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
		}
		return mapAPI;
	}

	private TopoAPI getTopoAPI() {
		if (topoAPI == null) {
			topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		}
		return topoAPI;
	}
        //Just as a default to add links for each devices
        private void addDefaultCustomLinks(ManagedObject mo) {
            // Reads every CustomLinksID row and writes one CLAssociation row per LINKID paired
            // with the new device's MOID, all in one DataAccess.add. For example, links 3 and 7
            // give rows (3, moID) and (7, moID). With no rows nothing is written, and data-access
            // errors are logged without stopping the add handling.
            SelectQuery customLinksQuery = new SelectQueryImpl(new Table("CustomLinksID"));
            customLinksQuery.addSelectColumn(new Column("CustomLinksID", "*"));
            try {
                DataObject defDO = DataAccess.get(customLinksQuery);
                if (!defDO.isEmpty()) {
                    DataObject toWrite = new WritableDataObject();
                    Long moID = new Long(mo.getMoID());
                    Row toAdd = null;
                    Row fRowInCustomLinks = null;
                    Iterator it = defDO.getRows("CustomLinksID");
                    while (it.hasNext()) {
                        toAdd = new Row("CLAssociation");
                        fRowInCustomLinks = (Row) it.next();
                        toAdd.set("LINKID", fRowInCustomLinks.get("LINKID"));
                        toAdd.set("MOID", moID);
                        toWrite.addRow(toAdd);
                    }
                    DataAccess.add(toWrite);
                }
            } catch (DataAccessException dae) {
                OpManagerLogger.printLog(2,
                        "OpManagerTopoListener >> Exception in addDefaultCustomLinks....." + dae);
            }
        }

}
