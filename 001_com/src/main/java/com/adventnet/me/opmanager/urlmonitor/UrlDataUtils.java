/*
 * Reads the URL monitors for a web view with one SQL join of UrlObject and ManagedObject,
 * optionally filtered by the numeric status in the request's severity parameter. Each row becomes
 * a Properties entry in a Vector. Errors are logged, and the caller gets the rows collected up to
 * that point, which is an empty Vector if the query itself fails.
 */
package com.adventnet.me.opmanager.urlmonitor;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * The URL monitors as the views list them.
 */
public class UrlDataUtils
{
    private static UrlDataUtils urlDataUtils = null;

    public static synchronized UrlDataUtils getInstance()
    {
        if (urlDataUtils == null) {
            urlDataUtils = new UrlDataUtils();
        }
        return urlDataUtils;
    }

    /**
     * The URL monitors (UrlObject with its ManagedObject), of the request's severity when it names one: name,
     * displayName, url, severity and statusStr of each, by display name.
     */
    public Vector getMapProperties(HttpServletRequest request)
    {
        Vector list = new Vector();
        String severity = request.getParameter("severity");
        // The WHERE clause is added only when the request has a severity parameter, and its value
        // is bound as a parameter rather than concatenated into the SQL.
        String query = "SELECT mo.NAME, mo.DISPLAYNAME, u.URL, mo.STATUS FROM UrlObject u JOIN ManagedObject mo ON mo.NAME = u.NAME" + (severity != null ? " WHERE mo.STATUS = ?" : "") + " ORDER BY mo.DISPLAYNAME";
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
            if (severity != null) {
                // The severity value is trimmed and parsed as an integer; a non-numeric value
                // throws, the catch logs it, and an empty list is returned.
                ps.setInt(1, Integer.parseInt(severity.trim()));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Properties prop = new Properties();
                    prop.setProperty("name", rs.getString(1));
                    // String.valueOf stores "null" for a null column, because Properties rejects
                    // null values.
                    prop.setProperty("displayName", String.valueOf(rs.getString(2)));
                    prop.setProperty("url", String.valueOf(rs.getString(3)));
                    prop.setProperty("severity", String.valueOf(rs.getInt(4)));
                    // The status text is looked up under the key "webclient.status.<status>", so
                    // status 1 uses "webclient.status.1".
                    prop.setProperty("statusStr", NmsUtil.GetString("webclient.status." + rs.getInt(4)));
                    list.add(prop);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "UrlDataUtils: cannot read the URL monitors", e);
        }
        return list;
    }
}
