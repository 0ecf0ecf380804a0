/*
 * Gathers the data for one device's at-a-glance report. The constructor fixes the device name,
 * time window and period, and every query and graph request then uses them. getChart lists a graph
 * for each polled monitor, ordered by display name. getSnapshotGraphs adds the response time and
 * packet loss graphs into a map the caller passes in, which is typically the one getChart
 * returned. getInterfaceData reads each interface's speed and status. Every method logs a database
 * failure and returns what it collected up to that point.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerChartUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * A device's at-a-glance report over a period: the charts of its monitors, its response time and packet loss
 * (the snapshot graphs) and the traffic of its interfaces.
 */
public class AtAGlanceReportImpl {

    /**
     * deviceName is matched against PolledData.AGENT and IpAddress.PARENTNODE. startTime, endTime
     * and period are passed with every graph request.
     */
    private final String deviceName;
    private final long startTime;
    private final long endTime;
    private final String period;

    /**
     * The request, session and out arguments are accepted but not stored or used.
     */
    public AtAGlanceReportImpl(String deviceName, long startTime, long endTime, Object request, Object session, Object out, String period) {
        this.deviceName = deviceName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.period = period;
    }

    /** Each monitor (policy) the device collects, by its display name, to its values over the period (OpManagerChartUtil's graph, drawn). */
    public LinkedHashMap getChart() {
        LinkedHashMap charts = new LinkedHashMap();
        // The left join keeps monitors that have no GRAPHDETAILS row, with the policy name as
        // their label. coalesce turns a null INSTANCE into an empty string, because in SQL a null
        // NOT IN (...) is unknown and would drop the row. Ordering by the label sets the order the
        // LinkedHashMap keeps.
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select distinct pd.POLICYNAME, coalesce(gd.DISPLAYNAME, pd.POLICYNAME) from PolledData pd left join GRAPHDETAILS gd on gd.GRAPHNAME=pd.POLICYNAME where pd.AGENT=? and pd.POLICYNAME is not null and coalesce(pd.INSTANCE,'') not in ('Device','Packet_Loss') order by 2")) {
            ps.setString(1, deviceName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Entries are keyed by display name, so two policies with the same label leave
                    // only the last one.
                    charts.put(rs.getString(2), getGraph(rs.getString(1), null));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "AtAGlanceReportImpl: cannot read the monitors of " + deviceName, e);
        }
        return charts;
    }

    /** Adds the response time and packet loss graphs (the device's polled data of those instances) to the charts. */
    public LinkedHashMap getSnapshotGraphs(LinkedHashMap charts, boolean isWidget) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select POLICYNAME, INSTANCE from PolledData where AGENT=? and INSTANCE in ('Device','Packet_Loss')")) {
            ps.setString(1, deviceName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Packet_Loss rows become "Packet Loss" and Device rows become "Response
                    // Time". If a device has several rows of one instance, the last one read
                    // replaces the others.
                    charts.put("Packet_Loss".equals(rs.getString(2)) ? "Packet Loss" : "Response Time", getGraph(rs.getString(1), rs.getString(2)));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "AtAGlanceReportImpl: cannot read the response time of " + deviceName, e);
        }
        return charts;
    }

    /** The device's interfaces: each interface's display name to its speed (IFSPEED) and status. */
    public Hashtable getInterfaceData() {
        Hashtable interfaces = new Hashtable();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select coalesce(mo.DISPLAYNAME, mo.NAME), si.IFSPEED, si.IFOPERSTATUS from IpAddress ipa join SnmpInterface si on si.NAME=ipa.NAME join ManagedObject mo on mo.NAME=si.NAME where ipa.PARENTNODE=?")) {
            ps.setString(1, deviceName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Properties intf = new Properties();
                    // getLong returns 0 for a SQL null, so an interface without a speed shows "0".
                    intf.setProperty("Speed", String.valueOf(rs.getLong(2)));
                    // Only a status of 1 is "Up". Any other value, including 2 or a null read as
                    // 0, is "Down".
                    intf.setProperty("Status", rs.getInt(3) == 1 ? "Up" : "Down");
                    interfaces.put(rs.getString(1), intf);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "AtAGlanceReportImpl: cannot read the interfaces of " + deviceName, e);
        }
        return interfaces;
    }

    private Object getGraph(String graphName, String instance) {
        Properties prop = new Properties();
        prop.setProperty("graphName", graphName);
        prop.setProperty("startTime", String.valueOf(startTime));
        prop.setProperty("endTime", String.valueOf(endTime));
        // The graph is the entry under graphName in the result of getSingleGraphDetails, requested
        // for this device over the fixed window and period.
        Object graph = OpManagerChartUtil.getInstance().getSingleGraphDetails(deviceName, null, 1, period, instance, prop, null, "AREA").get(graphName);
        // Only a Properties result is drawn. Any other result, including null, is returned
        // unchanged.
        if (graph instanceof Properties) {
            OpManagerChartUtil.getInstance().drawGraph((Properties) graph, prop, null);
        }
        return graph;
    }
}
