/*
 * Keeps one shared instance and adds custom field definitions as rows of CustomFieldsDefinition.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;

/**
 * The custom fields (user defined properties) of devices (object type 1) and interfaces (object type 2),
 * kept in CustomFieldsDefinition.
 */
public class CustomFieldsUtil {

    private static CustomFieldsUtil customFieldsUtil = null;

    /**
     * Synchronized so that threads making the first call at the same time get one shared instance,
     * not one each.
     */
    public static synchronized CustomFieldsUtil getInstance() {
        if (customFieldsUtil == null) {
            customFieldsUtil = new CustomFieldsUtil();
        }
        return customFieldsUtil;
    }

    /**
     * Each call inserts one new row, and the statement is closed by try-with-resources. A failing
     * insert is not logged here; its exception goes to the caller.
     */
    public void addNewField(String fieldName, String fieldType, int maxLength, String description, int objectType) throws Exception {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into CustomFieldsDefinition (FIELDNAME, FIELDTYPE, MAXLENGTH, DESCRIPTION, OBJECTTYPE) values (?,?,?,?,?)")) {
            ps.setString(1, fieldName);
            ps.setString(2, fieldType);
            ps.setInt(3, maxLength);
            ps.setString(4, description);
            ps.setInt(5, objectType);
            ps.executeUpdate();
        }
    }
}
