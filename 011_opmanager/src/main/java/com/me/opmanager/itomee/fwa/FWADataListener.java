/*
 * Receives firewall analyzer updates for module 4100 from SPPNOCHandler and writes them to the
 * local database. A single instance registers itself when it is first created. setRequest reads an
 * operation code from the request map and passes the map to one of four handlers. These add or
 * update resources, delete resources, add or update interfaces, or map existing resources to the
 * sending region.
 */
package com.me.opmanager.itomee.fwa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.fa.server.api.handler.FWAAudit;
import com.adventnet.fa.server.api.util.FWAInventoryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;

import java.util.HashMap;
import java.util.Iterator;

public class FWADataListener implements ModuleListener
{

	 /**
	  * Keys looked up in the map carried by each incoming DataObject.
	  */
	 public static final String OPERATION_TYPE_STRING = "OperationType";
	 public static final String DATA_OBJECT_STRING = "DataObject";
	 public static final String MAP_OBJECT_STRING = "MapObject";
	 public static final String LIST_OBJECT_STRING = "ListObject";
	 public static final String ACTION_STRING = "ActionType";
	 /**
	  * Values of the OperationType entry that choose the handler in setRequest.
	  */
	 public static final int ADD_UPDATE_DEVICE = 1;
	 public static final int DEL_DEVICE = 2;
	 public static final int ADD_UPDATE_INTF = 3;
	 public static final int SYNC_OLD_RES = 4;
	 private static FWADataListener instance = null;
	 /**
	  * Registration happens in the constructor, so it runs once per instance. If it fails, the
	  * error is printed and the instance is still returned.
	  */
	 private FWADataListener(){
		 registerForResponse();
	}

	 /**
	  * Synchronized so that concurrent first calls create and register only one instance.
	  */
	 public static synchronized FWADataListener getInstance() {
		if(instance == null) {
		  instance = new FWADataListener();
	    }
		return instance;
	}
	 private void registerForResponse() {
		try {
			SPPNOCHandler.getInstance().registerForNotification(4100, this);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
    @Override
    public void setRequest(DataObject dataObject)
    {
    	HashMap dataMap = (HashMap)dataObject.getObjectData();
    	String regionId = dataObject.getRegionID();
    	// The region ID is stored in the same request map so the handlers can read it as
    	// "regionId". When it is null, mapping rows get a null PROBENAME.
    	if(regionId != null){
    		dataMap.put("regionId", regionId);
    	}
    	// A missing OperationType fails here with a NullPointerException on unboxing. A code
    	// outside 1 to 4 is ignored.
    	int operationType =  ((Integer)dataMap.get(OPERATION_TYPE_STRING)).intValue();
        switch(operationType){
              case ADD_UPDATE_DEVICE :
            	  addorUpdateResources(dataMap);
            	  break;
              case DEL_DEVICE :
            	  deleteResources(dataMap);
            	  break;
              case ADD_UPDATE_INTF :
            	  addorUpdateInterfaces(dataMap);
            	  break;
              case SYNC_OLD_RES :
            	  syncExistingRes(dataMap);
            	  break;
                      
           }
     }

    @Override
    public int getModuleID()
    {
    	return 4100;
    }

    @Override
    public void shutDown()
    {
    	SPPNOCHandler.getInstance().deRegister(4100);
    	// Clearing the instance lets the next getInstance create a new one, which registers for
    	// 4100 again.
    	instance = null;
    }
    private void addorUpdateResources(HashMap dataMap) {
    	try {
        	Object resDO = dataMap.get(DATA_OBJECT_STRING);
        	String action = (String)dataMap.get(ACTION_STRING);
        	// Action strings are matched exactly. Any other value, or none, does nothing.
        	if("Add".equals(action)){
        		com.adventnet.persistence.DataObject obj = (com.adventnet.persistence.DataObject) resDO;
        		if(obj != null && !obj.isEmpty()){
        			Long resId = (Long)obj.getFirstValue("Resources", "RESOURCEID");
        			String resname = (String)obj.getFirstValue("Resources", "RESOURCENAME");
        			// The mapping row is added to the same DataObject, so the resource and its
        			// region mapping are written in one DataAccess.add call before the audit
        			// entry.
        			Row maprow = new Row("FWADeviceToProbeMapping");
        			maprow.set("RESOURCEID", resId);
        			maprow.set("PROBENAME", (String)dataMap.get("regionId"));
        			obj.addRow(maprow);
        			DataAccess.add(obj);
        			FWAAudit.getInstance().putAudit("webclient.audit.fwa.addDevice", resname, "webclient.audit.fwa.opmeeAdd", 1, new Object[]{resname, });
        		}
        		
        	}
        	else if("Update".equals(action)){
        		UpdateQuery updateDO = (UpdateQuery) resDO;
        		// Update queries are applied only when they target Resources; all others are
        		// skipped.
        		if("Resources".equals(updateDO.getTableName())) {
        			DataAccess.update(updateDO);
        		}
        	}
      }catch(Exception e){
      	e.printStackTrace();
      }
    }
    private void deleteResources(HashMap dataMap) {
    	try {
    		String resList = (String) dataMap.get(LIST_OBJECT_STRING);
    		if(resList != null){
    			// The list is a comma-separated string of resource IDs, so "101,102" deletes two
    			// resources. An ID that fails to parse, such as " 102" with a space, ends the loop
    			// and leaves the later IDs undeleted.
    			String [] ids = resList.split(",");
    			for(int i=0; i<ids.length; i++){
    				Long rid = new Long(ids[i]);
    				SelectQuery resQuery = new SelectQueryImpl(new Table("Resources"));
    				resQuery.addSelectColumn(new Column("Resources", "*"));
    				resQuery.setCriteria(new Criteria(new Column("Resources", "RESOURCEID"), rid, 0));
    				// Each resource is read first to get its name for the delete call and the
    				// audit entry.
    				com.adventnet.persistence.DataObject resObj = DataAccess.get(resQuery);
    				String resname = (String)resObj.getFirstValue("Resources", "RESOURCENAME");
    				FWAInventoryUtil.getInstance().deleteResourceFromDB(rid.toString(), resname, null);
    				FWAAudit.getInstance().putAudit("webclient.audit.fwa.deleteDevice", resname, "webclient.audit.fwa.deleted", 1, new Object[]{resname, });
    			}
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    }
    }
    private void addorUpdateInterfaces(HashMap dataMap) {
    	try {
        	Object intfDO = dataMap.get(DATA_OBJECT_STRING);
        	String action = (String)dataMap.get(ACTION_STRING);
        	if("Add".equals(action)){
        		com.adventnet.persistence.DataObject obj = (com.adventnet.persistence.DataObject) intfDO;
        		if(obj != null && !obj.isEmpty()){
        			DataAccess.add(obj);
        		}
        		
        	}
        	else if("Update".equals(action)){
        		UpdateQuery updateDO = (UpdateQuery) intfDO;
        		// Follows the resource rule but runs only queries on InterfaceInfo. Interface adds
        		// write no mapping row and no audit entry.
        		if("InterfaceInfo".equals(updateDO.getTableName())) {
        			DataAccess.update(updateDO);
        		}
        	}
      }catch(Exception e){
      	e.printStackTrace();
      }
    }
    private void syncExistingRes(HashMap dataMap) {
    	try {
        		com.adventnet.persistence.DataObject obj = (com.adventnet.persistence.DataObject) dataMap.get(DATA_OBJECT_STRING);
        		if(obj != null && !obj.isEmpty()){
        			// Every Resources row in the received object gets a mapping row for the
        			// sending region. All rows are saved with one DataAccess.add after the loop.
        			Iterator itr = obj.getRows("Resources");
        			while(itr.hasNext()) {
        				Row r = (Row) itr.next();
        				Long resId = (Long)r.get("RESOURCEID");
        				Row maprow = new Row("FWADeviceToProbeMapping");
            			maprow.set("RESOURCEID", resId);
            			maprow.set("PROBENAME", (String)dataMap.get("regionId"));
            			obj.addRow(maprow);
        			}
        			DataAccess.add(obj);
        		}
      }catch(Exception e){
      	e.printStackTrace();
      }
    }
}
