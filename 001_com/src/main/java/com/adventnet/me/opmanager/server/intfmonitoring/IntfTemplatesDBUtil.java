package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.nms.util.NmsUtil;

/**
 * Interface monitoring data of the interface templates and their interfaces.
 */
public class IntfTemplatesDBUtil {

    private static IntfTemplatesDBUtil instance = null;

    /** The names of the IF-MIB ifAdminStatus/ifOperStatus values 1 to 7. */
    private static final String[] STATUS_NAMES = {"Up", "Down", "Testing", "Unknown", "Dormant", "NotPresent", "LowerLayerDown"};

    public static synchronized IntfTemplatesDBUtil getInstance() {
        if (instance == null) {
            instance = new IntfTemplatesDBUtil();
        }
        return instance;
    }

    /** The (localized) name of an interface's admin or operational status; Unknown for none or a value out of range. */
    public String getIntfStatusString(Integer status) {
        if (status == null || status < 1 || status > STATUS_NAMES.length) {
            return NmsUtil.GetString("Unknown");
        }
        return NmsUtil.GetString(STATUS_NAMES[status - 1]);
    }

    /** Traffic in bits per second from the octets counted over deltaTime (ms). */
    public double calculateValueForTraffic(long octets, long deltaTime) {
        if (deltaTime <= 0) {
            return 0;
        }
        return (octets * 8.0 * 1000) / deltaTime;
    }

    /** Traffic (bits per second) as a percentage of the interface speed. */
    public double calculatePercentForUtilisation(double traffic, long speed) {
        if (speed <= 0) {
            return 0;
        }
        return (traffic * 100) / speed;
    }
    /**
     * Applies the interface templates the Central server sent: the element (or each of its child elements) carries
     * a template's TYPEID (the interface type, as SnmpInterface.PHYSMEDIA), NAME and POLLINTERVAL (minutes); each
     * is added, or updated where the type is there already. The user properties name the operation, for the log.
     */
    public void applyInterfaceTemplateToProbe(org.w3c.dom.Element root, java.util.Properties prop) {
        java.util.List<org.w3c.dom.Element> templates = new java.util.ArrayList<org.w3c.dom.Element>();
        if (root.hasAttribute("TYPEID")) {
            templates.add(root);
        } else {
            for (org.w3c.dom.Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof org.w3c.dom.Element && ((org.w3c.dom.Element) child).hasAttribute("TYPEID")) {
                    templates.add((org.w3c.dom.Element) child);
                }
            }
        }
        String operation = prop == null ? null : prop.getProperty("Operation");
        for (org.w3c.dom.Element template : templates) {
            try {
                int typeId = Integer.parseInt(template.getAttribute("TYPEID").trim());
                try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("insert into InterfaceDefinitionTemplate (TYPEID, NAME) values (?, ?) on conflict (TYPEID) do update set NAME = excluded.NAME")) {
                    ps.setInt(1, typeId);
                    ps.setString(2, template.getAttribute("NAME"));
                    ps.executeUpdate();
                }
                String interval = template.getAttribute("POLLINTERVAL").trim();
                if (interval.length() > 0) {
                    try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("insert into DefaultTemplateValues (TYPEID, POLLINTERVAL) values (?, ?) on conflict (TYPEID) do update set POLLINTERVAL = excluded.POLLINTERVAL")) {
                        ps.setInt(1, typeId);
                        ps.setInt(2, Integer.parseInt(interval));
                        ps.executeUpdate();
                    }
                }
                com.adventnet.me.opmanager.utils.OpManagerLogger.printLog(4, "IntfTemplatesDBUtil: interface template " + typeId + " (" + template.getAttribute("NAME") + ") applied from Central, operation " + operation);
            } catch (Exception e) {
                com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(2, "IntfTemplatesDBUtil: cannot apply the interface template " + template.getAttribute("TYPEID") + " from Central", e);
            }
        }
    }

    /**
     * The interface's samples over the period, each row's value of every expression of exp (one a
     * title, comma separated; oldExp in their place for the dated archive tables when given):
     * "CollectionTime" the sample times (Long[]), each title its values (Double[]). Empty when the
     * period holds no sample.
     */
    public java.util.Properties getGraphProperties(Long intfID, String oldExp, String exp, String[] titles, long startTime, long endTime, boolean isReportView) {
        java.util.Properties toRet = new java.util.Properties();
        java.util.List<Long> times = new java.util.ArrayList<Long>();
        java.util.List<Double[]> rows = new java.util.ArrayList<Double[]>();
        java.util.Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime, false, isReportView);
        for (Object lookup : tables.keySet()) {
            for (Object table : (java.util.List) tables.get(lookup)) {
                String columns = oldExp != null && !table.equals(lookup) ? oldExp : exp;
                String query = "select COLLECTIONTIME, " + columns + " from " + table + " where ID=? and COLLECTIONTIME>=? and COLLECTIONTIME<=? order by COLLECTIONTIME";
                try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(query)) {
                    ps.setLong(1, intfID);
                    ps.setTimestamp(2, new java.sql.Timestamp(startTime));
                    ps.setTimestamp(3, new java.sql.Timestamp(endTime));
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            times.add(rs.getTimestamp(1).getTime());
                            Double[] row = new Double[titles.length];
                            for (int i = 0; i < titles.length; i++) {
                                row[i] = rs.getDouble(i + 2);
                            }
                            rows.add(row);
                        }
                    }
                } catch (Exception e) {
                    com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(2, "IntfTemplatesDBUtil: query failed: " + query, e);
                }
            }
        }
        if (times.isEmpty()) {
            return toRet;
        }
        toRet.put("CollectionTime", times.toArray(new Long[0]));
        for (int i = 0; i < titles.length; i++) {
            Double[] values = new Double[rows.size()];
            for (int j = 0; j < values.length; j++) {
                values[j] = rows.get(j)[i];
            }
            toRet.put(titles[i], values);
        }
        return toRet;
    }

    /** The WAN interface types (ifType): x25, ds1, e1, basic and primary ISDN, serial, ppp, ds3, atm, sonet, frame relay, isdn, hdlc. */
    private static final java.util.List<Long> WAN_TYPES = java.util.Arrays.asList(5L, 18L, 19L, 20L, 21L, 22L, 23L, 30L, 32L, 37L, 39L, 63L, 118L);

    /** Whether the interface type (ifType) is a WAN link: its reports use the WAN layout. */
    public boolean isWANType(Long type) {
        return type != null && WAN_TYPES.contains(type);
    }

    /** As getGraphProperties(intfID, oldExp, exp, titles, startTime, endTime, isReportView); the dated tables are picked by the period. */
    public java.util.Properties getGraphProperties(Long intfID, java.util.Map archiveTables, String oldExp, String exp, String[] titles, long startTime, long endTime, boolean isReportView, boolean isWidget, boolean isSchedule, boolean fluidic, String timeWindow) {
        return getGraphProperties(intfID, oldExp, exp, titles, startTime, endTime, isReportView);
    }

    /**
     * The bandwidth graph with exact minimum and maximum: the series of exp (the first titles, one an expression),
     * and for each of them its "...Max" and "...Min" titles (the same samples: each is an exact value).
     */
    public java.util.Properties bandwidthGraphProperties(Long intfID, java.util.Map archiveTables, String oldExp, String exp, String[] titles, long startTime, long endTime, boolean isReportView, boolean isWidget, boolean isSchedule, boolean fluidic, String timeWindow) {
        int count = exp.split(",(?![^(]*\\))").length;
        java.util.Properties props = getGraphProperties(intfID, oldExp, exp, java.util.Arrays.copyOf(titles, count), startTime, endTime, isReportView);
        for (int i = count; i < titles.length && !props.isEmpty(); i++) {
            String base = titles[i].replaceAll("(Max|Min)$", "");
            if (props.get(base) != null) {
                props.put(titles[i], props.get(base));
            }
        }
        return props;
    }
}
