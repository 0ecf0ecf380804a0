package com.adventnet.me.opmanager.wmi;

import java.util.Iterator;
import java.util.List;

/**
 * Builds the column part of a WMI query.
 */
public class WMIDataFetcher {

	/**
	 * The columns joined with ",", e.g. [Name, PercentProcessorTime] gives "Name,PercentProcessorTime";
	 * no columns gives "*".
	 */
	public String getColumnsAsCommaSeparated(List columns) {
		if (columns == null || columns.isEmpty()) {
			return "*";
		}
		StringBuilder cols = new StringBuilder();
		String sep = "";
		for (Iterator it = columns.iterator(); it.hasNext();) {
			cols.append(sep).append(it.next());
			sep = ",";
		}
		return cols.toString();
	}
}
