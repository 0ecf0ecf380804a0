/*
 * Exercises alarm and event operations through ApiCall, mostly as the default admin, and in one
 * test as a user limited to views. Setup and checks write and read the test server's database
 * directly with fixed ids. Rows that setup creates are found by entity, source or name prefix. The
 * view test compares each answer as admin, as the limited user, and again after the user gets a
 * second view holding the same device. The workflow test triggers a script task on two devices and
 * polls the run logs until both runs are written.
 */
package com.adventnet.me.opmanager.server.api.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.server.api.ApiCall;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** J2 alarms, run as the API servlet runs an operation once its key is accepted. */
class AlarmApiHandlerTest
{
    /**
     * Deleting alert 1100001 before inserting it lets reruns start from the same single alert:
     * severity 1, previous severity 5.
     */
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
        // Listing by entity must return just the alert inserted in start(), and statusNum "1"
        // matches its severity 1.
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
        // The note is read back straight from the Alert row to show it was stored and not only
        // accepted.
        try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery("SELECT NOTES FROM Alert WHERE ID=1100001")) {
            rs.next();
            assertEquals("cable replaced", rs.getString(1));
        }
    }

    /** An event added with its type counts for the device's events of that type and is listed by it, not by another type. */
    @Test
    void eventsAreCountedAndListedByTheirType() throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // A device whose name is the event's source, so the top-devices answer has a device
            // name to give.
            st.executeUpdate("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) VALUES (1100003, 'apitest-evt-host', 'apitest-evt-host', 'Linux')");
        }
        ApiCall.run("POST", null, "/alarm", "addEvent", "source", "apitest-evt-host", "severity", "2", "message", "disk full", "alarmCode", "DISK", "entity", "apitest-evt-host_disk", "eventType", "ApiTestType");
        JSONArray top = new JSONArray(ApiCall.run("GET", null, "/alarm", "getTopDevicesByEvents", "eventType", "ApiTestType"));
        assertEquals("apitest-evt-host", top.getJSONObject(0).getString("deviceName"));
        assertEquals(1, new JSONArray(ApiCall.run("GET", null, "/alarm", "listEvents", "eventType", "ApiTestType")).length());
        // The count and the list filter by event type: the type given to addEvent yields one
        // event, and an unknown type yields an empty array.
        assertEquals(0, new JSONArray(ApiCall.run("GET", null, "/alarm", "listEvents", "eventType", "NoSuchApiTestType")).length());
    }

    /**
     * A user added with one of two views (addUser past its licence check: the view as the client names it, the local user's
     * domain "NULL") is tied to it and sees only its device in the alarms and events lists, top devices, both searches and
     * the infrastructure device list; admin sees both. Given a second view that holds the same device, the user sees it as before, once.
     */
    @Test
    void userLimitedToViewsSeesOnlyTheirDevicesOnce() throws Exception
    {
        // Builds two views, a and b, each with one device: MOID 1100051 or 1100052, topology and
        // OpManager rows in category ApiTestBV, a group named apitestbv<v>_bv holding the device,
        // a view apitestbv<v>_bview.netmap over that group, and one alert and one event on the
        // device.
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME) VALUES (1100050, 'ApiTestBV')");
            for (String v : new String[] {"a", "b"}) {
                // The name is wrapped in SQL single quotes here, so it can be spliced straight
                // into each statement below.
                String dev = "'apitest-bv" + v + "'";
                st.executeUpdate("INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) VALUES (" + (v.equals("a") ? 1100051 : 1100052) + ", " + dev + ", " + dev + ", 'Linux')");
                st.executeUpdate("INSERT INTO TopoObject (NAME, IPADDRESS, ISNODE) VALUES (" + dev + ", " + dev + ", 'true')");
                st.executeUpdate("INSERT INTO OpManagerObject (NAME, CATEGORY, TYPE) VALUES (" + dev + ", 'ApiTestBV', 'Linux')");
                st.executeUpdate("INSERT INTO GroupTable (NAME, MEMBERNAME) VALUES ('apitestbv" + v + "_bv', " + dev + ")");
                st.executeUpdate("INSERT INTO BusinessViewDetails (NAME, GROUPNAME) VALUES ('apitestbv" + v + "_bview.netmap', 'apitestbv" + v + "_bv')");
                st.executeUpdate("INSERT INTO Alert (ENTITY, SOURCE, CATEGORY, MMESSAGE, SEVERITY, PREVIOUSSEVERITY, CREATETIME, MODTIME) VALUES (" + dev + ", " + dev + ", 'ApiTestBV', 'down', 1, 5, 1, 1)");
                st.executeUpdate("INSERT INTO Event (SOURCE, ENTITY, TEXT, CATEGORY, SEVERITY, TTIME, EVENTTYPE) VALUES (" + dev + ", " + dev + ", 'down', 'ApiTestBV', 1, 1, 'ApiTestBV')");
            }
            // A third view, c, whose group holds only apitest-bva; it is given to the user later
            // to check that the shared device is not listed twice.
            st.executeUpdate("INSERT INTO GroupTable (NAME, MEMBERNAME) VALUES ('apitestbvc_bv', 'apitest-bva')");
            st.executeUpdate("INSERT INTO BusinessViewDetails (NAME, GROUPNAME) VALUES ('apitestbvc_bview.netmap', 'apitestbvc_bv')");
        }
        Properties add = new Properties();
        add.setProperty("userName", "apitest_bvuser");
        add.setProperty("password", "Api@test12345");
        add.setProperty("authMeth", "local");
        add.put("group", AuthUtil.getRoleId("Operator"));
        com.adventnet.persistence.DataObject obj = MickeyLiteUtil.constructAddUserDO(add);
        AuthUtil.createUserAccount(obj);
        // The user is tied to view a only; the comma after the view name and the domain "NULL"
        // follow the form the doc comment gives for a local user.
        BusinessViewUtil.getInstance().associateBVToUser("apitestbva_bview.netmap,", "apitest_bvuser", "NULL");
        Properties user = new Properties();
        user.setProperty("USERNAME", "apitest_bvuser");
        // The ids are read from the DataObject that createUserAccount stored, so runAs acts as
        // exactly this user; isUserAuthorized is false, unlike the default admin.
        user.setProperty("USERID", String.valueOf(obj.getFirstValue("AaaUser", "USER_ID")));
        user.setProperty("LOGIN_ID", String.valueOf(obj.getFirstValue("AaaLogin", "LOGIN_ID")));
        user.put("isCustomer", Boolean.FALSE);
        user.put("isUserAuthorized", Boolean.FALSE);
        // Each row is method, module path, operation name and then parameter pairs; the pairs
        // start at index 3 and are copied out for each call.
        String[][] lists = {{"GET", "/alarm", "listAlarms", "category", "ApiTestBV", "isFluidic", "true"}, {"GET", "/alarm", "listEvents", "eventType", "ApiTestBV"},
            {"GET", "/alarm", "getTopDevicesByEvents", "eventType", "ApiTestBV"}, {"GET", "/discovery", "doSearch", "searchString", "apitest-bv", "type", "DEVICE"},
            {"GET", "/discovery", "doSearch", "searchString", "apitest-bv", "type", "ALERT"},
            {"GET", "/discovery", "getInfrastructureDetailsView", "categoryName", "apitestbv"}};
        String[] seen = new String[lists.length];
        for (int i = 0; i < lists.length; i++) {
            String[] params = Arrays.copyOfRange(lists[i], 3, lists[i].length);
            // The operation name is the failure message, so a mismatch names the list that showed
            // the wrong devices.
            assertEquals("[apitest-bva, apitest-bvb]", devices(ApiCall.run(lists[i][0], null, lists[i][1], lists[i][2], params)), lists[i][2]);
            // The limited user's full answer is kept, so the run after view c is added can be
            // compared with it exactly.
            seen[i] = ApiCall.runAs(user, lists[i][0], null, lists[i][1], lists[i][2], params);
            assertEquals("[apitest-bva]", devices(seen[i]), lists[i][2]);
        }
        BusinessViewUtil.getInstance().associateBVToUser("apitestbvc_bview.netmap,", "apitest_bvuser", "NULL");
        for (int i = 0; i < lists.length; i++) {
            // The answers must match the earlier ones text for text, so a device listed twice
            // through two views would fail here even though devices() would hide it.
            assertEquals(seen[i], ApiCall.runAs(user, lists[i][0], null, lists[i][1], lists[i][2], Arrays.copyOfRange(lists[i], 3, lists[i].length)), lists[i][2]);
        }
    }

    /**
     * Collects every distinct match of apitest-bva or apitest-bvb in the text, sorted by the
     * TreeSet, so a reply naming both in any order and any number of times gives "[apitest-bva,
     * apitest-bvb]".
     */
    private static String devices(String text)
    {
        Set<String> seen = new TreeSet<String>();
        for (Matcher m = Pattern.compile("apitest-bv[ab]").matcher(text); m.find();) {
            seen.add(m.group());
        }
        return seen.toString();
    }

    @Test
    void badAlertTypeAndMissingNotesAreRefused() throws Exception
    {
        // An unknown alertType must give error code 5009, and addNotes with an entity but no notes
        // must give 5003.
        assertEquals(5009, new JSONObject(ApiCall.run("GET", null, "/alarm", "listAlarms", "alertType", "Nonsense")).getJSONObject("error").getInt("code"));
        assertEquals(5003, new JSONObject(ApiCall.run("POST", null, "/alarm", "addNotes", "entity", "apitest_1100001")).getJSONObject("error").getInt("code"));
    }

    // J35: a workflow whose script task is triggered on two devices runs the script once per device with its values,
    // and logs both runs where RunBookLogs reads them; an unknown workflow is refused.
    @Test
    void triggerWorkflowRunsTheScriptOnEachDevice() throws Exception
    {
        // Two devices are added through TopoAPI as the program adds them; their MOIDs are then
        // read back by name.
        String[] moIDs = new String[2];
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            for (int i = 0; i < 2; i++) {
                OpManagerObject device = new OpManagerObject();
                device.setName("rbtest-" + i);
                device.setIpAddress("127.192.2.4" + i);
                device.setType("Linux");
                device.setCommunity("public");
                ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device);
                ResultSet rs = st.executeQuery("SELECT MOID FROM ManagedObject WHERE NAME='rbtest-" + i + "'");
                rs.next();
                moIDs[i] = rs.getString(1);
            }
            // Workflow 1100002 has one main task, 'Say where', whose properties give a command
            // line with the file, device and address placeholders, a script body that echoes its
            // two arguments, and the server home as working directory.
            st.executeUpdate("INSERT INTO RunBook (RBID, NAME, TRIGGERTYPE) VALUES (1100002, 'rbtest', 1)");
            st.executeUpdate("INSERT INTO RunBookTaskAssociation (ASSOCID, RBID, TASKID, NAME) VALUES (1100002, 1100002, 1, 'Say where')");
            st.executeUpdate("INSERT INTO RunBookTaskAssocMainTask (RBID, ASSOCID) VALUES (1100002, 1100002)");
            st.executeUpdate("INSERT INTO RBTaskAssocAdditionalProp (ASSOCID, PROPNAME, PROPVALUE) VALUES (1100002, 'cmdLine', 'sh ${FileName}.sh ${DeviceName} ${IPAddress}'),"
                + " (1100002, 'scriptBody', 'echo ran on $1 $2'), (1100002, 'workingDir', '" + System.getProperty("server.home") + "')");
        }
        // moID is given twice, so ApiCall passes both device ids as two values of one parameter.
        ApiCall.run("POST", null, "/alarm", "triggerWorkflow", "wfID", "1100002", "moID", moIDs[0], "moID", moIDs[1]);
        // Joins each run of the workflow to its task logs for the same device and glues the
        // messages with '|' in MOID order, so two runs give a two-part string.
        String logs = "SELECT string_agg(ld.LOGMESSAGE, '|' ORDER BY rtl.MOID) FROM RBExecution rbe JOIN RBTaskLog rtl ON rtl.EXECUTIONID=rbe.EXECUTIONID"
            + " JOIN RBLogDetails ld ON ld.LOGID=rtl.LOGID WHERE rbe.RBID=1100002 AND rtl.MOID=rbe.MOID AND rtl.TASKNAME='Say where'";
        String ran = null;
        // Waits up to 100 times 100 ms, about ten seconds, until the query returns at least two
        // messages; the runs are logged after triggerWorkflow returns.
        for (int i = 0; i < 100 && (ran == null || ran.split("\\|").length < 2); i++) {
            Thread.sleep(100);
            try (Connection c = TestServer.db(); ResultSet rs = c.createStatement().executeQuery(logs)) {
                rs.next();
                ran = rs.getString(1);
            }
        }
        assertEquals("ran on rbtest-0 127.192.2.40|ran on rbtest-1 127.192.2.41", ran);
        // An id with no RunBook row must make the call throw rather than return an answer.
        assertThrows(Exception.class, () -> ApiCall.run("POST", null, "/alarm", "triggerWorkflow", "wfID", "1100999", "moID", moIDs[0]));
    }
}
