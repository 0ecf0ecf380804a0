package com.adventnet.me.opmanager.server.snmp;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;

/**
 * SNMPv3 helpers: the v3 user table (user name, context, security level, protocols, port) of each
 * device address, taken from the v3 credential mapped to the device (SNMPCredentialMap,
 * SNMPV3CREDENTIALDETAILS).
 */
public class OPMSNMPUtils
{
    private static Map v3UserTable = new ConcurrentHashMap();

    /** Enters (or refreshes) the v3 user entry of the device's address from its mapped v3 credential; removes it when the device has none. */
    public static void manageV3Tables(String ipAddress, long moID)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select v.USERNAME, v.CONTEXTNAME, v.SECURITYLEVEL, v.AUTHPROTOCOL, v.PRIVPROTOCOL, v.PORT from SNMPCredentialMap m inner join SNMPV3CREDENTIALDETAILS v on v.CREDENTIALID = m.CREDENTIALID where m.MOID = ?");
            ps.setLong(1, moID);
            rs = ps.executeQuery();
            if (rs.next())
            {
                Properties entry = new Properties();
                String[] columns = {"USERNAME", "CONTEXTNAME", "SECURITYLEVEL", "AUTHPROTOCOL", "PRIVPROTOCOL", "PORT"};
                for (int i = 0; i < columns.length; i++)
                {
                    if (rs.getString(i + 1) != null)
                    {
                        entry.setProperty(columns[i], rs.getString(i + 1));
                    }
                }
                v3UserTable.put(ipAddress, entry);
                OpManagerLogger.printLog(4, "OPMSNMPUtils: SNMPv3 user " + entry.getProperty("USERNAME") + " entered for " + ipAddress);
            }
            else
            {
                v3UserTable.remove(ipAddress);
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(2, "OPMSNMPUtils: cannot enter the SNMPv3 user of " + ipAddress, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }
}
