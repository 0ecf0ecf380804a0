/*
 * Checks source suppression through the event filter. A filter on source sup-dev carries an action
 * named sup-dev60000, and a suppress event from that source starts a 60000 ms window. Events are
 * added with explicit times relative to now and counted in the Event table. An event stamped 61
 * seconds after the suppress event is stored at once without any real wait, and the sup-dev filter
 * is gone afterwards.
 */
package com.adventnet.me.opmanager.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.EventFilterAPI;
import com.adventnet.nms.server.FilterObject;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

class OpManagerActionHandlerTest
{
    /**
     * Builds a severity-2 event whose text equals its entity, stamped with the given time in ms.
     */
    private static Event event(String source, String entity, long time)
    {
        Event e = new Event();
        e.setSource(source);
        e.setEntity(entity);
        e.setText(entity);
        e.setCategory("Test");
        e.setSeverity(2);
        e.setTime(time);
        return e;
    }

    private static int stored(String entity) throws Exception
    {
        try (Connection c = TestServer.db(); PreparedStatement ps = c.prepareStatement("select count(*) from Event where ENTITY = ?")) {
            ps.setString(1, entity);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    // A source's suppress event starts its suppression (action "SOURCE" + interval): its events are dropped
    // until the interval is over; then the filter goes and the events pass again.
    @Test
    void suppressedSourceEventsAreDroppedUntilTheIntervalEnds() throws Exception
    {
        TestServer.start();
        EventFilterAPI filters = (EventFilterAPI) NmsUtil.getAPI("EventFilterAPI");
        EventAPI events = (EventAPI) NmsUtil.getAPI("EventAPI");
        FilterAction action = new FilterAction();
        // sup-dev plus 60000 gives a one-minute window: an event at now + 1000 falls inside it,
        // and one at now + 61000 falls past it.
        action.name = "sup-dev60000";
        Properties criteria = new Properties();
        criteria.setProperty("source", "sup-dev");
        filters.addFilter(new FilterObject("sup-dev", criteria, new FilterAction[] {action}));
        long now = System.currentTimeMillis();

        events.addEvent(event("sup-dev", "sup-dev_suppressEvent", now));
        events.addEvent(event("sup-dev", "sup-dev_down", now + 1000));
        // A different source at the same time is still stored, so only sup-dev is suppressed.
        events.addEvent(event("other-dev", "other-dev_down", now + 1000));
        assertEquals(1, stored("sup-dev_suppressEvent"));
        assertEquals(0, stored("sup-dev_down"));
        assertEquals(1, stored("other-dev_down"));

        events.addEvent(event("sup-dev", "sup-dev_down", now + 61000));
        assertEquals(1, stored("sup-dev_down"));
        assertEquals(0, filters.getFilters(new String[] {"sup-dev"}).length);
    }
}
