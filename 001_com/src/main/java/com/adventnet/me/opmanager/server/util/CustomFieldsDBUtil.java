package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Device custom fields: each field (CustomFieldsDefinition) is stored in the column of
 * CustomFieldsForDevices named by its alias (FieldsMetaData, through RelationshipTable).
 */
public class CustomFieldsDBUtil {

    private static CustomFieldsDBUtil cfUtil = null;

    private CustomFieldsDBUtil() {
    }

    public static synchronized CustomFieldsDBUtil getInstance() {
        if (cfUtil == null) {
            cfUtil = new CustomFieldsDBUtil();
        }
        return cfUtil;
    }

    /** Field name against its alias (column) name, for the device fields among fieldNames. */
    public HashMap<String, String> getCustomFieldAliasNames(String[] fieldNames) {
        HashMap<String, String> fieldVsAlias = new HashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select FIELDNAME, ALIASNAME from CustomFieldsDefinition INNER JOIN RelationshipTable ON CustomFieldsDefinition.CUSTOMFIELDID=RelationshipTable.CUSTOMFIELDID INNER JOIN FieldsMetaData ON RelationshipTable.ID=FieldsMetaData.ID where CustomFieldsDefinition.OBJECTTYPE = 1 and CustomFieldsDefinition.FIELDNAME = ?");
            for (int i = 0; i < fieldNames.length; i++) {
                ps.setString(1, fieldNames[i]);
                rs = ps.executeQuery();
                if (rs.next()) {
                    fieldVsAlias.put(rs.getString(1), rs.getString(2));
                }
                rs.close();
                rs = null;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CustomFieldsDBUtil: cannot read the custom field aliases", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return fieldVsAlias;
    }

    /**
     * True when the device's custom field (column aliasName of tableName) is still empty, so that
     * a value found by discovery may fill it; false when it holds a value or there is no such field.
     */
    public boolean isItUpdateSerialNumber(String deviceName, String tableName, String aliasName) {
        if (aliasName == null || !aliasName.matches("\\w+") || !tableName.matches("\\w+")) {
            return false;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select " + aliasName + " from " + tableName + " where DEVICENAME=?");
            ps.setString(1, deviceName);
            rs = ps.executeQuery();
            if (rs.next()) {
                String value = rs.getString(1);
                return value == null || value.trim().equals("");
            }
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CustomFieldsDBUtil: cannot read " + aliasName + " of " + deviceName, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return false;
    }

    /**
     * The custom fields of the object type (1: devices) that have a column (an alias): each field's id to its
     * FIELDNAME, ALIASNAME and DATATYPE (its FIELDTYPE, e.g. Numeric).
     */
    public HashMap<Long, java.util.Properties> getAssignedDeviceCFAsProps(int objectType) throws Exception {
        HashMap<Long, java.util.Properties> toRet = new java.util.LinkedHashMap<Long, java.util.Properties>();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select CustomFieldsDefinition.CUSTOMFIELDID, FIELDNAME, ALIASNAME, FIELDTYPE from CustomFieldsDefinition INNER JOIN RelationshipTable ON CustomFieldsDefinition.CUSTOMFIELDID=RelationshipTable.CUSTOMFIELDID INNER JOIN FieldsMetaData ON RelationshipTable.ID=FieldsMetaData.ID where CustomFieldsDefinition.OBJECTTYPE = ? order by FIELDNAME")) {
            ps.setInt(1, objectType);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    java.util.Properties props = new java.util.Properties();
                    props.setProperty("FIELDNAME", rs.getString(2));
                    props.setProperty("ALIASNAME", rs.getString(3));
                    props.setProperty("DATATYPE", rs.getString(4) == null ? "Text" : rs.getString(4));
                    toRet.put(rs.getLong(1), props);
                }
            }
        }
        return toRet;
    }
}
