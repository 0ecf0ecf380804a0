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

    /** The name (else the address) other machines reach this server by; null when it cannot be found. */
    public static String getHostNameorIP() {
        try {
            java.net.InetAddress local = java.net.InetAddress.getLocalHost();
            String name = local.getCanonicalHostName();
            return name == null || name.length() == 0 ? local.getHostAddress() : name;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Raises an issue for the alarm in the issue tracker configured as product "JIRA" (TPIService):
     * summary and description from the profile, each dynamic field (JSON with type and value: a
     * "string" value as text, any other as a named option) and the alarm's details (customProps)
     * at the end of the description. The tracker's refusal is thrown with its status.
     */
    public static void processIssue(String profileID, java.util.HashMap<String, String> dynamicFields, java.util.HashMap<String, String> customProps, String subject, String message, Properties alertProps) throws Exception {
        String serverURL = null;
        String userName = null;
        String password = null;
        try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("SELECT SERVERURL, USERNAME, PASSWORD FROM TPIService WHERE PRODUCTNAME = ?")) {
            ps.setString(1, "JIRA");
            java.sql.ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                serverURL = rs.getString(1);
                userName = rs.getString(2);
                password = rs.getString(3);
            }
        }
        if (serverURL == null) {
            throw new com.adventnet.me.opmanager.service.tpiservice.exception.TPIException("The issue tracker is not configured (profile " + profileID + ")", 7090);
        }
        JSONObject fields = new JSONObject();
        StringBuilder description = new StringBuilder(message == null ? "" : message);
        for (java.util.Map.Entry<String, String> custom : customProps.entrySet()) {
            description.append("\n").append(custom.getKey()).append(": ").append(custom.getValue());
        }
        fields.put("summary", subject);
        fields.put("description", description.toString());
        for (java.util.Map.Entry<String, String> field : dynamicFields.entrySet()) {
            JSONObject typed = new JSONObject(field.getValue());
            Object value = typed.get("value");
            fields.put(field.getKey(), "string".equals(typed.optString("type")) ? value : new JSONObject().put("name", value));
        }
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(serverURL + "/rest/api/2/issue").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        try (java.io.OutputStream out = con.getOutputStream()) {
            out.write(new JSONObject().put("fields", fields).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        int status = con.getResponseCode();
        if (status != 200 && status != 201) {
            throw new com.adventnet.me.opmanager.service.tpiservice.exception.TPIException("The issue tracker refused the issue: " + status, status);
        }
    }
}
