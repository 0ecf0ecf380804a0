package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * The entries of the infrastructure view that are no device category: the URL monitors and the IP SLA (WAN RTT,
 * VoIP) monitors, each with the monitor count and the count in each status (status1 .. status5) and the worst
 * status as severity, as the categories have them.
 */
public class InfrastructureView {

	public InfrastructureView() {
	}

	/** The URL monitors' entry. */
	public Properties fetchURLMonitorData(WidgetParams params) {
		return fetchData("URL Monitor", "SELECT mo.STATUS, count(*) FROM UrlObject u JOIN ManagedObject mo ON mo.NAME = u.NAME GROUP BY mo.STATUS", null);
	}

	/** The entry of the IP SLA monitors of that name: "WAN RTT Monitor" or "VoIP Monitor". */
	public Properties fetchIPSLAMonitorData(String monitorName, WidgetParams params) {
		String type = monitorName.toLowerCase().startsWith("voip") ? "voip" : "wan";
		return fetchData(monitorName, "SELECT COALESCE(mo.STATUS, 5), count(*) FROM IpslaProbe p LEFT JOIN ManagedObject mo ON mo.NAME = p.MONITORNAME WHERE p.MONITORTYPE = ? GROUP BY COALESCE(mo.STATUS, 5)", type);
	}

	private Properties fetchData(String name, String query, String value) {
		Properties prop = new Properties();
		prop.setProperty("name", name);
		prop.setProperty("label", NmsUtil.GetString(name));
		long count = 0;
		int severity = 5;
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
			if (value != null) {
				ps.setString(1, value);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					prop.setProperty("status" + rs.getInt(1), String.valueOf(rs.getLong(2)));
					count += rs.getLong(2);
					severity = Math.min(severity, rs.getInt(1));
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(2, "InfrastructureView: cannot count the " + name + "s", e);
		}
		prop.setProperty("count", String.valueOf(count));
		prop.setProperty("severity", String.valueOf(severity));
		return prop;
	}
}
