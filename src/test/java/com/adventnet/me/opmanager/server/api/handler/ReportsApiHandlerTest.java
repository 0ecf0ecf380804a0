package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.server.api.ApiCall;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J4 reports API and J28 report exports and schedules, run as the API servlet runs an operation once its key is accepted. */
class ReportsApiHandlerTest
{
    static String apiKey;

    @BeforeAll
    static void start() throws Exception
    {
        TestServer.start();
        java.util.Properties user = new java.util.Properties();
        user.setProperty("userName", "reptester");
        user.put("group", 2L);
        user.setProperty("password", "Rep@tester1");
        com.adventnet.persistence.DataObject userDO = com.adventnet.me.opmanager.server.util.MickeyLiteUtil.constructAddUserDO(user);
        com.adventnet.authentication.util.AuthUtil.createUserAccount(userDO);
        apiKey = new com.adventnet.me.opmanager.server.api.APIKeyGenerator().generateAPIKey((Long) userDO.getFirstValue("AaaLogin", "USER_ID"), -1L);
        com.adventnet.me.opmanager.server.util.UserCacheUtil.getInstance().loadOpManagerAPICache();
        long now = System.currentTimeMillis();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) values (1250001, 'rep-sw-1', 'Core switch', 'Switch'), (1250002, 'rep-sw-2', 'Edge switch', 'Switch')");
            st.executeUpdate("insert into PolledData (ID, NAME, AGENT, PARENTOBJ, POLICYNAME, INSTANCE) values"
                    + " (1250001, 'ResponseTime', 'rep-sw-1', 'rep-sw-1', 'ResponseTime', 'Device'), (1250002, 'ResponseTime', 'rep-sw-2', 'rep-sw-2', 'ResponseTime', 'Device')");
            st.executeUpdate("insert into STATSDATA (POLLID, TTIME, VAL) values (1250001, " + (now - 1200000) + ", 10), (1250001, " + (now - 600000) + ", 30),"
                    + " (1250002, " + (now - 1200000) + ", 7)");
            st.executeUpdate("insert into ReportDefinition (ID, NAME, DESCRIPTION, DATASOURCE, TIMEBASED) values (1250001, 'Switch response time', 'test', 26, true)");
            st.executeUpdate("insert into ReportDefaultTimePeriod (REPORTID, TIMEPERIOD, TIMEWINDOW) values (1250001, 'twohours', false)");
        }
    }

    @Test
    void reportDataOfTheDefinitionFromItsDataSource() throws Exception
    {
        String answer = ApiCall.run("GET", null, "/reports", "getReportsData", "reportID", "1250001", "apiKey", apiKey);
        assertTrue(answer.contains("Core switch") && answer.contains("Edge switch"), answer);
        JSONObject json = new JSONObject(answer);
        assertTrue(json.toString().contains("\"20\""), answer);
    }

    /** Runs the operation as ApiCall does, keeping the response's bytes (an export is binary). */
    private static byte[] export(String name, String... params) throws Exception
    {
        java.util.Map<String, String> parameters = new java.util.HashMap<String, String>();
        for (int i = 0; i + 1 < params.length; i += 2) {
            parameters.put(params[i], params[i + 1]);
        }
        ClassLoader loader = ReportsApiHandlerTest.class.getClassLoader();
        javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(loader, new Class[]{javax.servlet.http.HttpServletRequest.class},
                (p, m, a) -> m.getName().equals("getParameter") ? parameters.get(a[0]) : m.getName().equals("getParameterMap") ? new java.util.HashMap<String, String[]>()
                        : m.getName().equals("getMethod") ? "GET" : m.getName().equals("getRequestURI") ? "/api/json/reports/" + name : null);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        javax.servlet.ServletOutputStream out = new javax.servlet.ServletOutputStream() {
            public void write(int b) { bytes.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(javax.servlet.WriteListener l) { }
        };
        javax.servlet.http.HttpServletResponse response = (javax.servlet.http.HttpServletResponse) java.lang.reflect.Proxy.newProxyInstance(loader, new Class[]{javax.servlet.http.HttpServletResponse.class},
                (p, m, a) -> m.getName().equals("getOutputStream") ? out : m.getName().equals("getWriter") ? new java.io.PrintWriter(bytes) : null);
        java.util.Properties user = new java.util.Properties();
        user.setProperty("USERNAME", "admin");
        user.setProperty("USERID", "1");
        com.adventnet.me.opmanager.server.util.APIThreadLocal.set(user);
        com.adventnet.me.opmanager.server.api.APIUtil.getInstance().setAPIName(name);
        try {
            com.adventnet.me.opmanager.server.util.APIContainer.getInstance().getOperation("/reports", name, null).getHandler().processRequest(request, response);
        } finally {
            com.adventnet.me.opmanager.server.util.APIThreadLocal.remove();
        }
        return bytes.toByteArray();
    }

    @Test
    void reportExportedAsXlsHoldsItsRows() throws Exception
    {
        byte[] xlsx = export("getReportsData", "reportID", "1250001", "viewAs", "XLS", "apiKey", apiKey);
        try (XSSFWorkbook book = new XSSFWorkbook(new java.io.ByteArrayInputStream(xlsx))) {
            java.util.List<String> firstColumn = new java.util.ArrayList<String>();
            for (org.apache.poi.ss.usermodel.Row row : book.getSheetAt(0)) {
                firstColumn.add(row.getCell(0) == null ? "" : row.getCell(0).toString());
            }
            assertTrue(firstColumn.contains("Core switch") && firstColumn.contains("Edge switch"), firstColumn.toString());
        }
    }

    @Test
    void scheduleIsStoredAndRunByTheScheduler() throws Exception
    {
        String answer = ApiCall.run("POST", null, "/reports", "scheduleReport", "scheduleName", "rep-sched-1", "schFreq", "Daily", "Hours", "6", "Minutes", "30",
                "Sendtype", "PUBLISH", "Publishto", "ops", "scheduleRepType", "5", "name", "rep-sw-1", "graphName", "ResponseTime");
        assertTrue(answer.contains("success") || answer.contains("schedule"), answer);
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("select sr.TYPEID, ss.SENDTYPE, sm.MOID, t.TIME from ScheduleReports sr join ScheduleSettings ss on ss.SCHEDULEID=sr.SCHEDULEID"
                    + " join ScheduledMOIDs sm on sm.SCHEDULEID=sr.SCHEDULEID join ScheduleTime t on t.SCHEDULEID=sr.SCHEDULEID where sr.SCHEDULENAME='rep-sched-1'");
            assertTrue(rs.next());
            assertEquals(5, rs.getInt(1));
            assertEquals("PUBLISH", rs.getString(2));
            assertEquals(1250001L, rs.getLong(3));
            java.util.Calendar next = java.util.Calendar.getInstance();
            next.setTimeInMillis(rs.getLong(4));
            assertEquals(6, next.get(java.util.Calendar.HOUR_OF_DAY));
            assertEquals(30, next.get(java.util.Calendar.MINUTE));
            assertTrue(rs.getLong(4) > System.currentTimeMillis());
        }
        // the same name again is refused
        answer = ApiCall.run("POST", null, "/reports", "scheduleReport", "scheduleName", "rep-sched-1", "schFreq", "Daily", "Hours", "6", "Minutes", "30");
        assertTrue(answer.contains("error"), answer);
    }

    @Test
    void dueScheduleRunsAndMovesToItsNextTime() throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("insert into ScheduleReports (SCHEDULEID, SCHEDULENAME, TYPEID, PROPS) values (1250010, 'rep-due', 4, 'scheduleFrequency=Daily\\nhours=1\\nminutes=0\\n')");
            st.executeUpdate("insert into ScheduleTime (SCHEDULEID, TIME, SCHEDULEFREQUENCY) values (1250010, 1000, 'Daily')");
            new ScheduleReports().run();
            ResultSet rs = st.executeQuery("select TIME from ScheduleTime where SCHEDULEID=1250010");
            assertTrue(rs.next());
            assertTrue(rs.getLong(1) > System.currentTimeMillis());
        }
    }

    @Test
    void missingParameterGivesTheApiError() throws Exception
    {
        String answer = ApiCall.run("POST", null, "/reports", "scheduleReport", "schFreq", "Daily");
        assertEquals(5003, new JSONObject(answer).getJSONObject("error").getInt("code"), answer);
        answer = ApiCall.run("GET", null, "/reports", "getServerHealthReport");
        assertEquals(5003, new JSONObject(answer).getJSONObject("error").getInt("code"), answer);
    }
}
