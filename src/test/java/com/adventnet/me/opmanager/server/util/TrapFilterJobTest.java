/*
 * Feeds SNMP traps into the running server's trap input and checks what the registered filters and
 * parsers make of them. Most tests call TrapInput.processTrap directly with a PDU built by trap(),
 * then read the result from the returned PDU, from AlertAPI or from tables. One test sends a real
 * v2c trap over UDP to the server's trap port with snmp4j, so the receiving side runs as well.
 * Under the order-annotation orderer, the method marked Order(1) runs before the unnumbered ones.
 * Effects that arrive later are awaited with sleep loops capped by a round count.
 */
package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.OpManagerTrapParserInfo;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.eventdb.TrapInput;
import com.adventnet.nms.eventdb.TrapUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import testsupport.TestServer;

/** Traps through the registered trap filters: the device's encoding, IP SLA reactions, and the trap-based discovery. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrapFilterJobTest
{
    /**
     * Sets both the agent address and the remote host to the given address, and adds one varbind
     * with the given OID and value.
     */
    private static SnmpPDU trap(String agent, String oid, SnmpVar value)
    {
        SnmpPDU pdu = new SnmpPDU();
        pdu.setAgentAddr(agent);
        pdu.setRemoteHost(agent);
        pdu.addVariableBinding(new SnmpVarBind(new SnmpOID(oid), value));
        return pdu;
    }

    // first: the discovery of one address holds the trap discovery scheduler for its wait time
    @Test
    @Order(1)
    void trapFromAnUnknownSourceStartsItsDiscovery() throws Exception
    {
        TestServer.start();
        EventMgr.emgr.getTrapInput().processTrap(trap("127.61.0.150", ".1.3.6.1.2.1.1.5.0", new SnmpString("x")));
        // Polls up to 150 times at 100 ms, about fifteen seconds, until the address shows up in
        // TrapDiscovery's list.
        for (int i = 0; i < 150 && !TrapDiscovery.tempThreadList.contains("127.61.0.150"); i++) {
            Thread.sleep(100);
        }
        assertTrue(TrapDiscovery.tempThreadList.contains("127.61.0.150"), "the unknown address waits for its discovery");
    }

    @Test
    void stringsAreReadInTheSendingDevicesEncoding() throws Exception
    {
        TestServer.start();
        OpManagerObject device = new OpManagerObject();
        device.setName("trapdev.test");
        device.setIpAddress("127.61.0.5");
        // The device's encoding is UTF-8, so its string varbinds are expected to be read as UTF-8.
        device.setEncoding("UTF-8");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device);
        // The four characters encode to five bytes, because é takes two bytes in UTF-8.
        byte[] utf8 = "caf\u00e9".getBytes(StandardCharsets.UTF_8);
        // processTrap returns the PDU as the filters left it. Its first varbind must read back as
        // the four-character text.
        SnmpPDU passed = EventMgr.emgr.getTrapInput().processTrap(trap("127.61.0.5", ".1.3.6.1.2.1.1.5.0", new SnmpString(utf8)));
        assertEquals("caf\u00e9", passed.getVariable(0).toString());
        // and so after a restart (the topology read back from the database)
        OpManagerTrapFilter restarted = new OpManagerTrapFilter();
        restarted.tApi = new TopoAPI();
        assertEquals("caf\u00e9", ((SnmpPDU) restarted.applyTrapFilter(trap("127.61.0.5", ".1.3.6.1.2.1.1.5.0", new SnmpString(utf8)))).getVariable(0).toString());

        // A trap from an unknown device passes unchanged.
        passed = EventMgr.emgr.getTrapInput().processTrap(trap("127.61.0.99", ".1.3.6.1.2.1.1.5.0", new SnmpString(utf8)));
        assertEquals(new String(utf8, StandardCharsets.ISO_8859_1), passed.getVariable(0).toString());
    }

    /** A trap parser stored in the TrapParsers table makes the event of the trap it matches, until it is deleted. */
    @Test
    void storedTrapParserMakesItsEventUntilDeleted() throws Exception
    {
        TestServer.start();
        OpManagerObject device = new OpManagerObject();
        device.setName("fandev.test");
        device.setIpAddress("127.0.0.72");
        device.setCategory("Server");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device);
        String id;
        // The parser matches its enterprise OID. $Source and $SourceMO(category) are filled from
        // the device, which yields the text 'Fan failed on fandev.test', the entity
        // fandev.test_Fan and the category Server asserted below. RETURNING gives the generated id
        // that is used for the deletion later.
        try (java.sql.Connection c = TestServer.db(); java.sql.ResultSet rs = c.createStatement().executeQuery("INSERT INTO TrapParsers (NAME, TEXTDEFN, SOURCEDEFN, STATUS, SEVERITY, ENTITY, CATEGORY, ENTERPRISE)"
                + " VALUES ('FanFail', 'Fan failed on $Source', '$Source', true, 2, '$Source_Fan', '$SourceMO(category)', '1.3.6.1.4.1.1961.0.1') RETURNING PARSERID")) {
            rs.next();
            id = rs.getString(1);
        }
        TrapInput input = EventMgr.emgr.getTrapInput();
        // The trap input sees the new row only after its parsers are reloaded from the table.
        input.setTrapParsers(input.cti.loadParsers());
        SnmpPDU fan = new SnmpPDU();
        fan.setAgentAddr("127.0.0.72");
        // The varbind's value is the parser's enterprise OID, written with a leading dot, while
        // the stored column has none.
        fan.addVariableBinding(new SnmpVarBind(new SnmpOID(".1.3.6.1.6.3.1.1.4.1.0"), new SnmpOID(".1.3.6.1.4.1.1961.0.1")));
        input.processTrap(fan);
        // The alarm is looked up by the entity the parser built, the device name plus _Fan.
        Alert alert = ((AlertAPI) NmsUtil.getAPI("AlertAPI")).getAlert("fandev.test_Fan");
        assertNotNull(alert, "the stored parser made the trap's event");
        assertEquals("Fan failed on fandev.test", alert.getMessage());
        assertEquals("Server", alert.getCategory());
        // The alarm's EVENTTYPE property must carry the parser's name, FanFail.
        assertEquals("FanFail", alert.getProperties().getProperty("EVENTTYPE"), "the help-desk ticket reads the parser as the alarm's type");
        // a v1 trap with no varbinds, on which the IP SLA filter fails, still reaches the parser
        ((AlertAPI) NmsUtil.getAPI("AlertAPI")).deleteAlert("fandev.test_Fan");
        // The first alarm was deleted just above, so an alarm found after this trap can only come
        // from it.
        SnmpPDU v1 = new SnmpPDU();
        v1.setAgentAddr("127.0.0.72");
        // This trap carries its enterprise in the PDU header and adds no varbinds.
        v1.setEnterprise(".1.3.6.1.4.1.1961.0.1");
        input.processTrap(v1);
        assertNotNull(((AlertAPI) NmsUtil.getAPI("AlertAPI")).getAlert("fandev.test_Fan"), "the v1 trap passed the failing filter");

        // No reload follows before the next trap, so the final assert needs the deletion to reach
        // the trap input's live parser list.
        assertTrue(OpManagerTrapParserInfo.getInstance().deleteTrapParserByID(new String[] {id}));
        ((AlertAPI) NmsUtil.getAPI("AlertAPI")).deleteAlert("fandev.test_Fan");
        // The same fan PDU is processed again, after the alarm was deleted a second time.
        input.processTrap(fan);
        assertNull(((AlertAPI) NmsUtil.getAPI("AlertAPI")).getAlert("fandev.test_Fan"), "a deleted parser makes no event");
    }

    /** An IP SLA reaction trap raises the operation's alarm on the device of the agent, which its profile on IP SLA monitors notifies. */
    @Test
    void ipSlaTrapRaisesTheOperationsAlarm() throws Exception
    {
        // The device is named sladev.test at 127.61.0.7. The alarm entity and the profile
        // association below both use that name.
        TestServer.start();
        OpManagerObject device = new OpManagerObject();
        device.setName("sladev.test");
        device.setIpAddress("127.61.0.7");
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).addObject(device);
        try (java.sql.Connection c = TestServer.db(); java.sql.Statement st = c.createStatement()) {
            // Builds a Web Alarm profile for user 2900041 through plain SQL. Its criteria cover
            // all IP SLA monitors, and its association ties it to the device by name. The second
            // statement string holds two inserts separated by a semicolon.
            st.executeUpdate("INSERT INTO NotificationProfile (PROFILEID, PROFILENAME, ACTIONNAME, STATUS) VALUES (2900041, 'slaWebAlarm', 'Web Alarm', TRUE)");
            st.executeUpdate("INSERT INTO WebAlarmProfile (PROFILEID, SOUNDFILE) VALUES (2900041, ''); INSERT INTO WebAlarmProfileUserMapping (PROFILEID, USER_ID) VALUES (2900041, 2900041)");
            st.executeUpdate("INSERT INTO ProfileCriteria (CRITERIAID, CRITERIANAME, IPSLAMONITOR) VALUES (2900041, 'slaMonitors', 'all')");
            st.executeUpdate("INSERT INTO ProfileAssociation (ID, AGENT, PROFILEID, CRITERIAID) VALUES (2900041, 'sladev.test', 2900041, 2900041)");
        }
        // a linkDown trap passes the IP SLA filter too, and makes no IP SLA event
        EventMgr.emgr.getTrapInput().processTrap(trap("127.61.0.8", ".1.3.6.1.2.1.2.2.1.1.3", new SnmpString("3")));
        // a v2c trap sent by the device to the trap port: the trap receiver names its sender as its agent
        PDU pdu = new PDU();
        // A v2c TRAP with two varbinds whose OIDs end in 17. The alarm entity checked below is the
        // device name plus _IPSLA_17.
        pdu.setType(PDU.TRAP);
        pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.9.9.42.1.2.19.1.2.17"), new Integer32(7)));
        pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.9.9.42.1.2.19.1.10.17"), new Integer32(1)));
        // Targets loopback at the port the server's trap receiver listens on, with the community
        // public.
        CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + TrapUtil.getInstance().getTrapPort()), new OctetString("public"));
        target.setVersion(SnmpConstants.version2c);
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.61.0.7/0")))) {
            snmp.send(pdu, target);
        }
        AlertAPI alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        Alert alert = null;
        // Up to 50 polls at 100 ms, about five seconds, until the alarm appears.
        for (int i = 0; i < 50 && alert == null; i++) {
            Thread.sleep(100);
            alert = alertAPI.getAlert("sladev.test_IPSLA_17");
        }
        assertNotNull(alert, "no alarm for the IP SLA operation");
        assertEquals(1, alert.getSeverity());
        // The message is printed if the Timeout text is missing.
        assertTrue(alert.getMessage().contains("Timeout"), alert.getMessage());
        int notified = 0;
        // The web alarm row is written after the alarm, so it gets its own wait of up to five
        // seconds.
        for (int i = 0; i < 50 && notified == 0; i++) {
            Thread.sleep(100);
            // Counts WebAlarms rows for the operation's entity under the profile id 2900041
            // inserted above.
            try (java.sql.Connection c = TestServer.db(); java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM WebAlarms WHERE ENTITY = 'sladev.test_IPSLA_17' AND PROFILEID = 2900041")) {
                rs.next();
                notified = rs.getInt(1);
            }
        }
        assertEquals(1, notified, "the profile on IP SLA monitors notifies the alarm");
        try (java.sql.Connection c = TestServer.db(); java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM Event WHERE SOURCE = '127.61.0.8'")) {
            rs.next();
            assertEquals(0, rs.getInt(1), "no IP SLA event for a trap that is not one");
        }
    }
}
