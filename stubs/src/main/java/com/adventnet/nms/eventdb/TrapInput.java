// Stand-in for the host framework's trap input: the registered trap filters (register with
// "TrapInput addTrapFilter CLASS" through EventMgr) and trap parsers. A received trap passes the
// filters in order; a trap no filter dropped becomes the events its parsers make, added through the
// EventAPI. A trap from a source that is no managed device goes to the trap-based discovery, when registered.
package com.adventnet.nms.eventdb;

import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.snmp2.SnmpPDU;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrapInput
{
    /** Where the trap parsers come from: loadParsers gives the parsers registered so far. */
    public final ParserLoader cti = new ParserLoader();
    private final List<TrapFilter> filters = new CopyOnWriteArrayList<>();
    private volatile Vector trapParsers = new Vector();
    private volatile com.adventnet.me.opmanager.server.util.TrapDiscovery trapDiscovery;

    public class ParserLoader
    {
        private final Vector registered = new Vector();

        public synchronized void addParser(TrapParser parser) { registered.add(parser); }

        public synchronized Vector loadParsers() { return new Vector(registered); }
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
            current = f.applyTrapFilter((SnmpPDU) current);
            if (current == null) {
                return null;
            }
        }
        SnmpPDU passed = (SnmpPDU) current;
        EventAPI eventAPI = (EventAPI) NmsUtil.getAPI("EventAPI");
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
