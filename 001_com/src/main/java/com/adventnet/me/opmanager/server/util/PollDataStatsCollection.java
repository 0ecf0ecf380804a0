package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Writes to the data-collection log how many polls (PolledData) there are per protocol, active and
 * inactive, after each data collection rate run.
 */
public class PollDataStatsCollection implements Runnable {

	public void run() {
		StringBuilder sb = new StringBuilder("PollDataStatsCollection:: polls per protocol (active/total):");
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT PROTOCOL, SUM(CASE WHEN ACTIVE='true' THEN 1 ELSE 0 END), COUNT(*) FROM PolledData GROUP BY PROTOCOL ORDER BY PROTOCOL");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				sb.append(' ').append(rs.getString(1)).append('=').append(rs.getLong(2)).append('/').append(rs.getLong(3));
			}
			OpManagerLogger.DAIO_ERR.log(sb.toString(), 3);
		} catch (Exception ex) {
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}
	}
}
