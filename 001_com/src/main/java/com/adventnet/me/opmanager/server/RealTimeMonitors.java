package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

/**
 * The real-time graphs of the dashboards: while a real-time widget is shown, its device is polled
 * by SNMP every poll interval (seconds) and the values of the last time window (minutes) are kept.
 * A monitor widget polls the monitor's OID; a traffic widget polls the interface's in and out octet
 * counters and keeps the rate in bits per second (or the utilisation in % for a BWUtilization widget).
 * The request attributes that the widget set (WidgetUtil.setRealTimeAttributes, the traffic widget's
 * request attributes) name what is polled; the widget is the "wID" attribute or the widgetID parameter.
 */
public class RealTimeMonitors {

	private static final String IF_IN_OCTETS = ".1.3.6.1.2.1.2.2.1.10.";
	private static final String IF_OUT_OCTETS = ".1.3.6.1.2.1.2.2.1.16.";

	private static RealTimeMonitors monitors = null;
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
	private final Map<String, Poll> polls = new ConcurrentHashMap<String, Poll>();

	private RealTimeMonitors() {
	}

	public static synchronized RealTimeMonitors getInstance() {
		if (monitors == null) {
			monitors = new RealTimeMonitors();
		}
		return monitors;
	}

	private class Poll implements Runnable {
		final String deviceName;
		final String[] oids;
		final String[] seriesNames;
		final int interval;
		final int maxPoints;
		final boolean isTraffic;
		final double[] speeds;
		final boolean isUtilization;
		final Map<String, LinkedList<Object[]>> series = new HashMap<String, LinkedList<Object[]>>();
		long[] lastCounters;
		long lastTime;
		ScheduledFuture<?> future;

		Poll(String deviceName, String[] oids, String[] seriesNames, int interval, int timeWindowMinutes, boolean isTraffic, double[] speeds, boolean isUtilization) {
			this.deviceName = deviceName;
			this.oids = oids;
			this.seriesNames = seriesNames;
			this.interval = Math.max(1, interval);
			this.maxPoints = Math.max(1, timeWindowMinutes * 60 / this.interval);
			this.isTraffic = isTraffic;
			this.speeds = speeds;
			this.isUtilization = isUtilization;
			for (String name : seriesNames) {
				series.put(name, new LinkedList<Object[]>());
			}
		}

		public void run() {
			try {
				SnmpTarget target = getTarget(deviceName);
				long now = System.currentTimeMillis();
				long[] values = new long[oids.length];
				for (int i = 0; i < oids.length; i++) {
					SnmpVar var = target.snmpGet(new SnmpOID(oids[i]));
					if (var == null) {
						OpManagerLogger.printLog(3, "RealTimeMonitors: no answer from " + deviceName + " for " + oids[i] + ": " + target.getErrorString());
						return;
					}
					values[i] = Long.parseLong(var.toString().trim());
				}
				synchronized (this) {
					if (!isTraffic) {
						add(seriesNames[0], now, values[0]);
					} else {
						if (lastCounters != null && now > lastTime) {
							for (int i = 0; i < values.length; i++) {
								double bps = Math.max(0, values[i] - lastCounters[i]) * 8 * 1000.0 / (now - lastTime);
								add(seriesNames[i], now, isUtilization && speeds[i] > 0 ? bps * 100 / speeds[i] : bps);
							}
						}
						lastCounters = values;
						lastTime = now;
					}
				}
			} catch (Exception e) {
				OpManagerLogger.printErr(3, "RealTimeMonitors: poll of " + deviceName + " failed", e);
			}
		}

		private void add(String name, long time, Number value) {
			LinkedList<Object[]> points = series.get(name);
			points.add(new Object[] {time, value});
			while (points.size() > maxPoints) {
				points.removeFirst();
			}
		}

		synchronized HashMap getData() {
			HashMap data = new HashMap();
			for (Map.Entry<String, LinkedList<Object[]>> entry : series.entrySet()) {
				data.put(entry.getKey(), new ArrayList<Object[]>(entry.getValue()));
			}
			return data;
		}
	}

	private SnmpTarget getTarget(String deviceName) {
		SnmpTarget target = new SnmpTarget();
		target.setTargetHost(deviceName);
		TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		ManagedObject mo = topoAPI == null ? null : topoAPI.getByName(deviceName);
		if (mo instanceof TopoObject) {
			TopoObject node = (TopoObject) mo;
			if (node.getIpAddress() != null) {
				target.setTargetHost(node.getIpAddress());
			}
			if (node.getSnmpport() > 0) {
				target.setTargetPort(node.getSnmpport());
			}
			if (node.getCommunity() != null) {
				target.setCommunity(node.getCommunity());
			}
			target.setSnmpVersion("v2".equalsIgnoreCase(node.getVersion()) ? 1 : 0);
		}
		return target;
	}

	private String getWidgetID(HttpServletRequest request) {
		Object wID = request.getAttribute("wID");
		return wID != null ? wID.toString() : request.getParameter("widgetID");
	}

	private static int toInt(Object value, int defaultValue) {
		try {
			return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static double toDouble(Object value) {
		try {
			return value == null ? 0 : Double.parseDouble(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void start(String widgetID, Poll poll) {
		if (widgetID == null || polls.containsKey(widgetID)) {
			return;
		}
		polls.put(widgetID, poll);
		poll.future = scheduler.scheduleWithFixedDelay(poll, 0, poll.interval, TimeUnit.SECONDS);
	}

	/**
	 * Starts polling the monitor of the widget (deviceName, oid, pollInterval, timeWindow, policyName
	 * attributes) unless it is polled already.
	 */
	public void startWidgetMonitorPoll(HttpServletRequest request) {
		String deviceName = (String) request.getAttribute("deviceName");
		String oid = (String) request.getAttribute("oid");
		if (deviceName == null || oid == null) {
			return;
		}
		String name = request.getAttribute("policyName") != null ? request.getAttribute("policyName").toString() : oid;
		start(getWidgetID(request), new Poll(deviceName, new String[] {oid}, new String[] {name},
				toInt(request.getAttribute("pollInterval"), 5), toInt(request.getAttribute("timeWindow"), 5), false, null, false));
	}

	/**
	 * Starts polling the interface of the widget (deviceName, ifIndex, ifInSpeed, ifOutSpeed,
	 * pollInterval, timeWindow attributes) unless it is polled already.
	 */
	public void startWidgetTrafficPoll(HttpServletRequest request) {
		String deviceName = (String) request.getAttribute("deviceName");
		Object ifIndex = request.getAttribute("ifIndex");
		if (deviceName == null || ifIndex == null) {
			return;
		}
		double[] speeds = {toDouble(request.getAttribute("ifInSpeed")), toDouble(request.getAttribute("ifOutSpeed"))};
		start(getWidgetID(request), new Poll(deviceName, new String[] {IF_IN_OCTETS + ifIndex, IF_OUT_OCTETS + ifIndex}, new String[] {"In", "Out"},
				toInt(request.getAttribute("pollInterval"), 5), toInt(request.getAttribute("timeWindow"), 5), true, speeds,
				"BWUtilization".equals(request.getAttribute("widgetType"))));
	}

	/**
	 * The values collected for the widget: series name ("In"/"Out" for traffic, else the monitor's
	 * name) to its [time, value] points; empty when the widget is not polled.
	 */
	public HashMap getRealTimeCollectedData(String widgetID, boolean isTraffic) {
		Poll poll = widgetID == null ? null : polls.get(widgetID);
		return poll == null || poll.isTraffic != isTraffic ? new HashMap() : poll.getData();
	}

	public void stopPolling(String widgetID, HttpServletRequest request) {
		Poll poll = widgetID == null ? null : polls.remove(widgetID);
		if (poll != null && poll.future != null) {
			poll.future.cancel(false);
		}
	}
}
