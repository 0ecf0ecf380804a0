package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The charts of the device snapshot pages, by snapshot: each chart's Name (the graph it draws) and Title. The
 * response time snapshot shows the response time and packet loss charts; the router snapshot the same for a
 * router.
 */
public class SnapShotInfoParser {

    private static SnapShotInfoParser parser = null;

    private SnapShotInfoParser() {
    }

    public static synchronized SnapShotInfoParser getInstance() {
        if (parser == null) {
            parser = new SnapShotInfoParser();
        }
        return parser;
    }

    /** The charts of the snapshot, or null for a snapshot it does not know. */
    public Vector getSingleSnapShotInfo(String snapshotName) {
        if (!"ResponseTime".equals(snapshotName) && !"RouterSnapshot".equals(snapshotName)) {
            return null;
        }
        Vector charts = new Vector();
        charts.add(chart("responsetime", NmsUtil.GetString("Response Time")));
        charts.add(chart("packet_loss", NmsUtil.GetString("Packet Loss")));
        return charts;
    }

    private static Hashtable chart(String name, String title) {
        Hashtable chart = new Hashtable();
        chart.put("Name", name);
        chart.put("Title", title);
        return chart;
    }
}
