package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.api.ApiCall;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J2 alarms, run as the API servlet runs an operation once its key is accepted. */
class AlarmApiHandlerTest
{
    @BeforeAll
    static void start() throws Exception
    {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("DELETE FROM Alert WHERE ID=1100001");
            st.executeUpdate("INSERT INTO Alert (ID, ENTITY, SOURCE, CATEGORY, MMESSAGE, SEVERITY, PREVIOUSSEVERITY, CREATETIME, MODTIME) VALUES (1100001, 'apitest_1100001', 'apitest-host', 'Server', 'Interface down', 1, 5, 1, 2)");
        }
    }

    @Test
    void listAlarmsOfAnEntity() throws Exception
    {
        String text = ApiCall.run("GET", null, "/alarm", "listAlarms", "entity", "apitest_1100001", "isFluidic", "true");
        JSONArray list = new JSONObject(text).getJSONArray("List");
        assertEquals(1, list.length());
        assertEquals("apitest-host", list.getJSONObject(0).getString("deviceName"));
        assertEquals("1", list.getJSONObject(0).getString("statusNum"));
    }

    @Test
    void notesAddedToAnAlarmAreKept() throws Exception
    {
        // addNotes's step once the key has named its user (with no licence no key does)
        OpManagerServerUtil.updateNotes("admin", "apitest_1100001", "cable replaced");
        try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery("SELECT NOTES FROM Alert WHERE ID=1100001")) {
            rs.next();
            assertEquals("cable replaced", rs.getString(1));
        }
    }

    @Test
    void badAlertTypeAndMissingNotesAreRefused() throws Exception
    {
        assertEquals(5009, new JSONObject(ApiCall.run("GET", null, "/alarm", "listAlarms", "alertType", "Nonsense")).getJSONObject("error").getInt("code"));
        assertEquals(5003, new JSONObject(ApiCall.run("POST", null, "/alarm", "addNotes", "entity", "apitest_1100001")).getJSONObject("error").getInt("code"));
    }
}
