package com.adventnet.me.opmanager.ipsla;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Helpers of the IP SLA and VM reports: number parsing and the time windows of the reports.
 */
public class IPSLAUtil {

    private static IPSLAUtil ipslaUtil = null;

    private IPSLAUtil() {
    }

    public static synchronized IPSLAUtil getInstance() {
        if (ipslaUtil == null) {
            ipslaUtil = new IPSLAUtil();
        }
        return ipslaUtil;
    }

    /** The scheduler the IP SLA trap actions run on, started on first use. */
    public synchronized Scheduler getScheduler() {
        Scheduler scheduler = Scheduler.getScheduler("IPSLA");
        if (scheduler == null) {
            scheduler = Scheduler.createScheduler("IPSLA", 1);
            scheduler.start();
        }
        return scheduler;
    }

    /**
     * The number the text holds, or -1 when it is missing or not a number.
     */
    public static int getInt(String value) {
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * The window from startMillis to endMillis, captioned "HH:mm a to HH:mm a".
     */
    public static TimeObject getTimeObject(long startMillis, long endMillis) {
        TimeObject timeObject = new TimeObject();
        timeObject.startTime = new Timestamp(startMillis);
        timeObject.endTime = new Timestamp(endMillis);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm a");
        timeObject.subTitle = df.format(timeObject.startTime) + " " + NmsUtil.GetString("to") + " " + df.format(timeObject.endTime);
        timeObject.xAxisLabel = NmsUtil.GetString("Time");
        return timeObject;
    }

    /**
     * The last hour, up to now.
     */
    public static TimeObject getLastOneHour() {
        long now = System.currentTimeMillis();
        return getTimeObject(now - 60 * 60 * 1000L, now);
    }

    /**
     * The business view (map) of an IP SLA monitor sent by the central server: the source device and
     * each target as symbols, each target linked to the source.
     */
    public boolean createBusinessView(String mapName, String sourceDevice, java.util.List targetDevices, String type, String customerID) {
        com.adventnet.nms.mapdb.MapAPI mapAPI = (com.adventnet.nms.mapdb.MapAPI) NmsUtil.getAPI("MapAPI");
        if (mapAPI.doesTheMapExist(mapName)) {
            return false;
        }
        java.util.Properties mapProps = new java.util.Properties();
        mapProps.setProperty("type", type == null ? "IPSLA" : type);
        if (customerID != null) {
            mapProps.setProperty("customerID", customerID);
        }
        mapAPI.addMap(mapName, mapProps);
        java.util.Properties source = new java.util.Properties();
        source.setProperty("name", sourceDevice);
        source.setProperty("objName", sourceDevice);
        mapAPI.addSymbol(mapName, source);
        for (Object target : targetDevices) {
            java.util.Properties symbol = new java.util.Properties();
            symbol.setProperty("name", String.valueOf(target));
            symbol.setProperty("objName", String.valueOf(target));
            mapAPI.addSymbol(mapName, symbol);
            java.util.Properties link = new java.util.Properties();
            link.setProperty("name", sourceDevice + "_" + target);
            link.setProperty("source", sourceDevice);
            link.setProperty("dest", String.valueOf(target));
            mapAPI.addLink(mapName, link);
        }
        return true;
    }

    /**
     * The IP SLA monitors of the type the request names (attribute monitorType: "wan" or "voip"): each a
     * Properties with monitorName, source, probeId and probeGroupId.
     */
    public java.util.List getAllMonitorsList(javax.servlet.http.HttpServletRequest request) throws Exception {
        java.util.List list = new java.util.ArrayList();
        try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("SELECT PROBE_ID, PROBEGROUP_ID, MONITORNAME, SOURCE FROM IpslaProbe WHERE MONITORTYPE = ? ORDER BY MONITORNAME")) {
            ps.setString(1, String.valueOf(request.getAttribute("monitorType")));
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    java.util.Properties prop = new java.util.Properties();
                    prop.setProperty("probeId", String.valueOf(rs.getLong(1)));
                    prop.setProperty("probeGroupId", String.valueOf(rs.getLong(2)));
                    prop.setProperty("monitorName", String.valueOf(rs.getString(3)));
                    prop.setProperty("source", String.valueOf(rs.getString(4)));
                    list.add(prop);
                }
            }
        }
        return list;
    }
}
