/*
 * Tracks which polled-data IDs still have a WMI collection in progress, in one static Vector
 * shared by all callers. updatePDList admits new IDs and drops repeats with an audit failure. The
 * removal methods clear IDs, and an ID must be cleared before it can be admitted again.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PolledData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class WMIUtil {

	private static Vector idsVec = new Vector();
	private static WMIUtil wmiUtil = null;
	private DataCollectionAudit audit = null;

	private WMIUtil() {
		audit = DataCollectionAudit.getInstance();
	}

	/** True when the native WMI client library is loaded (WMI queries can run from this server). */
	public boolean isWMIDatadllLoaded() {
		return com.adventnet.me.opmanager.wmi.WMIDataClass.isDllLoaded();
	}

	public static synchronized WMIUtil getInstance() {
		if (wmiUtil == null) {
			wmiUtil = new WMIUtil();
		}
		return wmiUtil;
	}

	/**
	 * Changes polledList in place, removing entries whose ID is already pending. For example, with
	 * ID 7 pending and a list holding 7 and 9, 7 is removed and logged, and the result is [9].
	 */
	public ArrayList updatePDList(Vector polledList) {
		ArrayList toReturn = new ArrayList();
		Iterator itr = polledList.iterator();
		while (itr.hasNext()) {
			PolledData pd = (PolledData) itr.next();
			Long id = new Long(pd.getId());
			if (idsVec.contains(id)) {
				audit.logFailure(pd, "Data Collection is still pending.");
				itr.remove();
			}
			else {
				idsVec.add(id);
				toReturn.add(id);
			}
		}
		return toReturn;
	}
	
	public void removePDList(Vector<PolledData> polledList) {
		if(polledList != null && !polledList.isEmpty()) {
			ArrayList<Long> toRemovePDs = new ArrayList<Long>();
			Iterator itr = (Iterator) polledList.iterator();
			while(itr.hasNext()) {
				try {
					PolledData pd = (PolledData) itr.next();
					Long id = new Long(pd.getId());
					toRemovePDs.add(id);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			// removeAll compares with Long.equals, so IDs boxed separately still match the stored
			// ones.
			idsVec.removeAll(toRemovePDs);
			OpManagerLogger.printLog(4, "Cleared outstanding Polleddata entries of these PD's : "+toRemovePDs);
		}
	}

	public void removePDList(ArrayList idList) {
		idsVec.removeAll(idList);
	}

	/**
	 * Removal compares by equals against the stored Long IDs, so the argument must be an ID value.
	 */
	public void removePD(Object pd) {
		idsVec.remove(pd);
	}
}
