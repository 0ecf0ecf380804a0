package com.adventnet.me.opmanager.wireless.poll;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;

/**
 * Keeps the last polled SSID statistics of the access points (table WLCSSIDLastPolledData, one row
 * per polled data, AP and SSID instance).
 */
public class WLCStatsDataSaver {

	/**
	 * Drops the stored statistics of the polled data pdID, e.g. once the AP it polled is removed or
	 * turned into a device of its own.
	 */
	public static void deleteData(long pdID) {
		try {
			DataAccess.delete("WLCSSIDLastPolledData", new Criteria(new Column("WLCSSIDLastPolledData", "POLLID"), Long.valueOf(pdID), QueryConstants.EQUAL));
		} catch (Exception e) {
			OpManagerLogger.WIRELESS_ERR.fail("WLCStatsDataSaver.deleteData : Exception while deleting stats of " + pdID, e);
		}
	}
}
