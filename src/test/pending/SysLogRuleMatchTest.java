package com.adventnet.me.opmanager.server.syslog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** A syslog message through the syslog rules: a matching rule raises its alarm, others do not. */
class SysLogRuleMatchTest
{
    @Test
    void matchingRuleRaisesItsAlarm() throws Exception
    {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO ManagedObject (NAME, DISPLAYNAME, TYPE) VALUES ('sw-syslog', 'sw-syslog', 'Switch') ON CONFLICT DO NOTHING");
            ResultSet rs = st.executeQuery("INSERT INTO SYSLOGRULESLIST (RULENAME, FACILITYID, ERROR, MATCHSTRING, ALERTSEVERITY, ALARMMESSAGE) VALUES ('LinkDown', '0', TRUE, 'link (is )?down', 1, 'Link down seen') RETURNING RULEID");
            rs.next();
            long ruleID = rs.getLong(1);
            st.executeUpdate("INSERT INTO SYSLOGADVANCERULES (RULEID, CONSECUTIVETIME, TIMEINTERVAL) VALUES (" + ruleID + ", 1, 0)");
            rs = st.executeQuery("SELECT MOID FROM ManagedObject WHERE NAME = 'sw-syslog'");
            rs.next();
            long moid = rs.getLong(1);

            SysLogDBUtil.getInstance().updateSyslogRulesCache();
            Properties mo = new Properties();
            mo.setProperty("name", "sw-syslog");
            mo.setProperty("type", "Switch");
            mo.put("moid", moid);

            SysLogParser.getInstance().matchMessage(message("WARNING", "Interface Gi0/1 link is down"), mo);
            assertFalse(alarmSeverity(st, "sw-syslog_" + ruleID) > 0, "a severity the rule does not take raises nothing");

            SysLogParser.getInstance().matchMessage(message("ERROR", "Interface Gi0/1 link is down"), mo);
            assertEquals(1, alarmSeverity(st, "sw-syslog_" + ruleID));
        }
    }

    private static Properties message(String severity, String text)
    {
        Properties p = new Properties();
        p.setProperty("Facility", "local7");
        p.setProperty("Severity", severity);
        p.setProperty("Message", text);
        return p;
    }

    /** The severity of the entity's alarm, 0 when there is none (alarms are raised on the event thread). */
    private static int alarmSeverity(Statement st, String entity) throws Exception
    {
        for (int i = 0; i < 50; i++) {
            ResultSet rs = st.executeQuery("SELECT SEVERITY FROM Alert WHERE ENTITY = '" + entity + "'");
            if (rs.next()) {
                return rs.getInt(1);
            }
            Thread.sleep(100);
        }
        return 0;
    }
}
