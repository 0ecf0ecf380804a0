package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.topoobject.WLCAPDetails;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Properties;

/**
 * Reads the stored wireless data: the access points (table APDetails) and the templates of the
 * controllers and their access points (table WLCTemplate).
 */
public class WLCDBUtils
{
    /** The stored details of the access point apName, or null when it is not one. */
    public static WLCAPDetails getAPDetails(String apName)
    {
        Row row = getRow("APDetails", "NAME", apName);
        if (row == null)
        {
            return null;
        }
        Properties props = new Properties();
        List columns = row.getColumns();
        for (Object col : columns)
        {
            Object value = row.get((String) col);
            if (value != null)
            {
                props.put(((String) col).toUpperCase(), String.valueOf(value));
            }
        }
        return new WLCAPDetails(props);
    }

    /** The access point template of the controllers with this system OID, or null. */
    public static String getAPTemplateName(String sysOid)
    {
        Row row = getRow("WLCTemplate", "SYSOID", sysOid);
        return (row == null) ? null : (String) row.get("APOBJECT");
    }

    /** The template file of a controller or access point template, or null. */
    static String getTemplateFileName(String templateName)
    {
        Row row = getRow("WLCTemplate", "WLCOBJECT", templateName);
        if (row == null)
        {
            row = getRow("WLCTemplate", "APOBJECT", templateName);
        }
        return (row == null) ? null : (String) row.get("TEMPLATEFILENAME");
    }

    private static Row getRow(String table, String column, String value)
    {
        if (value == null)
        {
            return null;
        }
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table(table));
            sq.addSelectColumn(new Column(table, "*"));
            sq.setCriteria(new Criteria(new Column(table, column), value, QueryConstants.EQUAL));
            DataObject dobj = DataAccess.get(sq);
            return dobj.isEmpty() ? null : dobj.getFirstRow(table);
        }
        catch (Exception ex)
        {
            OpManagerLogger.WIRELESS_OUT.log("WLCDBUtils : unable to read " + table + " for " + value + " : " + ex.getMessage(), 1);
            return null;
        }
    }
}
