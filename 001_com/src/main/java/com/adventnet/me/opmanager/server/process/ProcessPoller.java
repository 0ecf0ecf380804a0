/*
 * Turns an agent's running-process list for one device into up or down states. Names from
 * processData are collected case-insensitively into a set. Each ProcessDetails row of the
 * ManagedObject whose NAME equals the device name is checked against that set, and updateStatus
 * writes clear or critical to ProcessStatus, updating the row or inserting it when absent. Errors
 * are only logged, so a poll never throws.
 */
package com.adventnet.me.opmanager.server.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.severity.SeverityInfo;

/**
 * Process monitoring: the processes monitored on a device (ProcessDetails) are up (clear) when the
 * device's process list holds a process of that name and down (critical) when it does not; the
 * result is kept in ProcessStatus.
 */
public class ProcessPoller
{
    /**
     * Created on the first getInstance call under the class lock; the class keeps no other state
     * between polls.
     */
    private static ProcessPoller poller = null;

    private ProcessPoller()
    {
    }

    public static synchronized ProcessPoller getInstance()
    {
        if (poller == null)
        {
            poller = new ProcessPoller();
        }
        return poller;
    }

    /**
     * processData: deviceName and "Process.Info", the list of the device's running processes (maps
     * with Name, ProcessId, ...) an agent collected.
     */
    public void saveProcessesdataUsingAgent(Map processData)
    {
        String deviceName = (String) processData.get("deviceName");
        Object procList = processData.get("Process.Info");
        // Stays empty when Process.Info is missing or not a List, in which case every monitored
        // process of the device is marked critical.
        Set running = new HashSet();
        if (procList instanceof List)
        {
            Iterator it = ((List) procList).iterator();
            while (it.hasNext())
            {
                Object proc = it.next();
                if (proc instanceof Map && ((Map) proc).get("Name") != null)
                {
                    // Lowercased so matching ignores case: a running Java.exe satisfies a
                    // monitored java.exe.
                    running.add(((Map) proc).get("Name").toString().toLowerCase());
                }
            }
        }
        int clear = SeverityInfo.getInstance().getClear();
        int critical = SeverityInfo.getInstance().getCritical();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select ProcessDetails.ID, ProcessDetails.PROCESSNAME from ProcessDetails INNER JOIN ManagedObject ON ManagedObject.MOID=ProcessDetails.DEVICEID where ManagedObject.NAME=?");
            ps.setString(1, deviceName);
            rs = ps.executeQuery();
            while (rs.next())
            {
                String name = rs.getString(2);
                // A null PROCESSNAME never matches, so that process is critical.
                boolean up = name != null && running.contains(name.toLowerCase());
                // updateStatus catches its own errors, so one failed write does not stop the
                // remaining rows.
                updateStatus(rs.getLong(1), up ? clear : critical);
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(4, "ProcessPoller: cannot save the processes of " + deviceName, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
    }

    private void updateStatus(long processID, int status)
    {
        PreparedStatement ps = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("update ProcessStatus set STATUS=? where ID=?");
            ps.setInt(1, status);
            ps.setLong(2, processID);
            // No row updated means the process has no status yet, so one is inserted.
            if (ps.executeUpdate() == 0)
            {
                // Closed before the variable is reassigned so the update statement is not left
                // open; the finally block closes whichever statement is current.
                ps.close();
                ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into ProcessStatus (ID, STATUS) values (?, ?)");
                ps.setLong(1, processID);
                ps.setInt(2, status);
                ps.executeUpdate();
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(4, "ProcessPoller: cannot update the status of process " + processID, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(null, ps);
        }
    }
}
