package com.adventnet.me.opmanager.wmi;

import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Polls the Windows services of the WMI application monitors (MSSQL, Active Directory, Exchange).
 * For each service entity it keeps the severity last raised, so that an alarm is raised only when
 * the severity changes; when the alarm is cleared or deleted by hand that memory is dropped and
 * the next poll raises afresh.
 */
public class WMIServicesPoller {

    /** Service alarm entity to the severity last raised for it. */
    private static final Map<String, Integer> lastSeverity = new ConcurrentHashMap<String, Integer>();

    public static void manualClear(String entity) {
        if (entity != null) {
            lastSeverity.remove(entity);
        }
    }

    /**
     * The application's (MSSQL, AD, Exchange) services monitored on the device: Services rows with
     * their ServicesDefinition rows.
     */
    public DataObject getApplicationServicesForDevice(String deviceName, String applicationName) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("Services"));
            sq.addSelectColumn(new Column("Services", "*"));
            sq.addSelectColumn(new Column("ServicesDefinition", "*"));
            sq.addJoin(new Join("Services", "ServicesDefinition", new String[]{"SERVICEDEFINITIONID"}, new String[]{"SERVICEDEFINITIONID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(new Column("Services", "DEVICENAME"), deviceName, QueryConstants.EQUAL).and(new Column("ServicesDefinition", "TYPE"), applicationName, QueryConstants.EQUAL));
            return DataAccess.get(sq);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "WMIServicesPoller: cannot read the " + applicationName + " services of " + deviceName, e);
        }
        return null;
    }

    /**
     * Saves the states of an application's services an agent collected (applicationServices: maps
     * with Name and State): a monitored service is clear (5) while Running, critical (1) otherwise.
     */
    public void saveServicesPollsUsingAgent(Map processData) {
        String deviceName = (String) processData.get("deviceName");
        String applicationName = (String) processData.get("applicationName");
        Set running = new HashSet();
        Object services = processData.get("applicationServices");
        if (services instanceof List) {
            Iterator it = ((List) services).iterator();
            while (it.hasNext()) {
                Object svc = it.next();
                if (svc instanceof Map && "Running".equalsIgnoreCase(String.valueOf(((Map) svc).get("State")))) {
                    running.add(String.valueOf(((Map) svc).get("Name")).toLowerCase());
                }
            }
        }
        DataObject servicesDO = getApplicationServicesForDevice(deviceName, applicationName);
        if (servicesDO == null || servicesDO.isEmpty()) {
            return;
        }
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("update Services set STATUS = ? where SERVICEID = ?");
            Iterator rows = servicesDO.getRows("Services");
            while (rows.hasNext()) {
                com.adventnet.persistence.Row svcRow = (com.adventnet.persistence.Row) rows.next();
                com.adventnet.persistence.Row defRow = servicesDO.getFirstRow("ServicesDefinition", svcRow);
                String serviceName = defRow == null ? null : (String) defRow.get("SERVICENAME");
                boolean up = serviceName != null && running.contains(serviceName.toLowerCase());
                ps.setInt(1, up ? 5 : 1);
                ps.setLong(2, ((Number) svcRow.get("SERVICEID")).longValue());
                ps.executeUpdate();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "WMIServicesPoller: cannot save the " + applicationName + " services of " + deviceName, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(null, ps);
        }
    }
}
