package com.adventnet.me.opmanager.statuspoll;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

/**
 * How a device is status-polled: over SNMP when it is an SNMP device whose tester is "snmp",
 * else by ping (or the device's own tester).
 */
public class OpmStatusPollDAO {

    private static OpmStatusPollDAO statusPollDAO = null;

    private OpmStatusPollDAO() {
    }

    public static synchronized OpmStatusPollDAO getInstance() {
        if (statusPollDAO == null) {
            statusPollDAO = new OpmStatusPollDAO();
        }
        return statusPollDAO;
    }

    public boolean useSNMP(OpManagerObject empObj) {
        return empObj != null && empObj.getIsSNMP() && "snmp".equalsIgnoreCase(empObj.getTester());
    }
}
