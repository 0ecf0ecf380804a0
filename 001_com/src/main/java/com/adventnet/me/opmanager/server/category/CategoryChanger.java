package com.adventnet.me.opmanager.server.category;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Keeps the map symbols of a device in step with its category, and gives the interface symbols of
 * a router.
 */
public class CategoryChanger {

	private static CategoryChanger changer = null;

	private CategoryChanger() {
	}

	public static synchronized CategoryChanger getInstance() {
		if (changer == null) {
			changer = new CategoryChanger();
		}
		return changer;
	}

	/**
	 * A device whose category changed: each of its map symbols takes the new category as its type.
	 */
	public void categoryChecker(ManagedObject oldObj, ManagedObject newObj) {
		String category = newObj.getProperties().getProperty("category");
		if (category == null || category.equals(oldObj.getProperties().getProperty("category"))) {
			return;
		}
		try {
			MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
			for (Enumeration en = symbolsOf(mapAPI, newObj.getName()).elements(); en.hasMoreElements();) {
				MapSymbol symbol = (MapSymbol) en.nextElement();
				Properties p = symbol.getProperties();
				p.setProperty("type", category);
				mapAPI.addSymbol(symbol.getMapName(), p);
			}
			OpManagerLogger.printLog(4, "CategoryChanger: " + newObj.getName() + " moved to the category " + category);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "CategoryChanger: cannot change the map symbols of " + newObj.getName(), e);
		}
	}

	/**
	 * Adds to mapSymbs one symbol for each interface of the router, on each map that shows the
	 * router, under the router's symbol.
	 */
	public void addRouterIfSymbols(OpManagerObject router, MapAPI mapAPI, Vector mapSymbs) throws Exception {
		Vector interfaces = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getInterfacesOfNode(router.getName());
		for (Enumeration en = symbolsOf(mapAPI, router.getName()).elements(); en.hasMoreElements();) {
			MapSymbol routerSymbol = (MapSymbol) en.nextElement();
			for (int i = 0; i < interfaces.size(); i++) {
				MapSymbol symbol = new MapSymbol(interfaces.elementAt(i).toString());
				symbol.setObjName(interfaces.elementAt(i).toString());
				symbol.setLabel(interfaces.elementAt(i).toString());
				symbol.setMapName(routerSymbol.getMapName());
				symbol.setParameter("parentNode", routerSymbol.getName());
				mapSymbs.add(symbol);
			}
		}
	}

	private Vector symbolsOf(MapAPI mapAPI, String objName) throws Exception {
		Properties criteria = new Properties();
		criteria.setProperty("objName", objName);
		return mapAPI.getObjects("com.adventnet.nms.mapdb.MapSymbol", criteria);
	}
}
