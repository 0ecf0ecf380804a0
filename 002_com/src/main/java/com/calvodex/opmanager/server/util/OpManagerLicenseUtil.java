package com.calvodex.opmanager.server.util;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Helpers of the licence-dependent data handling.
 */
public class OpManagerLicenseUtil {

    private static OpManagerLicenseUtil instance = null;

    public static synchronized OpManagerLicenseUtil getInstance() {
        if (instance == null) {
            instance = new OpManagerLicenseUtil();
        }
        return instance;
    }

    /** Closes the result set and the statement, whichever is not null; close errors are printed. */
    public void closeResultSetAndStmt(Statement stmt, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the virtualization polls on or off (status): those of the agents dnsNames (all when null),
     * of the parent objects parentObjs (all when null), of the protocol (VIWebService when null).
     */
    public void activateVIPolledData(java.util.List dnsNames, java.util.List parentObjs, String protocol, boolean status) {
        activateVIPolledData(dnsNames, parentObjs, protocol, null, null, status);
    }

    /**
     * As above; names, when not null, limits it to the polls of those names; entityType names what the
     * parent objects are (for the log).
     */
    public void activateVIPolledData(java.util.List dnsNames, java.util.List parentObjs, String protocol, java.util.List names, String entityType, boolean status) {
        String proto = protocol == null ? "VIWebService" : protocol;
        try {
            com.adventnet.nms.poll.PollAPI pollAPI = (com.adventnet.nms.poll.PollAPI) com.adventnet.nms.util.NmsUtil.getAPI("PollAPI");
            java.util.Properties criteria = new java.util.Properties();
            criteria.setProperty("protocol", proto);
            int count = 0;
            for (Object o : pollAPI.getObjects("PolledData", criteria)) {
                com.adventnet.nms.poll.PolledData pd = (com.adventnet.nms.poll.PolledData) o;
                if ((dnsNames == null || dnsNames.contains(pd.getAgent())) && (parentObjs == null || parentObjs.contains(pd.getParentObj()))
                        && (names == null || names.contains(pd.getName())) && pd.getActive() != status) {
                    pd.setActive(status);
                    pollAPI.modifyPoll(pd, false);
                    count++;
                }
            }
            com.adventnet.me.opmanager.utils.OpManagerLogger.printLog(4, "OpManagerLicenseUtil: " + count + " " + proto + " polls of " + (entityType == null ? "" : entityType + " ") + parentObjs + " on " + dnsNames + " set active=" + status);
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "OpManagerLicenseUtil: cannot set the " + proto + " polls active=" + status, e);
        }
    }

    /** A value read from the database as the callers keep it: decimals (NUMERIC) as double, others as they are. */
    public Object formatValue(Object value) {
        if (value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).doubleValue();
        }
        return value;
    }

    /** The event log plugin may run only when the server's licence holds the EventLogMonitoring module. */
    public boolean applyLicenseForEventLog() {
        return com.adventnet.tools.prevalent.Wield.getInstance().isModulePresent("EventLogMonitoring");
    }
}
