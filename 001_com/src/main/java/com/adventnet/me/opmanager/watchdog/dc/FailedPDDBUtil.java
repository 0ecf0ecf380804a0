/*
 * Database access for the failed data collection watchdog, through ConnectionPool connections. One
 * query groups the active polls by protocol; the FailedCredentials table is cleared, filled with a
 * credential test's results, and read back as "device::protocol" strings. Protocol names
 * containing SNMP are folded to "SNMP" both when grouping and when storing, so the two agree.
 * Calling removeOldCredentialDetails before dumpToFailedCredentialsTable matters: an insert that
 * conflicts with a stored row is skipped, so the old row would otherwise stay.
 */
package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stored data of the failed data collection watchdog: the protocols the devices are monitored by
 * (their active polls) and the results of the last credential test (FailedCredentials: the
 * failed or skipped device/protocol pairs, and those with no credential).
 */
public class FailedPDDBUtil {

    private static FailedPDDBUtil failedPDDBUtil = null;

    private FailedPDDBUtil() {
    }

    /**
     * Synchronized lazy creation, so only one instance is ever made.
     */
    public static synchronized FailedPDDBUtil getInstance() {
        if (failedPDDBUtil == null) {
            failedPDDBUtil = new FailedPDDBUtil();
        }
        return failedPDDBUtil;
    }

    /** Protocol (upper case, any SNMP version as SNMP) -> the devices that have active polls of it. */
    public Map<String, List<String>> getMonitorsAssociatedProtocolsVsDevicesList() throws Exception {
        Map<String, List<String>> protocolVsDevices = new LinkedHashMap<String, List<String>>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Selects distinct protocol and agent pairs, only for active polls whose agent exists
            // in ManagedObject and whose protocol is not null. Rows are ordered, so each device
            // list comes out sorted.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select distinct pd.PROTOCOL, pd.AGENT from PolledData pd join ManagedObject mo on mo.NAME=pd.AGENT where pd.ACTIVE=true and pd.PROTOCOL is not null order by pd.PROTOCOL, pd.AGENT");
            rs = ps.executeQuery();
            while (rs.next()) {
                // The protocol is upper-cased before folding, so "snmpv2" becomes "SNMPV2" and
                // then "SNMP". SQL DISTINCT works on the raw protocol, so one device can appear
                // once per SNMP version.
                String protocol = rs.getString(1).toUpperCase();
                if (protocol.contains("SNMP")) {
                    protocol = "SNMP";
                }
                List<String> devices = protocolVsDevices.get(protocol);
                if (devices == null) {
                    devices = new ArrayList<String>();
                    protocolVsDevices.put(protocol, devices);
                }
                // This check removes those duplicates: a device with both v1 and v2 polls is
                // listed once under SNMP.
                if (!devices.contains(rs.getString(2))) {
                    devices.add(rs.getString(2));
                }
            }
        } finally {
            // Closed in finally; query errors propagate to the caller, unlike in
            // loadFailedCredentialDetailsFromDB.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return protocolVsDevices;
    }

    /** The stored "device::protocol" pairs: those with no credential when noCredential, else the failed ones. */
    public List<String> loadFailedCredentialDetailsFromDB(boolean noCredential) {
        List<String> failed = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select DEVICENAME, PROTOCOL from FailedCredentials where NOCREDENTIAL=?");
            ps.setBoolean(1, noCredential);
            rs = ps.executeQuery();
            while (rs.next()) {
                // Entries look like "router1::SNMP", the same format that
                // dumpToFailedCredentialsTable splits at "::".
                failed.add(rs.getString(1) + "::" + rs.getString(2));
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "FailedPDDBUtil :: cannot load the failed credentials", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return failed;
    }

    public void removeOldCredentialDetails() throws Exception {
        // Deletes every row, both the failed entries and the no-credential entries.
        ConnectionPool.getInstance().getConnection().createStatement().executeUpdate("delete from FailedCredentials");
    }

    /** Stores this test's failures (deviceName, protocol, result, reason, time) and the pairs with no credential. */
    public void dumpToFailedCredentialsTable(List<Properties> failures, List<String> noCredAssoDevice) throws Exception {
        PreparedStatement ps = null;
        try {
            // One prepared statement serves both loops; every parameter is set again for each row.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into FailedCredentials (DEVICENAME, PROTOCOL, RESULT, REASON, TESTTIME, NOCREDENTIAL) values (?, ?, ?, ?, ?, ?) on conflict do nothing");
            for (Properties failure : failures) {
                String protocol = failure.getProperty("protocol");
                ps.setString(1, failure.getProperty("deviceName"));
                // Only an upper-case "SNMP" inside the name is folded here, because there is no
                // case change before the check.
                ps.setString(2, protocol.contains("SNMP") ? "SNMP" : protocol);
                ps.setString(3, failure.getProperty("result"));
                ps.setString(4, failure.getProperty("reason"));
                // The time is optional, must be a Number when present, and is stored as epoch
                // milliseconds; when it is absent the current time is used.
                ps.setLong(5, failure.get("time") != null ? ((Number) failure.get("time")).longValue() : System.currentTimeMillis());
                // false marks a tested pair that failed or was skipped; true marks a pair with no
                // credential at all.
                ps.setBoolean(6, false);
                ps.executeUpdate();
            }
            if (noCredAssoDevice != null) {
                for (String pair : noCredAssoDevice) {
                    // "dev1::WMI" splits into the device "dev1" and the protocol "WMI". The result
                    // and reason are fixed for these rows.
                    String[] devVsPro = pair.split("::");
                    ps.setString(1, devVsPro[0]);
                    ps.setString(2, devVsPro[1]);
                    ps.setString(3, "Failed");
                    ps.setString(4, "No credential associated");
                    ps.setLong(5, System.currentTimeMillis());
                    ps.setBoolean(6, true);
                    ps.executeUpdate();
                }
            }
        } finally {
            // Only the statement is closed, because no result set was opened.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }
}
