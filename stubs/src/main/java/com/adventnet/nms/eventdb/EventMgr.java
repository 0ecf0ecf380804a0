// Stand-in for the host framework's event manager (com.adventnet.nms.eventdb.EventMgr.emgr): counts
// the events added per category between reads, hands out the fault manager and the trap input.
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.FaultMgr;

import java.util.HashMap;
import java.util.Map;

public class EventMgr
{
    public static EventMgr emgr = new EventMgr();
    private static final FaultMgr faultMgr = new FaultMgr();
    private final TrapInput trapInput = new TrapInput();
    private Map<String, Long> eventCount = new HashMap<>();

    public static FaultMgr getFaultMgr() { return faultMgr; }

    public TrapInput getTrapInput() { return trapInput; }

    /** Registers a trap filter with the trap input (the start registers filters through the "EventMgr" API). */
    public void addTrapFilter(TrapFilter filter) { emgr.getTrapInput().addTrapFilter(filter); }

    /** Registers the program's trap-based discovery with the trap input ("EventMgr setTrapDiscovery CLASS"). */
    public void setTrapDiscovery(com.adventnet.me.opmanager.server.util.TrapDiscovery discovery) { emgr.getTrapInput().setTrapDiscovery(discovery); }

    /** Counts one added event under its category. */
    public synchronized void countEvent(String category)
    {
        eventCount.merge(category == null ? "Unknown" : category, 1L, Long::sum);
    }

    /** The events counted per category since the last call. */
    public synchronized Map<String, Long> getAndClearEventCount()
    {
        Map<String, Long> counts = eventCount;
        eventCount = new HashMap<>();
        return counts;
    }
}
