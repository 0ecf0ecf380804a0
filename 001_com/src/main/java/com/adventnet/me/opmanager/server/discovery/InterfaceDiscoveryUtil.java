package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Interface discovery data: the interface type names by type id (SnmpInterface.PHYSMEDIA).
 */
public class InterfaceDiscoveryUtil
{
    public static Map intfTypeMap = new HashMap();

    static
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select TYPEID, NAME from InterfaceDefinitionTemplate");
            rs = ps.executeQuery();
            while (rs.next())
            {
                intfTypeMap.put(rs.getLong(1), rs.getString(2));
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(2, "InterfaceDiscoveryUtil: cannot read the interface types", e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }
}
