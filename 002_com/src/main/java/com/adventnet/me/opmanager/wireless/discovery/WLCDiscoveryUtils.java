/*
 * Lists every stored controller name by reading all rows of the WLCObject table in one query.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WLCDiscoveryUtils {

	/**
	 * Every stored controller (table WLCObject), name to name.
	 */
	public static Map<String, String> getWLCListForAPDiscovery() throws DataAccessException {
		// The linked map keeps the order in which rows are iterated. A name read twice collapses
		// to one entry, and callers use only the keys.
		Map<String, String> wlcList = new LinkedHashMap<>();
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("WLCObject"));
		sqi.addSelectColumn(new Column("WLCObject", "*"));
		DataObject dobj = DataAccess.get(sqi);
		Iterator rows = dobj.getRows("WLCObject");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			String name = (String) row.get("NAME");
			wlcList.put(name, name);
		}
		return wlcList;
	}
}
