package com.adventnet.me.opmanager.server.process;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The processes monitored on the devices (ProcessDetails: ID, DEVICEID, PROCESSNAME, ...).
 */
public class ProcessMonitorDBUtil {

    private static ProcessMonitorDBUtil dbUtil = null;

    private ProcessMonitorDBUtil() {
    }

    public static synchronized ProcessMonitorDBUtil getInstance() {
        if (dbUtil == null) {
            dbUtil = new ProcessMonitorDBUtil();
        }
        return dbUtil;
    }

    /** Each monitored process's ID (as text) to its name, with its device's display name. */
    public Map getProcessDispNameMap() {
        Map toRet = new LinkedHashMap();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery("select ProcessDetails.ID, ProcessDetails.PROCESSNAME, ManagedObject.DISPLAYNAME from ProcessDetails INNER JOIN ManagedObject ON ManagedObject.MOID=ProcessDetails.DEVICEID order by ManagedObject.DISPLAYNAME, ProcessDetails.PROCESSNAME");
            while (rs.next()) {
                toRet.put(rs.getString(1), rs.getString(2) + " (" + rs.getString(3) + ")");
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ProcessMonitorDBUtil: cannot read the processes", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return toRet;
    }

    /** The number of processes monitored on the device. */
    public long getDeviceProcessCount(Long deviceMoID) {
        long count = 0;
        java.sql.PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select count(*) from ProcessDetails where DEVICEID=?");
            ps.setLong(1, deviceMoID);
            rs = ps.executeQuery();
            if (rs.next()) {
                count = rs.getLong(1);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ProcessMonitorDBUtil: cannot count the processes of device " + deviceMoID, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return count;
    }

    /**
     * After a process monitor alarm is cleared or deleted the process's status is clear again. The
     * process's ID is the entity's last "_" part.
     */
    public void updateProcessStatus(String entity) {
        java.sql.PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("update ProcessStatus set STATUS=? where ID=?");
            ps.setInt(1, com.adventnet.nms.severity.SeverityInfo.getInstance().getClear());
            ps.setLong(2, Long.parseLong(entity.substring(entity.lastIndexOf('_') + 1)));
            ps.executeUpdate();
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ProcessMonitorDBUtil: cannot clear the status of " + entity, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

    /** The table the statistics of that name are stored in now (one table, not archived by period). */
    public String getCurrentTable(String tableName) {
        return tableName;
    }

    /** The process templates (ProcessTemplates rows). */
    public com.adventnet.persistence.DataObject getProcessTemplatesDO() throws Exception {
        return com.adventnet.persistence.DataAccess.get("ProcessTemplates", (com.adventnet.ds.query.Criteria) null);
    }
}
