package com.adventnet.me.opmanager.server.availability;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;

/**
 * Availability of the monitored elements: while an element is down its downtime start is kept in
 * DownTimeStart (one row an element); the row goes when the element is up again.
 */
public class AvailabilityHandler
{
    private static AvailabilityHandler handler = null;

    private AvailabilityHandler()
    {
    }

    public static synchronized AvailabilityHandler getInstance()
    {
        if (handler == null)
        {
            handler = new AvailabilityHandler();
        }
        return handler;
    }

    /** The element went down at time (ms); a downtime already started keeps its start. */
    public void startDownState(long elementID, long time)
    {
        startPeriod("DownTimeStart", elementID, time);
    }

    /** The element is up again at time (ms): its downtime ends. */
    public void endDownState(long elementID, long time)
    {
        endPeriod("DownTimeStart", elementID, time);
    }

    /** Makes the discovered devices availability elements (AvailabilityElementID, by MOID). */
    public void addAvailabilityElementInBatch(java.util.Vector devices)
    {
        PreparedStatement ps = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into AvailabilityElementID (ELEMENTID) values (?) on conflict (ELEMENTID) do nothing");
            for (Object device : devices)
            {
                Long moID = ((com.adventnet.nms.topodb.ManagedObject) device).getMoID();
                if (moID != null)
                {
                    ps.setLong(1, moID.longValue());
                    ps.addBatch();
                }
            }
            ps.executeBatch();
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "AvailabilityHandler: cannot add the availability elements", e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(null, ps);
        }
    }

    /** The unmanaged element is on hold from time (ms); a hold already started keeps its start. */
    public void startOnHold(Long elementID, long time)
    {
        startPeriod("OnHoldStart", elementID, time);
    }

    /** The element's dependent-unavailable period (DependentUnavailableStart) ends at time (ms). */
    public void endDependentUnavailable(Long elementID, long time)
    {
        endPeriod("DependentUnavailableStart", elementID, time);
    }

    /** The element's maintenance period (MaintenanceStart) ends at time (ms). */
    public void endMaintenance(Long elementID, long time)
    {
        endPeriod("MaintenanceStart", elementID, time);
    }

    private void startPeriod(String table, long elementID, long time)
    {
        PreparedStatement ps = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into " + table + " (ELEMENTID, STARTTIME) values (?, ?) on conflict (ELEMENTID) do nothing");
            ps.setLong(1, elementID);
            ps.setLong(2, time);
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "AvailabilityHandler: cannot start the " + table + " period of " + elementID, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(null, ps);
        }
    }

    private void endPeriod(String table, long elementID, long time)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("delete from " + table + " where ELEMENTID = ? returning STARTTIME");
            ps.setLong(1, elementID);
            rs = ps.executeQuery();
            if (rs.next())
            {
                OpManagerLogger.printLog(3, "AvailabilityHandler: " + table + " of element " + elementID + " lasted " + (time - rs.getLong(1)) + " ms");
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "AvailabilityHandler: cannot end the " + table + " period of " + elementID, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
    }
}
