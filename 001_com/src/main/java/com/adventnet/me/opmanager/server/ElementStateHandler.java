package com.adventnet.me.opmanager.server;

import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsUtil;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Keeps the state that the maps show for a managed element in step with the element: when the
 * status of an element changes, each map symbol of the element takes the new status.
 */
public class ElementStateHandler {

	private MapAPI mapAPI = null;

	public ElementStateHandler() {
		mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
	}

	public void update(TopoNotificationEvent tne) throws Exception {
		Vector keysModified = tne.getModifiedPropertyKeys();
		ManagedObject mo = tne.getNewManagedObject();
		if (keysModified == null || mo == null || !keysModified.contains("status")) {
			return;
		}
		Properties criteria = new Properties();
		criteria.setProperty("objName", mo.getName());
		for (Enumeration en = mapAPI.getObjects("com.adventnet.nms.mapdb.MapSymbol", criteria).elements(); en.hasMoreElements();) {
			MapSymbol symbol = (MapSymbol) en.nextElement();
			symbol.setStatus(mo.getStatus());
			mapAPI.addSymbol(symbol.getMapName(), symbol.getProperties());
		}
	}
}
