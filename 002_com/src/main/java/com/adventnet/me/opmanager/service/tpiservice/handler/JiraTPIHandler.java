package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The issue-tracker ticket action: the dynamic fields of a "Log a ticket" profile
 * (LogaTicketDynamicFields: one row per field key "JOP_...", with its type and value).
 */
public class JiraTPIHandler {
    private static JiraTPIHandler handle = null;

    public static JiraTPIHandler getInstance() {
        if (JiraTPIHandler.handle == null) {
            synchronized (JiraTPIHandler.class) {
                JiraTPIHandler.handle = ((JiraTPIHandler.handle == null) ? new JiraTPIHandler() : JiraTPIHandler.handle);
            }
        }
        return JiraTPIHandler.handle;
    }

    /** The dynamic field rows of the profile. */
    public Iterator<Row> getDFFields(String profileID) throws Exception {
        DataObject dObj = DataAccess.get("LogaTicketDynamicFields", new Criteria(new Column("LogaTicketDynamicFields", "PROFILEID"), Long.valueOf(profileID), 0));
        return dObj.getRows("LogaTicketDynamicFields");
    }

    public void deleteDFFields(String profileID) throws Exception {
        DataAccess.delete(new Criteria(new Column("LogaTicketDynamicFields", "PROFILEID"), Long.valueOf(profileID), 0));
    }

    /** Stores each "JOP_" property of the profile (a JSON object with type and value) as a dynamic field. */
    public void addDFFields(Properties notifProp) throws Exception {
        Long profileID = Long.valueOf(notifProp.get("PROFILEID").toString());
        DataObject data = DataAccess.constructDataObject();
        Enumeration<?> keys = notifProp.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith("JOP_")) {
                JSONObject valueObj = new JSONObject(notifProp.getProperty(key));
                Row row = new Row("LogaTicketDynamicFields");
                row.set("PROFILEID", profileID);
                row.set("KEY", key);
                row.set("TYPE", valueObj.get("type") + "");
                row.set("VALUE", valueObj.get("value") + "");
                data.addRow(row);
            }
        }
        DataAccess.add(data);
    }
}
