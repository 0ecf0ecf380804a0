// Stand-in for the host fault framework's EventAPI (registered as host API "EventAPI"): an added event is
// kept in the Event table (with its type, the EVENTTYPE of its properties) and turned into the alarm of its entity through the AlertAPI (severity 5 clears it).
package com.adventnet.nms.eventdb;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class EventAPI
{
    public void addEvent(Event event) throws Exception
    {
        if (event.getTime() == 0) {
            event.setTime(System.currentTimeMillis());
        }
        EventFilterAPI filterAPI = (EventFilterAPI) NmsUtil.getAPI("EventFilterAPI");
        if (filterAPI != null) {
            event = filterAPI.applyFilters(event);
            if (event == null) {
                return;
            }
        }
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO Event (SOURCE, ENTITY, TEXT, CATEGORY, SEVERITY, TTIME, EVENTTYPE) VALUES (?, ?, ?, ?, ?, ?, ?) RETURNING ID")) {
            ps.setString(1, event.getSource());
            ps.setString(2, event.getEntity());
            ps.setString(3, event.getText());
            ps.setString(4, event.getCategory());
            ps.setInt(5, event.getSeverity());
            ps.setLong(6, event.getTime());
            ps.setString(7, event.getProperties().getProperty("EVENTTYPE"));
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                event.setId(rs.getInt(1));
            }
        }
        EventMgr.emgr.countEvent(event.getCategory());
        AlertAPI alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
        if (alertAPI != null) {
            alertAPI.processEvent(event);
        }
    }

    /** The events whose columns equal the given properties (column name to value). */
    public Vector getObjects(String type, Properties match) throws Exception
    {
        StringBuilder sql = new StringBuilder("SELECT ID, SOURCE, ENTITY, TEXT, CATEGORY, SEVERITY, TTIME FROM Event WHERE 1=1");
        Vector values = new Vector();
        for (Enumeration e = match.propertyNames(); e.hasMoreElements();) {
            String col = (String) e.nextElement();
            if (!col.matches("\\w+")) {
                continue;
            }
            sql.append(" AND ").append(col).append("=?");
            values.add(match.getProperty(col));
        }
        Vector events = new Vector();
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                ps.setString(i + 1, (String) values.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Event event = new Event();
                    event.setId(rs.getInt(1));
                    event.setSource(rs.getString(2));
                    event.setEntity(rs.getString(3));
                    event.setText(rs.getString(4));
                    event.setCategory(rs.getString(5));
                    event.setSeverity(rs.getInt(6));
                    event.setTime(rs.getLong(7));
                    events.add(event);
                }
            }
        }
        return events;
    }

    public int getTotalEventCount() throws Exception
    {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM Event")) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
