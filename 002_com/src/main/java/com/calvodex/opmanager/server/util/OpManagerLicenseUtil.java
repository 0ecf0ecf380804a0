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

    /** The event log plugin may run only when the server's licence holds the EventLogMonitoring module. */
    public boolean applyLicenseForEventLog() {
        return com.adventnet.tools.prevalent.Wield.getInstance().isModulePresent("EventLogMonitoring");
    }
}
