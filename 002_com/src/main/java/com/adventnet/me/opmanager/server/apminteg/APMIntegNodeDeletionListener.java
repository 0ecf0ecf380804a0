/*
 * Sends APM a DEVICE_DELETED notice, built by OpManagerDeviceDetails from an event type and device
 * name, for devices removed in OpManager. The private constructor registers the single instance
 * with OpManagerBulkDeletionHandler, so notices flow only after getInstance has been called once.
 * Single deletions skip devices of category Unknown, while the comma-separated bulk form sends a
 * notice for every name.
 */
package com.adventnet.me.opmanager.server.apminteg;

import com.adventnet.me.opmanager.server.util.OpManagerBulkDeletionHandler;
import com.adventnet.me.opmanager.server.util.OpManagerBulkDeletionListener;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

import org.w3c.dom.Document;

/**
 * This class implements the OpManagerBulkDeletionListener. It observes device
 * deletion events and sends intimation to APM.
 * 
 */
public class APMIntegNodeDeletionListener implements OpManagerBulkDeletionListener {

	private static APMIntegNodeDeletionListener handle = null;
	
	private APMIntegNodeDeletionListener() {
		OpManagerBulkDeletionHandler.getInstance().registerForNotification(this);
	}
	
	public static APMIntegNodeDeletionListener getInstance() {
		if(handle == null) {
			handle = new APMIntegNodeDeletionListener();
		}
		return handle;
	}
	
	@Override
	public boolean deleteNode(String nodeName) {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        
        try{        	
        	ManagedObject mo = topoAPI.getByName(nodeName);
			// A device of category Unknown gets no notice and false is returned; if the lookup
			// throws, the error is printed and the notice is still sent.
			if(mo !=null && ((OpManagerObject)mo).getCategory().equals("Unknown")){
				return false;
			}
        } catch(Exception e){
        	e.printStackTrace();        	
        } 
        
		Properties deviceProps = new Properties();
		deviceProps.setProperty("EVENT_TYPE","DEVICE_DELETED");
		deviceProps.setProperty("name", nodeName);
		
		OpManagerDeviceDetails opmDev = new OpManagerDeviceDetails();
		Document doc = opmDev.generateDeviceXMLOutput(deviceProps);
		if(doc != null) {
			opmDev.sendDeviceXMLDoc(doc);
		}
		return true;
	}
	
	@Override
	public boolean deleteNodes(String nodeList) {
		
		OpManagerDeviceDetails opmDev = new OpManagerDeviceDetails();
		// Names arrive comma-separated and may be quoted: "'r1','r2'" splits into 'r1' and 'r2',
		// and taking the text between the first and last quote gives r1 and r2. No category check
		// is made here.
		String[] nodeArr = nodeList.split(",");
		for(int i = 0 ; i < nodeArr.length ; i++) {

			Properties deviceProps = new Properties();
			deviceProps.setProperty("EVENT_TYPE","DEVICE_DELETED");
			String deviceName = nodeArr[i];
			// strip the surrounding quotes from the device name
			deviceName = (deviceName.indexOf("'") != -1 ? deviceName.substring(deviceName.indexOf("'") + 1, deviceName.lastIndexOf("'")) : deviceName );
			deviceProps.setProperty("name", deviceName);
			Document doc = opmDev.generateDeviceXMLOutput(deviceProps);
			opmDev.sendDeviceXMLDoc(doc);
		}
		
		return true;
	}

	@Override
	public boolean deleteNodes(String[] nodes) {
		// The array form only returns true and sends nothing to APM.
		return true;
	}
	

}
