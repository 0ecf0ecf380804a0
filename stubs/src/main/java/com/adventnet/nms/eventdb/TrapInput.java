// Stand-in for the host framework's trap input: the registered trap filters (register with
// "TrapInput addTrapFilter CLASS" through EventMgr) and the trap parsers stored in the TrapParsers table. A received
// trap passes the filters in order (past one that fails); a trap no filter dropped becomes the events its parsers make, added through the
// EventAPI. A trap from a source that is no managed device goes to the trap-based discovery, when registered.
package com.adventnet.nms.eventdb;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.snmp2.SnmpPDU;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrapInput
{
    /** Where the trap parsers come from: loadParsers reads the enabled ones stored in the TrapParsers table. */
    public final ParserLoader cti = new ParserLoader();
    private final List<TrapFilter> filters = new CopyOnWriteArrayList<>();
    // read from the table at the first trap, and again at each reload (setTrapParsers)
    private volatile Vector trapParsers = null;
    private volatile com.adventnet.me.opmanager.server.util.TrapDiscovery trapDiscovery;

    public class ParserLoader
    {
        public Vector loadParsers()
        {
            Vector parsers = new Vector();
            try (Connection c = RelationalAPI.getInstance().getConnection();
                 ResultSet rs = c.createStatement().executeQuery("SELECT * FROM TrapParsers WHERE STATUS ORDER BY PARSERID")) {
                while (rs.next()) {
                    parsers.add(new StoredParser(rs));
                }
            } catch (Exception e) {
                NmsLogMgr.EVENTERR.fail("Cannot read the trap parsers", e);
            }
            return parsers;
        }
    }

    /**
     * A stored parser: it matches a trap whose enterprise (a v2c trap's snmpTrapOID), generic and specific type equal
     * those it sets, and makes its event from its definitions, where $Source is the trap's device (else its address)
     * and $SourceMO(property) a property of that device; the event's type is the parser's name.
     */
    static class StoredParser implements TrapParser
    {
        private final Properties row = new Properties();

        StoredParser(ResultSet rs) throws Exception
        {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                if (rs.getObject(i) != null) {
                    row.setProperty(rs.getMetaData().getColumnName(i).toUpperCase(), rs.getObject(i).toString());
                }
            }
        }

        public Event parse(SnmpPDU pdu)
        {
            String enterprise = pdu.getEnterprise();
            for (int i = 0; enterprise == null && i < pdu.getVariableBindings().size(); i++) {
                enterprise = pdu.getObjectID(i).toString().equals(".1.3.6.1.6.3.1.1.4.1.0") ? pdu.getVariable(i).toString() : null;
            }
            if (!matches("ENTERPRISE", enterprise) || !matches("GENERICTYPE", String.valueOf(pdu.getTrapType())) || !matches("SPECIFICTYPE", String.valueOf(pdu.getSpecificType()))) {
                return null;
            }
            String address = pdu.getAgentAddr() != null ? pdu.getAgentAddr() : pdu.getRemoteHost();
            com.adventnet.nms.topodb.TopoAPI topo = (com.adventnet.nms.topodb.TopoAPI) NmsUtil.getAPI("TopoAPI");
            String device = topo == null ? null : topo.getNodeNameByIP(address);
            Properties mo = device == null ? new Properties() : topo.getPropertiesOfObject(device);
            String source = device != null ? device : address;
            Event event = new Event();
            event.setSource(fill(row.getProperty("SOURCEDEFN", "$Source"), source, mo));
            event.setEntity(fill(row.getProperty("ENTITY", "$Source_Trap"), source, mo));
            event.setText(fill(row.getProperty("TEXTDEFN", ""), source, mo));
            event.setCategory(fill(row.getProperty("CATEGORY", ""), source, mo));
            event.setSeverity(Integer.parseInt(row.getProperty("SEVERITY", "4")));
            event.getProperties().setProperty("ALARMCODE", "Trap-" + row.getProperty("NAME"));
            event.getProperties().setProperty("EVENTTYPE", row.getProperty("NAME"));
            return event;
        }

        private boolean matches(String column, String value)
        {
            String want = row.getProperty(column);
            return want == null || want.equals(value) || ("." + want).equals(value);
        }

        private static String fill(String definition, String source, Properties mo)
        {
            Matcher m = Pattern.compile("\\$SourceMO\\((\\w+)\\)|\\$Source").matcher(definition);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) != null ? mo.getProperty(m.group(1), "") : source));
            }
            return m.appendTail(out).toString();
        }
    }

    public void addTrapFilter(TrapFilter filter)
    {
        if (!filters.contains(filter)) {
            filters.add(filter);
        }
    }

    public void setTrapParsers(Vector parsers) { trapParsers = parsers == null ? new Vector() : parsers; }

    public void setTrapDiscovery(com.adventnet.me.opmanager.server.util.TrapDiscovery discovery) { trapDiscovery = discovery; }

    /**
     * Hands a trap whose source (agent address, else the sending host) is no managed device to the trap-based
     * discovery, when one is registered; runs the trap through the filters, then adds the events of the parsers;
     * returns the PDU that passed, or null.
     */
    public SnmpPDU processTrap(SnmpPDU pdu)
    {
        com.adventnet.me.opmanager.server.util.TrapDiscovery discovery = trapDiscovery;
        String source = pdu.getAgentAddr() != null ? pdu.getAgentAddr() : pdu.getRemoteHost();
        com.adventnet.nms.topodb.TopoAPI topo = (com.adventnet.nms.topodb.TopoAPI) NmsUtil.getAPI("TopoAPI");
        if (discovery != null && source != null && topo != null && topo.getNodeNameByIP(source) == null) {
            discovery.initiateTrapBasedDiscovery(source);
        }
        Object current = pdu;
        for (TrapFilter f : filters) {
            try {
                current = f.applyTrapFilter((SnmpPDU) current);
            } catch (Exception e) {
                NmsLogMgr.EVENTERR.fail("The trap filter " + f.getClass().getName() + " failed; the trap goes on past it", e);
            }
            if (current == null) {
                return null;
            }
        }
        SnmpPDU passed = (SnmpPDU) current;
        EventAPI eventAPI = (EventAPI) NmsUtil.getAPI("EventAPI");
        if (trapParsers == null) {
            trapParsers = cti.loadParsers();
        }
        for (Object p : trapParsers) {
            Event event = ((TrapParser) p).parse(passed);
            if (event != null && eventAPI != null) {
                try {
                    eventAPI.addEvent(event);
                } catch (Exception e) {
                    NmsLogMgr.EVENTERR.fail("Cannot add the event of a trap", e);
                }
            }
        }
        return passed;
    }
}
