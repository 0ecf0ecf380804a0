/*
 * Static helpers for device hardware monitoring, backed by the HardwareGlobalProps,
 * HardwareComponent, HardwareInformation, HardwareSensorType, HardwareSensorDetails and
 * ReportDataSource tables and by the device's poll entries. A device's hardware polls are its
 * polls whose name starts with HW_POLL; isHWMonitored, enableorDisableHWforDevice and
 * actionForClearOrDeleteAlarm all read them through getHWPolls and save changes with
 * PollAPI.modifyPoll. The writes are INSERT ... ON CONFLICT upserts, so calling them again updates
 * the row instead of adding one. Most database helpers log and swallow exceptions, returning
 * empty, false or null. generateAlarm raises one event per changed sensor under an entity built
 * from the MOID and the sensor id.
 */
package com.calvodex.opmanager.hardwaremonitoring.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Vector;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;

/**
 * Hardware monitoring of devices: a device's hardware is monitored through its HardwareMonitoring
 * poll, active while the monitoring is on.
 */
public class HardwareSensorUtil
{
    /**
     * Matched as a name prefix, so "HardwareMonitoring" and any longer name starting with it both
     * count as hardware polls.
     */
    private static final String HW_POLL = "HardwareMonitoring";

    /** The hardware health state of each sensor status (a severity number), as the hardware poller names the states. */
    public static final java.util.Map<Long, String> sensorHealthStateMap = new java.util.HashMap<Long, String>();

    /**
     * Runs at class load, so SeverityInfo must already be usable then; if two states share a
     * severity value, the later state in the array overwrites the earlier one.
     */
    static
    {
        for (String state : new String[] {"Critical", "Trouble", "Attention", "Service Down", "Clear", "Unknown"})
        {
            // Keys are Long, so a lookup with an Integer severity finds nothing.
            sensorHealthStateMap.put(Long.valueOf(com.adventnet.nms.severity.SeverityInfo.getInstance().getValue(state)), state);
        }
    }

    /**
     * Resolves the MOID to a device name, then reports true if any of its hardware polls is
     * active; a null deviceMoid fails on unboxing inside the try and is logged, giving false.
     */
    public static boolean isHWMonitored(Long deviceMoid)
    {
        String deviceName = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select NAME from ManagedObject where MOID = ?");
            ps.setLong(1, deviceMoid);
            rs = ps.executeQuery();
            // Only the first matching row is read.
            if (rs.next())
            {
                deviceName = rs.getString(1);
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Exception while reading the device " + deviceMoid, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        // Reached with null when no device has this MOID or the query failed.
        if (deviceName == null)
        {
            return false;
        }
        Enumeration en = getHWPolls(deviceName).elements();
        while (en.hasMoreElements())
        {
            if (((PolledData) en.nextElement()).getActive())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Boolean.parseBoolean enables only for "true" in any case; null, "yes" or "1" disable. A
     * device with no hardware polls is left unchanged.
     */
    public static void enableorDisableHWforDevice(String deviceName, String enable)
    {
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        Enumeration en = getHWPolls(deviceName).elements();
        while (en.hasMoreElements())
        {
            PolledData pd = (PolledData) en.nextElement();
            pd.setActive(Boolean.parseBoolean(enable));
            pollAPI.modifyPoll(pd);
        }
    }

    /**
     * A hardware alarm of the device (its entity starts with the device name and "_Hardware")
     * was cleared or deleted: its hardware polls start again from a clear severity and no failures.
     */
    public static void actionForClearOrDeleteAlarm(String entity)
    {
        // Entities without "_Hardware" are ignored.
        if (entity == null || entity.indexOf("_Hardware") == -1)
        {
            return;
        }
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        // Everything before the first "_Hardware" is taken as the agent name: "web01_Hardware_Fan"
        // gives "web01".
        Enumeration en = getHWPolls(entity.substring(0, entity.indexOf("_Hardware"))).elements();
        while (en.hasMoreElements())
        {
            PolledData pd = (PolledData) en.nextElement();
            pd.setPreviousSeverity(5);
            pd.setFailureCount(0);
            pollAPI.modifyPoll(pd);
        }
    }

    /** The global hardware monitoring settings (HardwareGlobalProps): POLLING_INTERVAL, IS_SUPPRESSED, IS_MONITORED, ... */
    public static java.util.Properties getGlobalHardwareProps()
    {
        java.util.Properties props = new java.util.Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select PROPNAME, PROPVALUE from HardwareGlobalProps");
            rs = ps.executeQuery();
            while (rs.next())
            {
                // Null values are skipped because Properties.setProperty throws on null; rows read
                // before a failure stay in the result.
                if (rs.getString(2) != null)
                {
                    props.setProperty(rs.getString(1), rs.getString(2));
                }
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Exception while reading the global hardware settings", e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return props;
    }

    /** Adds or updates the hardware component (componentMOID, ComponentType, ComponentName, IsAlarmSuppressed, IsMonitored, DelteInterval). */
    public static void addOrUpdateHardwareComponent(java.util.HashMap<String, Object> componentMap)
    {
        PreparedStatement ps = null;
        try
        {
            // One row per COMPONENTMOID; the ON CONFLICT clause needs a unique constraint on that
            // column to act as an upsert.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("INSERT INTO HardwareComponent (COMPONENTMOID, COMPONENTTYPE, COMPONENTNAME, ISALARMSUPPRESSED, ISMONITORED, DELETEINTERVAL) VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT (COMPONENTMOID) DO UPDATE SET COMPONENTTYPE = EXCLUDED.COMPONENTTYPE, COMPONENTNAME = EXCLUDED.COMPONENTNAME, ISALARMSUPPRESSED = EXCLUDED.ISALARMSUPPRESSED, ISMONITORED = EXCLUDED.ISMONITORED, DELETEINTERVAL = EXCLUDED.DELETEINTERVAL");
            // A missing or non-numeric componentMOID throws inside the try, so it is logged and
            // nothing is stored.
            ps.setLong(1, ((Number) componentMap.get("componentMOID")).longValue());
            ps.setString(2, (String) componentMap.get("ComponentType"));
            ps.setString(3, (String) componentMap.get("ComponentName"));
            // Normalized through parseBoolean and bound as the text "true" or "false", while
            // IsMonitored is bound as a boolean; anything but "true", null included, becomes
            // "false".
            ps.setString(4, String.valueOf(Boolean.parseBoolean(String.valueOf(componentMap.get("IsAlarmSuppressed")))));
            ps.setBoolean(5, Boolean.parseBoolean(String.valueOf(componentMap.get("IsMonitored"))));
            Object interval = componentMap.get("DelteInterval");
            // A missing DelteInterval stores 0; a non-numeric one throws NumberFormatException,
            // which is logged, and nothing is stored.
            ps.setInt(6, interval == null ? 0 : Integer.parseInt(interval.toString()));
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Exception while storing the hardware component " + componentMap, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(null, ps);
        }
    }

    /** Adds or updates the device's hardware details (HardwareInformation): MOID and the columns given (HW_MANUFACTURER, HW_MODEL, ...). */
    public static void addOrUpdateHardwareInfo(java.util.HashMap<String, Object> hardwareInfo)
    {
        // Only keys made of upper-case letters and underscores become columns, since they are
        // pasted into the SQL text: from {MOID, HW_MODEL, serial} only HW_MODEL is kept.
        java.util.List<String> columns = new java.util.ArrayList<String>();
        for (String key : hardwareInfo.keySet())
        {
            // MOID is skipped because it is always bound first.
            if (!"MOID".equals(key) && key.matches("[A-Z_]+"))
            {
                columns.add(key);
            }
        }
        // For MOID plus HW_MODEL the parts join to: INSERT INTO HardwareInformation (MOID,
        // HW_MODEL) VALUES (?, ?) ON CONFLICT (MOID) DO UPDATE SET MOID = EXCLUDED.MOID, HW_MODEL
        // = EXCLUDED.HW_MODEL.
        StringBuilder sql = new StringBuilder("INSERT INTO HardwareInformation (MOID");
        StringBuilder values = new StringBuilder(") VALUES (?");
        // Starting the SET clause with MOID keeps it non-empty, so the statement stays valid when
        // no other column is given.
        StringBuilder update = new StringBuilder(") ON CONFLICT (MOID) DO UPDATE SET MOID = EXCLUDED.MOID");
        for (String column : columns)
        {
            sql.append(", ").append(column);
            values.append(", ?");
            update.append(", ").append(column).append(" = EXCLUDED.").append(column);
        }
        PreparedStatement ps = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(sql.append(values).append(update).toString());
            ps.setLong(1, ((Number) hardwareInfo.get("MOID")).longValue());
            // Indexes start at 2 because 1 is MOID; the same columns list drives both the SQL text
            // and the binding, so HashMap key order cannot misalign them.
            for (int i = 0; i < columns.size(); i++)
            {
                // setObject lets the driver take the SQL type from the Java value; null values are
                // bound as SQL null.
                ps.setObject(i + 2, hardwareInfo.get(columns.get(i)));
            }
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Exception while storing the hardware details " + hardwareInfo, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(null, ps);
        }
    }

    /** The hardware of a device that was added or changed: its stored hardware details are put into its properties. */
    public void discoverHardwareInfo(com.adventnet.nms.topodb.ManagedObject mo, String updateType)
    {
        // updateType is passed on only as the log reason.
        populateHardwareInfo(mo, updateType);
    }

    /** Puts the device's stored hardware details (HardwareInformation) into its properties; reason tells why (for the log). */
    public static void populateHardwareInfo(com.adventnet.nms.topodb.ManagedObject mo, String reason)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // The device is matched by name through the ManagedObject join, not by MOID.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select h.* from HardwareInformation h inner join ManagedObject m on m.MOID = h.MOID where m.NAME = ?");
            ps.setString(1, mo.getName());
            rs = ps.executeQuery();
            // With no stored row the device's properties are left untouched.
            if (rs.next())
            {
                java.util.Properties hwProps = new java.util.Properties();
                java.sql.ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    // Null columns and moid are skipped, and names are upper-cased so keys are the
                    // same whatever case the driver reports.
                    if (rs.getObject(i) != null && !"moid".equalsIgnoreCase(md.getColumnName(i)))
                    {
                        hwProps.setProperty(md.getColumnName(i).toUpperCase(), rs.getObject(i).toString());
                    }
                }
                mo.setProperties(hwProps);
                OpManagerLogger.printLog(4, "Hardware details of " + mo.getName() + " set (" + reason + "): " + hwProps);
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Exception while reading the hardware details of " + mo.getName(), e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
    }

    /** True when the hardware of the device is monitored (its HardwareComponent entry says so). */
    public static boolean isMonitored(long moID)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select ISMONITORED from HardwareComponent where COMPONENTMOID = ?");
            ps.setLong(1, moID);
            rs = ps.executeQuery();
            // No row means false; the return inside try still runs finally, so the statement is
            // closed.
            return rs.next() && rs.getBoolean(1);
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Exception while reading the hardware component " + moID, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return false;
    }

    public static boolean isMonitored(Long moID)
    {
        // A null MOID is reported as not monitored without a query.
        return moID != null && isMonitored(moID.longValue());
    }

    /** The sensor categories (lower case, e.g. temperature, fan, power) whose sensors are monitored (HardwareSensorType). */
    public static java.util.List<String> getHardwareSensorType()
    {
        java.util.List<String> types = new java.util.ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select CATEGORYTYPE from HardwareSensorType where ISMONITORED = true");
            rs = ps.executeQuery();
            while (rs.next())
            {
                // Categories are lower-cased; a null CATEGORYTYPE throws, and the list read so far
                // is returned.
                types.add(rs.getString(1).toLowerCase());
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Exception while reading the hardware sensor types", e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return types;
    }

    /** The sensor name and its status suffix, when the name carries one after a dash ("fan 1 - normal"). */
    public static String[] splitSensorName(String sensorName)
    {
        // Splits at the first dash run with whitespace on both sides: "Fan 1 - Normal" gives ["Fan
        // 1", "Normal"], "A - B - C" gives ["A", "B - C"], and "Fan-1" stays one element, so
        // callers must check the length.
        String[] parts = sensorName.split("\\s+-+\\s+", 2);
        for (int i = 0; i < parts.length; i++)
        {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /** The severity of a hardware health state (green, yellow, red; any other is unknown). */
    public static long getHealthStateValue(String healthState)
    {
        com.adventnet.me.opmanager.server.util.OpManagerUtil util = com.adventnet.me.opmanager.server.util.OpManagerUtil.getInstance();
        // Matching ignores case; null or any other text falls through to the info severity.
        if ("green".equalsIgnoreCase(healthState))
        {
            return util.getClearSeverity();
        }
        if ("yellow".equalsIgnoreCase(healthState))
        {
            return util.getWarningSeverity();
        }
        if ("red".equalsIgnoreCase(healthState))
        {
            return util.getCriticalSeverity();
        }
        return util.getInfoSeverity();
    }

    /**
     * Stores the device's sensor readings (HardwareSensorDetails, one row per category and sensor
     * name): categoryType, sensorName, statustr, unitName, sensorStatus, sensorTimeStamp, value.
     */
    public static void addOrUpdateSensorDetails(java.util.List<java.util.Properties> sensors, long moID)
    {
        PreparedStatement ps = null;
        try
        {
            // One prepared statement is reused and batched; rows are keyed by MOID, category and
            // sensor name, so readings replace earlier ones for the same sensor.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("INSERT INTO HardwareSensorDetails (MOID, CATEGORYTYPE, SENSORNAME, STATUSSTR, UNITNAME, SENSORSTATUS, SENSORTIMESTAMP, SENSORVALUE) VALUES (?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT (MOID, CATEGORYTYPE, SENSORNAME) DO UPDATE SET STATUSSTR = EXCLUDED.STATUSSTR, UNITNAME = EXCLUDED.UNITNAME, SENSORSTATUS = EXCLUDED.SENSORSTATUS, SENSORTIMESTAMP = EXCLUDED.SENSORTIMESTAMP, SENSORVALUE = EXCLUDED.SENSORVALUE");
            for (java.util.Properties sensor : sensors)
            {
                ps.setLong(1, moID);
                ps.setString(2, (String) sensor.get("categoryType"));
                ps.setString(3, (String) sensor.get("sensorName"));
                ps.setString(4, (String) sensor.get("statustr"));
                ps.setString(5, (String) sensor.get("unitName"));
                // A missing sensorStatus or value throws before executeBatch, so none of the batch
                // is stored; longValue truncates, so a reading of 36.6 is stored as 36.
                ps.setLong(6, ((Number) sensor.get("sensorStatus")).longValue());
                // Must be a java.sql.Timestamp; a plain java.util.Date throws ClassCastException
                // and nothing is stored.
                ps.setTimestamp(7, (java.sql.Timestamp) sensor.get("sensorTimeStamp"));
                ps.setLong(8, ((Number) sensor.get("value")).longValue());
                ps.addBatch();
            }
            ps.executeBatch();
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Exception while storing the hardware sensors of " + moID, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(null, ps);
        }
    }

    public static void addOrUpdateSensorDetails(java.util.List<java.util.Properties> sensors, Long moID)
    {
        // Unboxing happens outside any try, so a null moID throws NullPointerException to the
        // caller.
        addOrUpdateSensorDetails(sensors, moID.longValue());
    }

    private static Vector getHWPolls(String deviceName)
    {
        Vector hwPolls = new Vector();
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        // Polls are looked up with the device name as the agent name; a null result gives an empty
        // vector.
        Vector polls = pollAPI.getPollsForAgent(deviceName);
        if (polls != null)
        {
            Enumeration en = polls.elements();
            while (en.hasMoreElements())
            {
                PolledData pd = (PolledData) en.nextElement();
                if (pd.getName() != null && pd.getName().startsWith(HW_POLL))
                {
                    hwPolls.add(pd);
                }
            }
        }
        return hwPolls;
    }

    /** The id of the hardware report's data source row (ReportDataSource naming HardwareReport), or null. */
    public static Long getHardwareReptDatasourceID()
    {
        try
        {
            PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select ID from ReportDataSource where CLASSNAME=?");
            ps.setString(1, "com.calvodex.opmanager.hardwaremonitoring.reports.HardwareReport");
            ResultSet rs = ps.executeQuery();
            // Null when no data source row names the report class.
            Long id = rs.next() ? rs.getLong(1) : null;
            rs.close();
            ps.close();
            return id;
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Exception while reading the hardware report's data source", e);
        }
        return null;
    }
    /** The hardware components of the device (HardwareComponent rows of its MOID) with their sensors (HardwareSensor). */
    public static com.adventnet.persistence.DataObject getHardwareSensorDataObject(long moid) throws Exception
    {
        // Components are selected by their MOID column; their COMPONENTIDs then select the
        // sensors, which are merged into the same DataObject.
        com.adventnet.persistence.DataObject dobj = com.adventnet.persistence.DataAccess.get("HardwareComponent", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("HardwareComponent", "MOID"), Long.valueOf(moid), com.adventnet.ds.query.QueryConstants.EQUAL));
        java.util.List<Object> componentIDs = new java.util.ArrayList<Object>();
        java.util.Iterator it = dobj.getRows("HardwareComponent");
        while (it.hasNext())
        {
            componentIDs.add(((com.adventnet.persistence.Row) it.next()).get("COMPONENTID"));
        }
        // The sensor query is skipped when the device has no components.
        if (!componentIDs.isEmpty())
        {
            dobj.merge(com.adventnet.persistence.DataAccess.get("HardwareSensor", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("HardwareSensor", "COMPONENTID"), componentIDs.toArray(), com.adventnet.ds.query.QueryConstants.IN)));
        }
        return dobj;
    }

    /** The sensor categories (HardwareCategory) with their parameters and units (HardwareParameter). */
    public static com.adventnet.persistence.DataObject getHardwareCategoryDataObject() throws Exception
    {
        // A null criteria reads every row of each table.
        com.adventnet.persistence.DataObject dobj = com.adventnet.persistence.DataAccess.get("HardwareCategory", (com.adventnet.ds.query.Criteria) null);
        dobj.merge(com.adventnet.persistence.DataAccess.get("HardwareParameter", (com.adventnet.ds.query.Criteria) null));
        return dobj;
    }

    /**
     * Raises the alarm of each sensor whose status changed (sensorName, alarmMessage, severity) on the device of the
     * MOID; the entity is MOID_Hardware_Critical_SENSORID, the one a deleted sensor's alarm is removed by.
     */
    public static void generateAlarm(com.adventnet.persistence.DataObject sensorDO, java.util.List<java.util.HashMap> alarmEventList, long moid)
    {
        // MOID to name to ManagedObject; if any step finds nothing, one line is logged and no
        // alarm is raised.
        String deviceName = com.adventnet.me.opmanager.server.util.MODBUtil.getInstance().getMONameForId(Long.valueOf(moid));
        com.adventnet.nms.topodb.TopoAPI api = (com.adventnet.nms.topodb.TopoAPI) NmsUtil.getAPI("TopoAPI");
        com.adventnet.nms.topodb.ManagedObject mo = deviceName == null || api == null ? null : api.getByName(deviceName);
        if (mo == null)
        {
            OpManagerLogger.printLog(1, "Hardware alarms of " + moid + " not raised: no such device");
            return;
        }
        // Only the clear severity gives the event type "Hardware_Clear"; every other severity,
        // warning included, is sent as "Hardware_Critical".
        int clear = com.adventnet.nms.severity.SeverityInfo.getInstance().getClear();
        for (java.util.HashMap alarm : alarmEventList)
        {
            try
            {
                // Alarms whose sensorName has no HardwareSensor row in sensorDO are skipped
                // without a log.
                com.adventnet.persistence.Row sensor = sensorDO.getRow("HardwareSensor", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("HardwareSensor", "SENSORNAME"), alarm.get("sensorName"), com.adventnet.ds.query.QueryConstants.EQUAL));
                if (sensor == null)
                {
                    continue;
                }
                int severity = ((Number) alarm.get("severity")).intValue();
                // MOID 42 and SENSORID 7 give "42_Hardware_Critical_7"; the entity is the same for
                // clear and critical events, so a clear lands on the same alarm.
                String entity = moid + "_Hardware_Critical_" + sensor.get("SENSORID");
                com.adventnet.me.opmanager.server.util.OpManagerServerUtil.generateEvent(mo.getName(), severity, entity, mo.getType(), (String) alarm.get("alarmMessage"), severity == clear ? "Hardware_Clear" : "Hardware_Critical", mo.getDisplayName(), "Hardware");
            }
            catch (Exception e)
            {
                OpManagerLogger.printErr(1, "Exception while raising the hardware alarm " + alarm + " of " + deviceName, e);
            }
        }
    }
}
