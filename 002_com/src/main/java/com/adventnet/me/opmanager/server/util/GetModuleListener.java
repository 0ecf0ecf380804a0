/*
 * Routes data between this server and remote servers through a lazily built singleton. At
 * construction it registers a listener for notification IDs, chosen by server role. It applies
 * incoming payloads to the local database or imports them as device templates, and it forwards
 * outgoing data through the shared listener. The server role picks both the listener stored in the
 * static adminList and the communication API it registers with. Roles other than 1 and 2 leave
 * adminList unassigned, so the DataObject sendData overloads then do nothing. shutDown clears both
 * statics, so the next getInstance builds a fresh instance and registers again.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.ModuleRegistrationID;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.lang.reflect.Field;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetModuleListener implements ModuleListener
{
    private static GetModuleListener list = null;
    private static AbstractAdminModuleListener adminList = null;

	/**
	 * The constructor is public, so direct construction also runs initialize and replaces the
	 * shared adminList.
	 */
	public GetModuleListener()
	{
	    initialize();
	}
    public static synchronized GetModuleListener getInstance()
    {
		if (list == null) {
		    list = new GetModuleListener();
		}
		return list;
    }

    private void initialize() {
    	Field[] fields = null;
		switch(NmsUtil.getServerRole()) {
			case 1: {
				adminList = new NocModuleListener();
				fields = ModuleRegistrationID.class.getDeclaredFields();
				for(Field field : fields){
					try{
					    // Each declared field is read as a static int, and the argument is ignored
					    // for static fields. A field that is not an int throws, and the error is
					    // printed and that field skipped.
					    int id = field.getInt(ModuleRegistrationID.class);
					    // On role 1, every ID above 300 is registered to the one
					    // NocModuleListener.
					    if(id > 300){
							SPPNOCHandler.getInstance().registerForNotification(id,adminList);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				 break;
			}
			case 2: {
				adminList = new RegionalModuleListener();
				fields = ModuleRegistrationID.class.getDeclaredFields();
				for(Field field : fields){
				    try{
						int id = field.getInt(ModuleRegistrationID.class);
						// Role 2 registers the regional listener for IDs 201 to 499. In the MSP
						// edition, each ID above 500 gets its own new MSPModuleListener, and ID
						// 500 itself gets neither.
						if(id > 200 && id < 500){
						    NOCServerCommAPI.getInstance().registerForNotification(id,adminList);
						}
						if(NmsUtil.isMSPEdition && id > 500){
							NOCServerCommAPI.getInstance().registerForNotification(id,new MSPModuleListener());
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				 break;
			}
		}
    }

	@Override
	public void setRequest(DataObject dataObject) {
		try{
			// data type 0 carries an object payload, anything else an XML element
			if(dataObject.getDataType() == 0){
				Object incomingDO = dataObject.getObjectData();
				Properties p = dataObject.getUserProperties();
				String operation = p.getProperty("Operation");
				if(incomingDO instanceof com.adventnet.persistence.DataObject) {
					// graph info notification
					if(dataObject.getNotificationType() == 320){
						// For notification type 320, the payload becomes null when the graph
						// already exists, so the add or update below is skipped.
						incomingDO = performGraphOperation(operation, dataObject);
					}
					if(incomingDO != null){
						try
						{
							com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)incomingDO;
							// Any operation other than add, compared ignoring case, is applied as
							// an update. A null operation throws, and the inner catch prints it.
							if(operation.equalsIgnoreCase("add")) {
								DataAccess.add(dObj);
							} else {
								DataAccess.update(dObj);
							}
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			else if(incomingDO instanceof Criteria) {
				try
				{
					Criteria dObj = (Criteria)dataObject.getObjectData();
					// A Criteria payload deletes the rows it matches, and no operation property is
					// read.
					DataAccess.delete(dObj);
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}else{
			// The element is passed as the root of a device template to import.
			Element root = dataObject.getElementData();
			DevicePackageHandler.getInstance().importDeviceTemplate(root); 
		}
	}catch (Exception ex) {
		ex.printStackTrace();
	}
	}

	@Override
	public int getModuleID() {
		return 0;
	}

	@Override
	public void shutDown() {
		adminList = null;
		list = null;
	}
	
	public void sendData(String operation, DataObject dataObj, int moduleID, String probe) {
		if(adminList != null) {
			setOperationType(operation, dataObj);
			// default priority
			adminList.sendData(operation, dataObj, moduleID, probe, 3);
		}
	}
	
	public void sendData(String operation, DataObject dataObj, int moduleID, String probe, int priority) {
		if(adminList != null) {
			setOperationType(operation, dataObj);
			adminList.sendData(operation, dataObj, moduleID, probe, priority);
		}
	}
	
	public void sendData(String operation, Object dataObj, int moduleID, String probe) {
		try {
			DataObject sendDo = DataObjectUtil.getDataObject(dataObj);
			// This goes through the static singleton rather than this. If shutDown has cleared it,
			// the NullPointerException is printed.
			list.sendData(operation, sendDo, moduleID, probe, 3);   
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void sendData(String operation, Object dataObj, int moduleID, String probe, int priority) {
		try {
			DataObject sendDo = DataObjectUtil.getDataObject(dataObj);
			list.sendData(operation, sendDo, moduleID, probe, priority);   
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void sendData(String operation, String tableName, String aliasName, String dataType, Integer fieldLength, int moduleID, String probeVec, String level) {
		if(adminList != null) {
			Document doc = XmlParseUtil.createNewDocument();
			Element root = doc.createElement("AlterTable");
			doc.appendChild(root);
			Element request = doc.createElement("Element");
			request.setAttribute("aliasName", aliasName);
			// String.valueOf turns a null fieldLength into the text null, so the attribute reads
			// fieldLength="null".
			request.setAttribute("fieldLength", String.valueOf(fieldLength));
			request.setAttribute("dataType", dataType);
			request.setAttribute("tableName", tableName);
			request.setAttribute("Level", level);
			root.appendChild(request);
			DataObject sendDo = DataObjectUtil.getDataObject(root);
			try {
				// This is sent through the four-argument overload, so setOperationType marks it
				// and priority 3 is used.
				list.sendData(operation, sendDo, moduleID, probeVec);		
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Looks up GRAPHNAME in the GRAPHDETAILS row and returns the payload only when GraphInfoDBUtil
	 * reports the graph does not exist yet; otherwise it returns null. Any failure, including a
	 * payload without that row, returns the payload, so it is still written.
	 */
	public static com.adventnet.persistence.DataObject performGraphOperation(String operation, DataObject dataObj)
	{
		com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)dataObj.getObjectData();
		try
		{
			Row graphRow = dObj.getRow("GRAPHDETAILS");
			String graphName = (String)graphRow.get("GRAPHNAME");
			boolean flag = GraphInfoDBUtil.getInstance().doesGraphExist(graphName);
			if (!flag) 
			{
				return dObj;
			}
			else
			{
				return null;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return dObj;
		}
	}
	/**
	 * Matching ignores case, so "ADD" gives 0 and "UpdateQuery" gives 2. A null operation throws
	 * NullPointerException, which the DataObject sendData overloads do not catch.
	 */
	public void setOperationType(String operation, DataObject dObj)
	{
		// 0 = add, 1 = update, 2 = update query, 4 = other
		if(operation.equalsIgnoreCase("add")) {
			dObj.setOperationType(0);
		} else if(operation.equalsIgnoreCase("update")) {
			dObj.setOperationType(1);
		}else if(operation.equalsIgnoreCase("updateQuery")) {
			dObj.setOperationType(2);
		}else {
			dObj.setOperationType(4);
		}
	}
}
