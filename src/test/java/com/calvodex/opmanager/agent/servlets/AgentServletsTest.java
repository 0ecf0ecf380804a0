package com.calvodex.opmanager.agent.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentDataProcessor;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The agents' servlets (conf/web.xml, /servlets/...) as an agent calls them; agent keys 1800001-1800009. */
class AgentServletsTest
{
    private static String session;

    // An agent request: the answer is in the headers (and a body for the data request), decoded as given.
    private static HttpURLConnection call(String method, String path, byte[] body, String type) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
        }
        c.getResponseCode();
        return c;
    }

    private static String query(String sql) throws Exception
    {
        try (Connection c = TestServer.db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    // The agent's data: its session key (AGENTCOMKEY), as the agent posts it.
    private static byte[] comKey(String comKey)
    {
        return ("{\"AGENTCOMKEY\":\"" + comKey + "\"}").getBytes(StandardCharsets.UTF_16LE);
    }

    // A new agent (OPMAGENT) registers with the shared AGENT key.
    private static HttpURLConnection registration(String key, String version) throws Exception
    {
        TestServer.start();
        return registration("OPMAGENT", key, version, PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT"));
    }

    private static HttpURLConnection registration(String monagentKey, String key, String version, String comKey) throws Exception
    {
        HttpURLConnection c = call("POST", "/servlets/RegisterAgent?monagentKey=" + monagentKey + "&agentVersion=" + version + "&agentUniqueID=" + key
            + "&monagentID=agt" + key + "&monagentDNS=agt" + key + ".test&IpAddress=127.192.2.18&MACAddress=00:18:00:00:00:01&timeStamp="
            + System.currentTimeMillis() / 1000, comKey(comKey), "application/json");
        assertEquals(200, c.getResponseCode());
        assertEquals(0, c.getInputStream().readAllBytes().length);
        return c;
    }

    private static String register(String key, String version) throws Exception
    {
        HttpURLConnection c = registration(key, version);
        return c.getHeaderField("status") + "/" + c.getHeaderField("errorCode") + "/" + c.getHeaderField("agentKey");
    }

    // A new agent of the server's version (conf/agentversion.properties) registers: its row, and its session key
    // handed back in the answer, as stored.
    @BeforeAll
    static void registerAgent() throws Exception
    {
        HttpURLConnection c = registration("1800001", "1.0");
        assertEquals("success/0/1800001", c.getHeaderField("status") + "/" + c.getHeaderField("errorCode") + "/" + c.getHeaderField("agentKey"));
        assertEquals("agt1800001", query("select HOSTNAME from AgentObject where AGENTKEY = 1800001"));
        session = c.getHeaderField("AGENT_SESSIONID");
        assertFalse(session == null || session.isEmpty());
        assertEquals(session, query("select AGENTSESSIONID from AgentObject where AGENTKEY = 1800001"));
    }

    // A known agent re-registers only with its own session key; without it (or as a new agent without the shared key)
    // it is refused and its host name stays.
    @Test
    void reRegistrationNeedsTheAgentsKey() throws Exception
    {
        assertEquals("UnAuthorised User", registration("1800001", "1800001", "1.0", "not-the-key").getHeaderField("ERROR_CODE"));
        assertEquals("UnAuthorised User", registration("OPMAGENT", "1800001", "1.0", "not-the-key").getHeaderField("ERROR_CODE"));
        assertEquals("agt1800001", query("select HOSTNAME from AgentObject where AGENTKEY = 1800001"));
        HttpURLConnection c = registration("1800001", "1800001", "1.0", session);
        assertEquals("success/1800001", c.getHeaderField("status") + "/" + c.getHeaderField("agentKey"));
    }

    // An agent registering from a managed device's address is mapped to that device.
    @Test
    void agentIsMappedToTheDeviceOfItsAddress() throws Exception
    {
        OpManagerObject device = new OpManagerObject();
        device.setName("agtdev1800005.test");
        device.setIpAddress("127.192.2.185");
        device.setMoID(1800005L);
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device);
        HttpURLConnection c = call("POST", "/servlets/RegisterAgent?monagentKey=OPMAGENT&agentVersion=1.0&agentUniqueID=1800005&monagentID=agt1800005"
            + "&monagentDNS=other1800005.test&IpAddress=127.192.2.185&MACAddress=00:18:00:00:00:05&timeStamp=" + System.currentTimeMillis() / 1000,
            comKey(PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT")), "application/json");
        assertEquals("success", c.getHeaderField("status"));
        assertEquals("1800005", query("select DEFAULTMAPPINGID from AgentVsMOMappings where AGENTID = 1800005"));
    }

    // An agent of an older version is told to stop, and is not registered.
    @Test
    void olderAgentIsTerminated() throws Exception
    {
        assertEquals("failure/TERMINATE_AGENT/", register("1800002", "0.9"));
        assertEquals(null, query("select HOSTNAME from AgentObject where AGENTKEY = 1800002"));
    }

    private static HttpURLConnection status(String key, String status, String comKey) throws Exception
    {
        return call("POST", "/servlets/StatusUpdateServlet?agentKey=" + key + "&agentStatus=" + status, comKey(comKey), "application/json");
    }

    // A status post with the session key the registration answered changes the agent's state, for each of two
    // agents; a wrong key is refused and changes nothing.
    @Test
    void statusUpdate() throws Exception
    {
        HttpURLConnection refused = status("1800001", "AGENT_NOT_COMMUNICATED", "not-the-key");
        assertEquals("UnAuthorised User", refused.getHeaderField("ERROR_CODE"));
        assertEquals("5", query("select STATUS from AgentObject where AGENTKEY = 1800001"));
        assertEquals(200, status("1800001", "AGENT_DOWN", session).getResponseCode());
        assertEquals("3", query("select STATUS from AgentObject where AGENTKEY = 1800001"));
        status("1800001", "AGENT_UP", session);
        assertEquals("5", query("select STATUS from AgentObject where AGENTKEY = 1800001"));
        String second = registration("1800005", "1.0").getHeaderField("AGENT_SESSIONID");
        assertEquals("UnAuthorised User", status("1800005", "AGENT_DOWN", session).getHeaderField("ERROR_CODE"));
        assertEquals(200, status("1800005", "AGENT_DOWN", second).getResponseCode());
        assertEquals("3", query("select STATUS from AgentObject where AGENTKEY = 1800005"));
    }

    // The agent asks for its jobs with its session key: the request queued for it comes back once, and its contact
    // time is kept; a wrong or missing key gets nothing.
    @Test
    void dataRequest() throws Exception
    {
        assertTrue(AgentUtil.sendRequestType("1800001", "RESTART_AGENT"));
        String path = "/servlets/DataAgentHandlerServlet?agentKey=1800001&operation=MONITORING";
        HttpURLConnection refused = call("POST", path, comKey("not-the-key"), "application/json");
        assertEquals("UnAuthorised User", refused.getHeaderField("ERROR_CODE"));
        assertEquals("UnAuthorised User", call("GET", path, null, null).getHeaderField("ERROR_CODE"));
        HttpURLConnection c = call("POST", path, comKey(session), "application/json");
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_16LE);
        assertTrue(body.contains("\"REQUEST_TYPE\":\"RESTART_AGENT\""), body);
        assertTrue(AgentAvailabilityHandler.agentVsTimeMap.containsKey("1800001"));
        assertEquals(0, call("POST", path, comKey(session), "application/json").getInputStream().readAllBytes().length);
    }

    // An uploaded data archive is stored and handed to the data processor, which takes its entries.
    @Test
    void fileUploadReachesTheProcessor() throws Exception
    {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("data_1800001_1.txt"));
            out.write("{\"AGENTKEY\":\"1800001\"}".getBytes(StandardCharsets.UTF_16LE));
        }
        int before = AgentDataProcessor.processedFileCount + AgentDataProcessor.processingFailedCount;
        String path = "/servlets/FileCollector?AGENTKEY=1800001&FILENAME=agent_1800001.zip&AGENTCOMKEY=";
        assertEquals("UnAuthorised User", call("POST", path + "not-the-key", zip.toByteArray(), "application/octet-stream").getHeaderField("ERROR_CODE"));
        HttpURLConnection c = call("POST", path + session, zip.toByteArray(), "application/octet-stream");
        assertEquals(200, c.getResponseCode());
        assertEquals(null, c.getHeaderField("ERROR_CODE"));
        long end = System.currentTimeMillis() + 15000;
        while (AgentDataProcessor.processedFileCount + AgentDataProcessor.processingFailedCount == before && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(AgentDataProcessor.processedFileCount + AgentDataProcessor.processingFailedCount > before);
    }

    // The file monitor's "file contains" alert raises the event on the agent's device and stores the monitor's status.
    @Test
    void fileMonitorAlert() throws Exception
    {
        OpManagerObject device = new OpManagerObject();
        device.setName("agt1800003.test");
        device.setIpAddress("127.192.2.183");
        device.setCategory("Server");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device);
        String key3 = registration("1800003", "1.0").getHeaderField("AGENT_SESSIONID"), key4 = registration("1800004", "1.0").getHeaderField("AGENT_SESSIONID");
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            st.executeUpdate("update AgentVsMOMappings set MOID = (select MOID from ManagedObject where NAME = 'agt1800003.test') where AGENTID = 1800003");
            st.executeUpdate("insert into filemonitors (FILEMONITORID, MONITORNAME, FILEPATH) values (1800003, 'app log', '/var/log/app.log')");
            st.executeUpdate("insert into FILECONTAINSVALUES values (1800003, 'ERROR', '$MONITOR has $CURRENTVALUE', '1')");
            st.executeUpdate("insert into FILECONTAINSASSOCIATION values (1800003, 1800003)");
        }
        String alert = "/servlets/AgentActionServlet?operation=triggerFileMonitoringAlert&monitorId=1800003&message=x&alarmSeverity=2&agentKey=";
        // An agent without a device raises nothing.
        assertEquals("", new String(call("POST", alert + "1800004", comKey(key4), "application/json").getInputStream().readAllBytes()).trim());
        assertEquals("UnAuthorised User", call("POST", alert + "1800003", comKey(key4), "application/json").getHeaderField("ERROR_CODE"));
        assertEquals(null, query("select TEXT from Event where ENTITY = 'FileMonitor_FileContains_1800003'"));
        assertEquals("SUCCESS", new String(call("POST", alert + "1800003", comKey(key3), "application/json").getInputStream().readAllBytes()).trim());
        assertEquals("app log has 'ERROR'", query("select TEXT from Event where ENTITY = 'FileMonitor_FileContains_1800003'"));
        assertEquals("2", query("select STATUS from filemonitorstatus where FILEMONITORID = 1800003 and INSTANCE = 'FileContains'"));
    }
}
