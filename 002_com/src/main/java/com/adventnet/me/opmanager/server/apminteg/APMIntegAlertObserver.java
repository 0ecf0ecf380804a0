package com.adventnet.me.opmanager.server.apminteg;

import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertActionInformer;
import com.adventnet.nms.alertdb.AlertListener;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.XMLNode;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * This class implements the AlertListener for listening to actions performed
 * on alerts in OpManager ie., alert deletion, clearance, update, pick and unpick,
 * and sends the alert details to APM.
 * 
 */
public class APMIntegAlertObserver implements AlertListener {

	/**
	 * Shared by every instance; each constructor call reassigns it through getTopoAPI, which
	 * fetches only while it is still null.
	 */
	private static TopoAPI topoAPI = null;

	private HashMap eventMap = new HashMap();

	public void update(XMLNode node) {
		// Nothing to do here
	}

	/**
	 * The operation codes below are the only ones forwarded; any other operation is dropped in
	 * sendAlertDetailsToAPM.
	 */
	public APMIntegAlertObserver() {

		topoAPI = getTopoAPI();
		// Map the alert operation codes to the event types sent to APM
		eventMap.put(new Integer(38), "ALERT_DELETED");
		eventMap.put(new Integer(37), "ALERT_CLEARED");
		eventMap.put(new Integer(41), "ALERT_UPDATED");
		eventMap.put(new Integer(39), "ALERT_PICKED");
		eventMap.put(new Integer(40), "ALERT_UNPICKED");
	}

	/**
	 * Exceptions are printed and swallowed so that a failure in this listener does not propagate
	 * to the caller.
	 */
	public void listenAlert(AlertActionInformer actionInformer) {
		int oprnType = actionInformer.getOperation();
		Alert alt = actionInformer.getAlert();

		try {
			sendAlertDetailsToAPM(alt, oprnType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendAlertDetailsToAPM(Alert alt, int oprnType)
			throws RemoteException {
		String altObjCategory = null;

		ManagedObject obj = null;
		try {
			if (alt == null) {
				return;
			}
			altObjCategory = alt.getProperties().getProperty("category");

			Integer oprn = new Integer(oprnType);

			// do not process in case of null, empty or Unknown category
			//and return if alert has any action other than deleted, cleared, updated, picked or unpicked
			if (!eventMap.containsKey(oprn) || altObjCategory == null
					|| (altObjCategory != null && "Unknown".equals(altObjCategory) || "".equals(altObjCategory)) ) {
				return;
			}

			Properties alertProps = new Properties();

			//Get the alert event type to be send to APM
			alertProps.setProperty("EVENT_TYPE", (String) eventMap.get(oprn));

			//Get the source - name of the device 
			String sourceName = alt.getSource();
			alertProps.setProperty("name", sourceName);

			//Get the severity value of device
			String severity = alt.getSeverity() + "";
			alertProps.setProperty("severity", severity);

			// The same TopoAPI is unlocked in the finally block; obj stays null if the method
			// returns before this line.
			obj = topoAPI.getByName(sourceName);
			if (obj instanceof UrlObject) 
				return;
		
			// Anything that is neither a UrlObject nor null must be an OpManagerObject, or this
			// cast throws and the alert is only logged.
			OpManagerObject opmObj = (OpManagerObject) obj;

			//Get the category of the device
			String category = opmObj.getCategory();
			if (category.equals("Unknown")) {
				return;
			}
			//Entity value
			String entity = alt.getEntity();
			//Attribute name is obtained from entity value
			String attributeName = getAttrName(entity);

			// For example, an ALARMCODE of "Threshold_CPU" gives "CPU"; a code with no '_' throws
			// and the alert is skipped.
			if (attributeName == null || attributeName.equals("")) {
				// fall back to the part of the alarm code after the first '_'
				String alarmCode = alt.getProperties().getProperty("ALARMCODE");
				String alarmCode1[] = alarmCode.split("_");
				alarmCode = alarmCode1[1];
				attributeName = alarmCode.trim();
			}
			alertProps.setProperty("attrName", attributeName);
			alertProps.setProperty("category", category);

			// for alarms from router or switch interfaces
			String sourceIntf = null;

			if (category.equals("Router") || category.equals("Switch")) {

				// For example, an entity of "eth0_Poll_5" gives the interface "eth0".
				int ind = entity.indexOf("_Poll");
				if (ind != -1) {
					sourceIntf = entity.substring(0, ind);
				}

				// if not polling, the entity ends with the interface id
				else {
					try {
						int lind = entity.lastIndexOf("_");
						if (lind != -1) {
							// Only the text after the last '_' is parsed as the managed object id;
							// a non-numeric suffix leaves sourceIntf null.
							Long id = new Long(Long.parseLong(entity.substring(lind + 1))); 
								
							sourceIntf = MODBUtil.getInstance().getMONameForId(
									id);
						}
					} catch (Exception e) {
						sourceIntf = null;
					}
				}
			}

			if (sourceIntf != null) {
				alertProps.setProperty("sourceIntf", sourceIntf);
			}
			
			alertProps.setProperty("alarmLink", "fault/AlarmActions.do?methodCall=alarmProperties&entity="+entity);


			if (alt.getWho() != null) {
				alertProps.setProperty("assignedTo", alt.getWho());
			}

			alertProps.setProperty("displayName", opmObj.getDisplayName());
			alertProps.setProperty("type", opmObj.getType());
			alertProps.setProperty("availabilityStatus", opmObj.getState() + "");
			alertProps.setProperty("healthStatus", opmObj.getStatus() + "");
			String msg = "Health is clear";
			alertProps.setProperty("message", alt.getMessage());
			alertProps.setProperty("ipAddress", opmObj.getIpAddress());

			alertProps.setProperty("Link", "devices/objectdetails.do?name="
					+ sourceName + "&requestid=SNAPSHOT");

			OpManagerDeviceDetails opmDev = new OpManagerDeviceDetails();
			Document doc = opmDev.generateDeviceXMLOutput(alertProps);
			if (doc != null) {
				opmDev.sendDeviceXMLDoc(doc);
			}
		} catch (Exception e) {
			System.out.println("Exception while sending alert details to APM:"
					+ e);
			e.printStackTrace();
		} finally {
			topoAPI.unlock(obj);
		}
	}

	//Get the attribute name from the entity
	private String getAttrName(String entityStr) {
		// If the first '_' segment is not a number, the whole entity string is returned, not only
		// that segment.
		String attrName = entityStr;

		String[] ent = entityStr.split("_");

		String entity = ent[0];

		try {
			int IntegerEntity = Integer.parseInt(entity);
			attrName = OpManagerServerUtil.getAttrName(IntegerEntity);
		} catch (NumberFormatException e) {
			// not a numeric entity, keep the entity string as the attribute name
		}

		return attrName;
	}

	public TopoAPI getTopoAPI() {
		if (topoAPI == null) {
			topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		}
		return topoAPI;
	}

}
