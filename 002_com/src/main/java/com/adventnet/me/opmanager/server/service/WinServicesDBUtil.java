/*
 * Keeps the NTServices rows of each device's monitored Windows services. One lazily created
 * instance reads them by device name and writes status, state and failure counts through a shared
 * helper. Database errors are logged, not thrown, so a read can come back short or empty and a
 * failed update leaves no sign to the caller.
 */
package com.adventnet.me.opmanager.server.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;

/**
 * The Windows services monitored on each device (NTServices rows, keyed by the device's MOID and the
 * service's MOID): read as NTService objects, their status/state and failure count kept up to date.
 */
public class WinServicesDBUtil
{
    private static WinServicesDBUtil dbUtil = null;

    private WinServicesDBUtil()
    {
    }

    public static synchronized WinServicesDBUtil getInstance()
    {
        if (dbUtil == null)
        {
            dbUtil = new WinServicesDBUtil();
        }
        return dbUtil;
    }

    /** The services monitored on the device named deviceName. */
    public Vector getServices(String deviceName)
    {
        Vector services = new Vector();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            Connection con = ConnectionPool.getInstance().getConnection();
            // The join through ManagedObject lets callers name the device instead of passing its
            // MOID.
            ps = con.prepareStatement("select s.MOID, s.deviceMoid, s.NAME, s.DISPLAYNAME, s.STATUS, s.STATE, s.FAILURECOUNT, s.FAILURETHRESHOLD, s.ACTION from NTServices s inner join ManagedObject m on s.deviceMoid = m.MOID where m.NAME = ?");
            ps.setString(1, deviceName);
            rs = ps.executeQuery();
            while (rs.next())
            {
                NTService service = new NTService();
                service.setID(rs.getLong(1));
                // Both the ID and the MOID take the service's MOID; no other id column is read.
                service.setMoid(rs.getLong(1));
                service.setDeviceMoid(rs.getLong(2));
                service.setServiceName(rs.getString(3));
                service.setServiceDisplayName(rs.getString(4));
                service.setStatus(rs.getInt(5));
                service.setState(rs.getInt(6));
                service.setFailureCount(rs.getInt(7));
                service.setFailureThreshold(rs.getInt(8));
                service.setAction(rs.getInt(9));
                services.add(service);
            }
        }
        catch (Exception e)
        {
            // The services read before the failure are still returned; the vector is never null.
            OpManagerLogger.printErr(4, "WinServicesDBUtil: cannot read the services of " + deviceName, e);
        }
        finally
        {
            // rs is still null here when the statement failed before the query ran.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return services;
    }

    public void updateStatus(long devMoid, String serviceID, int status, int state)
    {
        // serviceID is parsed before update is called, so a non-numeric ID throws
        // NumberFormatException to the caller instead of being logged. The array follows the
        // placeholder order.
        update("update NTServices set STATUS = ?, STATE = ? where deviceMoid = ? and MOID = ?", new long[]{status, state, devMoid, Long.parseLong(serviceID)});
    }

    public void updateFailureCount(long devMoid, String serviceID, int failureCount)
    {
        update("update NTServices set FAILURECOUNT = ? where deviceMoid = ? and MOID = ?", new long[]{failureCount, devMoid, Long.parseLong(serviceID)});
    }

    private void update(String sql, long[] values)
    {
        PreparedStatement ps = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++)
            {
                // Every value is bound as a long, in order, so the array must match the ?
                // placeholders one for one.
                ps.setLong(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            // The failure is only logged; update returns normally.
            OpManagerLogger.printErr(4, "WinServicesDBUtil: cannot update the service", e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(null, ps);
        }
    }
}
