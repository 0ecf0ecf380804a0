package com.adventnet.me.opmanager.server.discovery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;

/**
 * Discovery helpers: whether system names are unique across devices (UNIQUE_SYSNAME) and which
 * managed device a name reported by an agent stands for.
 */
public class DiscoveryUtil
{
    private static DiscoveryUtil discUtil = null;

    public static boolean uniqueSysName = true;

    private DiscoveryUtil()
    {
    }

    public static synchronized DiscoveryUtil getInstance()
    {
        if (discUtil == null)
        {
            discUtil = new DiscoveryUtil();
        }
        return discUtil;
    }

    /**
     * The device name (DeviceName) and display name (DisplayName) of the managed device that an
     * agent reporting deviceName/displayName stands for; empty when no such device is managed.
     */
    public Properties getDeviceNameAndDisplayNameVIAAgent(String displayName, String deviceName)
    {
        Properties props = new Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String query = "select NAME, DISPLAYNAME from ManagedObject where NAME = ?";
            if (uniqueSysName && displayName != null && !displayName.equals(""))
            {
                query = query + " or DISPLAYNAME = ?";
            }
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            ps.setString(1, deviceName == null ? "" : deviceName.toLowerCase());
            if (uniqueSysName && displayName != null && !displayName.equals(""))
            {
                ps.setString(2, displayName);
            }
            rs = ps.executeQuery();
            if (rs.next())
            {
                props.setProperty("DeviceName", rs.getString(1));
                if (rs.getString(2) != null)
                {
                    props.setProperty("DisplayName", rs.getString(2));
                }
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "DiscoveryUtil: cannot look up the device " + deviceName, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return props;
    }
}
