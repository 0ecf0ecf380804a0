package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Database helpers of the server: one-value queries, the business view filter of restricted
 * users, and closing statements.
 */
public class OpManagerDBUtil {

    private static OpManagerDBUtil dbUtil = null;

    private OpManagerDBUtil() {
    }

    public static synchronized OpManagerDBUtil getInstance() {
        if (dbUtil == null) {
            dbUtil = new OpManagerDBUtil();
        }
        return dbUtil;
    }

    /** The first column of the query's first row as text; null when the query gives no row or fails. */
    public String executeQuery(String query) {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            if (rs.next()) {
                Object value = rs.getObject(1);
                return value == null ? "" : value.toString();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "OpManagerDBUtil: query failed: " + query, e);
        } finally {
            closeResultSetAndStmt(rs, stmt);
        }
        return null;
    }

    /** The number of devices (the managed objects that are OpManagerObjects). */
    public int getDeviceCount() {
        String count = executeQuery("select count(*) from ManagedObject mo INNER JOIN OpManagerObject opm ON mo.NAME=opm.NAME");
        return count == null ? 0 : Integer.parseInt(count);
    }

    /** The number of SNMP interfaces. */
    public int getInterfaceCount() {
        String count = executeQuery("select count(*) from SnmpInterface");
        return count == null ? 0 : Integer.parseInt(count);
    }

    public void closeResultSetAndStmt(ResultSet rs, Statement stmt) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "OpManagerDBUtil: cannot close the result", e);
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "OpManagerDBUtil: cannot close the statement", e);
        }
    }

    public void closeResultSetAndPreparedStmt(ResultSet rs, PreparedStatement ps) {
        closeResultSetAndStmt(rs, ps);
    }

    private static String literal(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /** Whether the user sees only the business views mapped to it (it has any mapping). */
    private boolean isBVUser(String userName) {
        return userName != null && executeQuery("select UBV.BV_ID from USERTOBUSINESSVIEWMAPPINGS UBV INNER JOIN AaaLogin AL ON AL.LOGIN_ID=UBV.LOGIN_ID where AL.NAME=" + literal(userName)) != null;
    }

    /**
     * A join that keeps only the objects (column holding their names) in the business views of the
     * user, each once (BVGT.MEMBERNAME) however many of its views hold it; the join's ON clause comes
     * last, so conditions may follow with AND.
     */
    public String getQueryFilterForBV(String column, String userName) {
        return bvFilter(column, literal(userName));
    }

    private static String bvFilter(String column, String user) {
        return " INNER JOIN (SELECT DISTINCT GT.MEMBERNAME FROM GroupTable GT INNER JOIN BusinessViewDetails BVD ON GT.NAME=BVD.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS UBV ON BVD.ID=UBV.BV_ID INNER JOIN AaaLogin BVAL ON BVAL.LOGIN_ID=UBV.LOGIN_ID WHERE BVAL.NAME=" + user + ") BVGT ON " + column + "=BVGT.MEMBERNAME ";
    }

    /** As getQueryFilterForBV when the user is restricted to business views; else nothing. */
    public String getQueryFilterIfBVUser(String column, String userName) {
        if (isBVUser(userName)) {
            return getQueryFilterForBV(column, userName);
        }
        return "";
    }

    /** The interfaces of the device (MOID): interface name to display name. */
    public LinkedHashMap getInterfaces(long devID) {
        LinkedHashMap toRet = new LinkedHashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select mo.NAME, mo.DISPLAYNAME from IpAddress ipa INNER JOIN ManagedObject mo ON mo.NAME=ipa.NAME INNER JOIN SnmpInterface si ON si.NAME=mo.NAME INNER JOIN ManagedObject dev ON dev.NAME=ipa.PARENTNODE where dev.MOID=? order by mo.DISPLAYNAME");
            ps.setLong(1, devID);
            rs = ps.executeQuery();
            while (rs.next()) {
                toRet.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "OpManagerDBUtil: cannot read the interfaces of " + devID, e);
        } finally {
            closeResultSetAndStmt(rs, ps);
        }
        return toRet;
    }

    /**
     * The names of the managed objects of the given MOIDs, by MOID.
     */
    public java.util.Map getDeviceNamesForMOIDs(java.util.List moidList) {
        java.util.Map toRet = new java.util.HashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select MOID, NAME from ManagedObject where MOID = ANY (?)");
            ps.setArray(1, ps.getConnection().createArrayOf("bigint", moidList.toArray()));
            rs = ps.executeQuery();
            while (rs.next()) {
                toRet.put(rs.getLong(1), rs.getString(2));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "OpManagerDBUtil: cannot read the names of " + moidList, e);
        } finally {
            closeResultSetAndStmt(rs, ps);
        }
        return toRet;
    }

    /** Every device: MOID (as text) to display name, in display name order. */
    public LinkedHashMap getAllDevicesAndID() {
        return getIDVsDisplayName("select mo.MOID, mo.DISPLAYNAME from ManagedObject mo INNER JOIN OpManagerObject opm ON mo.NAME=opm.NAME order by mo.DISPLAYNAME");
    }

    /** The devices the user sees (its business views, when it is restricted to them). */
    public LinkedHashMap getAllDevicesAndID(String userName) {
        return getIDVsDisplayName("select mo.MOID, mo.DISPLAYNAME from ManagedObject mo INNER JOIN OpManagerObject opm ON mo.NAME=opm.NAME " + getQueryFilterIfBVUser("mo.NAME", userName) + " order by mo.DISPLAYNAME");
    }

    /** The devices that have SNMP interfaces: MOID (as text) to display name. */
    public LinkedHashMap getAllSNMPDevicesAndID() {
        return getIDVsDisplayName("select distinct mo.MOID, mo.DISPLAYNAME from ManagedObject mo INNER JOIN IpAddress ipa ON ipa.PARENTNODE=mo.NAME INNER JOIN SnmpInterface si ON si.NAME=ipa.NAME order by mo.DISPLAYNAME");
    }

    public LinkedHashMap getAllSNMPDevicesAndID(String userName) {
        return getIDVsDisplayName("select distinct mo.MOID, mo.DISPLAYNAME from ManagedObject mo INNER JOIN IpAddress ipa ON ipa.PARENTNODE=mo.NAME INNER JOIN SnmpInterface si ON si.NAME=ipa.NAME " + getQueryFilterIfBVUser("mo.NAME", userName) + " order by mo.DISPLAYNAME");
    }

    /**
     * The devices that have availability elements of the kind (24 the devices themselves, 31
     * Windows services, 32 to 34 services, 35 processes): MOID (as text) to display name.
     */
    public LinkedHashMap getDevicesWithServices(int availConst) {
        return getDevicesWithServices(availConst, null);
    }

    /** As getDevicesWithServices(availConst), of the devices the user sees. */
    public LinkedHashMap getDevicesWithServices(int availConst, String userName) {
        String filter = userName == null ? "" : getQueryFilterIfBVUser("mo.NAME", userName);
        String elements = availConst == 31 ? " where mo.MOID in (select deviceMoid from NTServices)"
                : availConst >= 32 && availConst <= 34 ? " where mo.NAME in (select PARENTDEVICENAME from Services)"
                : availConst == 35 ? " where mo.MOID in (select DEVICEID from ProcessDetails)" : "";
        return getIDVsDisplayName("select mo.MOID, mo.DISPLAYNAME from ManagedObject mo INNER JOIN OpManagerObject opm ON mo.NAME=opm.NAME " + filter + elements + " order by mo.DISPLAYNAME");
    }

    /** The availability elements of the kind (as getDevicesWithServices) on the device: their MOID (as text) to name. */
    public LinkedHashMap getServicesMOIDMap(long devID, int availConst) {
        String query = availConst == 31 ? "select nt.MOID, nts.NAME from NTServices nt INNER JOIN NTServicesDefinition nts ON nts.ID=nt.ntServiceID where nt.deviceMoid=" + devID + " order by nts.NAME"
                : availConst >= 32 && availConst <= 34 ? "select ser.MOID, sd.DISPLAYNAME from Services ser INNER JOIN ServicesDefinition sd ON ser.SERVICEDEFINITIONID=sd.SERVICEDEFINITIONID INNER JOIN ManagedObject mo ON ser.PARENTDEVICENAME=mo.NAME where mo.MOID=" + devID + " order by sd.DISPLAYNAME"
                : availConst == 35 ? "select ID, DISPLAYNAME from ProcessDetails where DEVICEID=" + devID + " order by DISPLAYNAME"
                : "select MOID, DISPLAYNAME from ManagedObject where MOID=" + devID;
        return getIDVsDisplayName(query);
    }

    private LinkedHashMap getIDVsDisplayName(String query) {
        LinkedHashMap toRet = new LinkedHashMap();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                toRet.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "OpManagerDBUtil: query failed: " + query, e);
        } finally {
            closeResultSetAndStmt(rs, stmt);
        }
        return toRet;
    }

    /** The display name of the managed object, or the name itself when it has none. */
    public String getDisplayName(String name) {
        String displayName = name == null ? null : executeQuery("select DISPLAYNAME from ManagedObject where NAME=" + literal(name));
        return displayName == null || displayName.equals("") ? name : displayName;
    }

    /** The name cut to length characters, ending in "..." when it was longer. */
    public String trimName(String name, int length) {
        if (name == null || name.length() <= length) {
            return name;
        }
        return name.substring(0, Math.max(0, length - 3)) + "...";
    }

    /** The device (OpManagerObject) of that name in the topology, or null. */
    public com.adventnet.me.opmanager.topodb.OpManagerObject getMO(String name) {
        Object mo = name == null ? null : ((com.adventnet.nms.topodb.TopoAPI) com.adventnet.nms.util.NmsUtil.getAPI("TopoAPI")).getByName(name);
        return mo instanceof com.adventnet.me.opmanager.topodb.OpManagerObject ? (com.adventnet.me.opmanager.topodb.OpManagerObject) mo : null;
    }

    /** The device (OpManagerObject) with this MOID in the topology, or null. */
    public com.adventnet.me.opmanager.topodb.OpManagerObject getOpmObj(Long moID) {
        String name = moID == null ? null : executeQuery("select NAME from ManagedObject where MOID=" + moID);
        if (name == null || name.equals("")) {
            return null;
        }
        Object mo = ((com.adventnet.nms.topodb.TopoAPI) com.adventnet.nms.util.NmsUtil.getAPI("TopoAPI")).getByName(name);
        return mo instanceof com.adventnet.me.opmanager.topodb.OpManagerObject ? (com.adventnet.me.opmanager.topodb.OpManagerObject) mo : null;
    }

    /** The MOID of the managed object with this name, or null. */
    public static Long getMoIDForEntity(String name) {
        String moid = name == null ? null : getInstance().executeQuery("select MOID from ManagedObject where NAME=" + literal(name));
        return moid == null || moid.equals("") ? null : Long.valueOf(moid);
    }

    /** The web client settings of the user (USERWEBCLIENTSTATEPROPS), "sellang" being its language; empty when none are saved. */
    public java.util.Properties getWebClientStateProps(long userId) {
        java.util.Properties props = new java.util.Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select LANGUAGE from USERWEBCLIENTSTATEPROPS where USERID=?");
            ps.setLong(1, userId);
            rs = ps.executeQuery();
            if (rs.next() && rs.getString(1) != null) {
                props.setProperty("sellang", rs.getString(1));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "OpManagerDBUtil: cannot read the web client settings of " + userId, e);
        } finally {
            closeResultSetAndStmt(rs, ps);
        }
        return props;
    }

    /** getQueryFilterIfBVUser for the user of the current request. */
    public String getQueryFilterIfBVUser(String column) {
        return getQueryFilterIfBVUser(column, com.adventnet.me.opmanager.server.api.APIUtil.getInstance().getUserName());
    }

    /** As getQueryFilterIfBVUser with ? for the user name, whose value is added to the statement's values. */
    public String getQueryFilterIfBVUser(String column, String userName, java.util.ArrayList stmtValues, java.util.ArrayList<Integer> stmtTypes) {
        if (!isBVUser(userName)) {
            return "";
        }
        stmtValues.add(userName);
        stmtTypes.add(com.adventnet.me.opmanager.server.report.ReportUtil.STRING);
        return bvFilter(column, "?");
    }

    /** Every URL monitor: MOID (as text) to display name. */
    public LinkedHashMap getAllURLs() {
        return getIDVsDisplayName("select mo.MOID, mo.DISPLAYNAME from ManagedObject mo INNER JOIN UrlObject url ON mo.NAME=url.NAME order by mo.DISPLAYNAME");
    }

    /** The URL monitors the user sees. */
    public LinkedHashMap getAllURLs(String userName) {
        return getIDVsDisplayName("select mo.MOID, mo.DISPLAYNAME from ManagedObject mo INNER JOIN UrlObject url ON mo.NAME=url.NAME " + getQueryFilterIfBVUser("mo.NAME", userName) + " order by mo.DISPLAYNAME");
    }

    /** The API key of the administrator (login admin), used for calls the server makes to itself. */
    public static String getAPIKeyForAdminUser() {
        return getInstance().executeQuery("select k.APIKEY from ApiKey k INNER JOIN ApiKeyToUserMap m ON k.APIKEYID=m.APIKEYID INNER JOIN AaaLogin l ON l.USER_ID=m.USERID where l.NAME='admin'");
    }

    /**
     * The servers of each probe (RegionalServerInfo), by probe name: how to reach each (NAT protocol,
     * name, port) and its severity, the worst severity of the probe's open alarms (5, clear, when none).
     */
    public Map<String, List<Map<String, String>>> getProbeDetails() {
        Map<String, List<Map<String, String>>> toRet = new LinkedHashMap<String, List<Map<String, String>>>();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery("select rsi.NAME, rsi.NATPROTOCOL, rsi.NATNAME, rsi.NATPORT, (select min(al.SEVERITY) from Alert al where al.SOURCE=rsi.NAME) from RegionalServerInfo rsi order by rsi.NAME");
            while (rs.next()) {
                Map<String, String> details = new HashMap<String, String>();
                details.put("natProtocol", rs.getString(2));
                details.put("natName", rs.getString(3));
                details.put("natPort", rs.getString(4));
                details.put("severity", rs.getString(5) == null ? "5" : rs.getString(5));
                List<Map<String, String>> servers = toRet.get(rs.getString(1));
                if (servers == null) {
                    servers = new ArrayList<Map<String, String>>();
                    toRet.put(rs.getString(1), servers);
                }
                servers.add(details);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "OpManagerDBUtil: cannot read the probes", e);
        } finally {
            closeResultSetAndStmt(rs, stmt);
        }
        return toRet;
    }

    /** Each probe's name (RegionalServerInfo) with its display name (the name when it has none), in display name order. */
    public Map<String, String> getProbeDisplayNames() {
        Map<String, String> toRet = new LinkedHashMap<String, String>();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery("select NAME, coalesce(DISPLAYNAME, NAME) from RegionalServerInfo order by 2");
            while (rs.next()) {
                toRet.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "OpManagerDBUtil: cannot read the probes' display names", e);
        } finally {
            closeResultSetAndStmt(rs, stmt);
        }
        return toRet;
    }

    /** The MOID of each named device (ManagedObject NAME); names with none are left out. */
    public Map getMOIDsForDeviceNames(List names) {
        return moidsBy("select NAME, MOID from ManagedObject where NAME in (", names);
    }

    /** The MOID of the device at each address (TopoObject IPADDRESS); addresses with none are left out. */
    public Map getMOIDsForIPAddress(List addresses) {
        return moidsBy("select t.IPADDRESS, m.MOID from ManagedObject m join TopoObject t on t.NAME=m.NAME where t.IPADDRESS in (", addresses);
    }

    private Map moidsBy(String sqlStart, List keys) {
        Map<String, Long> result = new HashMap<String, Long>();
        if (keys == null || keys.isEmpty()) {
            return result;
        }
        StringBuilder sql = new StringBuilder(sqlStart);
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i > 0 ? ",?" : "?");
        }
        sql.append(")");
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(sql.toString())) {
            for (int i = 0; i < keys.size(); i++) {
                ps.setString(i + 1, String.valueOf(keys.get(i)));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.put(rs.getString(1), rs.getLong(2));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerDBUtil: cannot read the MOIDs", e);
        }
        return result;
    }

    /**
     * Whether the object is in the business views of the current API user: an alarm ("entity", through
     * its source device) or an object of that name ("vlanName", ...).
     */
    public boolean isAuthorised(String type, String value) {
        String userName = com.adventnet.me.opmanager.server.api.APIUtil.getInstance().getUserName();
        String query = "entity".equals(type)
                ? "select al.SOURCE from Alert al" + getQueryFilterForBV("al.SOURCE", userName) + " where al.ENTITY=?"
                : "select BVGT.MEMBERNAME from GroupTable BVGT0" + getQueryFilterForBV("BVGT0.MEMBERNAME", userName) + " where BVGT0.MEMBERNAME=?";
        return exists(query, value);
    }

    /** Whether the alarm (entity) is of a device in the business views of the user (USER_ID). */
    public boolean isEntityAuthorised(String entity, String userId) {
        String userName = executeQuery("select NAME from AaaLogin where USER_ID=" + Long.parseLong(userId));
        return exists("select al.SOURCE from Alert al" + getQueryFilterForBV("al.SOURCE", userName) + " where al.ENTITY=?", entity);
    }

    private boolean exists(String query, String value) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(query)) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerDBUtil: cannot check the access to " + value, e);
            return false;
        }
    }

    /** The names of all devices (OpManagerObject), added to the list given, which is returned. */
    public List<String> getAllDevices(List<String> devices) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select NAME from OpManagerObject order by NAME");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                devices.add(rs.getString(1));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerDBUtil: cannot read the devices", e);
        }
        return devices;
    }

    /** The MOIDs of the devices that are not monitored (ManagedObject MANAGED false). */
    public List getNotMonitoredDevices() {
        List<Long> moids = new ArrayList<Long>();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select MOID from ManagedObject where MANAGED=?")) {
            ps.setBoolean(1, false);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    moids.add(rs.getLong(1));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerDBUtil: cannot read the devices not monitored", e);
        }
        return moids;
    }

    /** The USER_ID of the login of that name and domain ("NULL" or none: a local login); -1 when there is none. */
    public static long getUserIdIfExistsInUserPasswordTable(String userName, String domainName) {
        try {
            Long userId = MickeyLiteUtil.getUserId(userName, "NULL".equals(domainName) ? null : domainName);
            return userId == null ? -1 : userId.longValue();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerDBUtil: cannot read the user " + userName, e);
            return -1;
        }
    }

    /** The first column of the first row of the query with one value bound; null when there is no row. */
    private static String queryValue(String sql, String value) {
        if (value == null) {
            return null;
        }
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(sql)) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerDBUtil: query failed: " + sql, e);
            return null;
        }
    }

    /** The IP address of the device (TopoObject); null when not known. */
    public static String getIPAddress(String deviceName) {
        return queryValue("select IPADDRESS from TopoObject where NAME=?", deviceName);
    }

    /** The IP address of the device the alarm of this entity is raised on; null when not known. */
    public static String getIPAddressForEntity(String entity) {
        return queryValue("select t.IPADDRESS from Alert a join TopoObject t on t.NAME=a.SOURCE where a.ENTITY=?", entity);
    }

    /** The type of the device the alarm of this entity is raised on; "" when not known. */
    public static String getTypeForEntity(String entity) {
        String type = queryValue("select mo.TYPE from Alert a join ManagedObject mo on mo.NAME=a.SOURCE where a.ENTITY=?", entity);
        return type == null ? "" : type;
    }

    /** The customer (SITEID) and probe (PROBEID) of the device; null when there is no such device. */
    public String[] getDeviceProps(String deviceName) {
        if (deviceName == null) {
            return null;
        }
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select SITEID, PROBEID from ManagedObject where NAME=?")) {
            ps.setString(1, deviceName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new String[] {rs.getString(1), rs.getString(2)} : null;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerDBUtil: cannot read the device " + deviceName, e);
            return null;
        }
    }
    /**
     * Makes the hourly (isDaily false) or daily summaries of the selected statistics tables again for the period, as
     * the Central server asks: the summary rows of the hours (days) the period touches are replaced by the average,
     * minimum and maximum of each monitor's values in them (the daily ones from the hourly summaries). Runs in a
     * thread of its own; each table is logged.
     */
    public void startReRunArchiveFromCentral(final List archiveList, final long startTime, final long endTime, final boolean isDaily) {
        Thread reRun = new Thread(new Runnable() {
            public void run() {
                for (Object archive : archiveList) {
                    reRunArchive(String.valueOf(archive).trim(), startTime, endTime, isDaily);
                }
            }
        }, "ReRunArchiveFromCentral");
        reRun.start();
    }

    private void reRunArchive(String statsTable, long startTime, long endTime, boolean isDaily) {
        if (!statsTable.matches("[A-Za-z][A-Za-z0-9_]*")) {
            OpManagerLogger.ARCHIVE_ERR.log(java.util.logging.Level.WARNING, "Re-run of archive: no such table " + statsTable);
            return;
        }
        long period = isDaily ? 24 * 3600 * 1000L : 3600 * 1000L;
        long from = startTime - (startTime % period);
        long to = endTime - (endTime % period) + period;
        List<String> tables = new ArrayList<String>();
        tables.add(statsTable);
        String hourly = com.adventnet.me.opmanager.server.report.ReportUtil.getInstance().changeStatsTableForStorage(tables, "_HOURLY").get(0);
        String target = isDaily ? com.adventnet.me.opmanager.server.report.ReportUtil.getInstance().changeStatsTableForStorage(tables, "_DAILY").get(0) : hourly;
        String select = isDaily ? "select POLLID, (TTIME / ?) * ? as SLOT, VAL, MINVALUE, MAXVALUE, INSTANCE from " + hourly
                : "select POLLID, (TTIME / ?) * ? as SLOT, VAL, VAL as MINVALUE, VAL as MAXVALUE, INSTANCE from " + statsTable;
        java.sql.Connection con = null;
        try {
            con = ConnectionPool.getInstance().getConnection();
            int deleted;
            try (PreparedStatement ps = con.prepareStatement("delete from " + target + " where TTIME >= ? and TTIME < ?")) {
                ps.setLong(1, from);
                ps.setLong(2, to);
                deleted = ps.executeUpdate();
            }
            int added;
            try (PreparedStatement ps = con.prepareStatement("insert into " + target + " (POLLID, TTIME, VAL, MINVALUE, MAXVALUE, INSTANCE) select POLLID, SLOT, AVG(VAL), MIN(MINVALUE), MAX(MAXVALUE), INSTANCE from ("
                    + select + " where TTIME >= ? and TTIME < ?) S group by POLLID, SLOT, INSTANCE")) {
                ps.setLong(1, period);
                ps.setLong(2, period);
                ps.setLong(3, from);
                ps.setLong(4, to);
                added = ps.executeUpdate();
            }
            OpManagerLogger.ARCHIVE_OUT.log(java.util.logging.Level.INFO, "Re-run of archive " + target + " from " + from + " to " + to + ": " + deleted + " rows replaced by " + added);
        } catch (Exception e) {
            OpManagerLogger.ARCHIVE_ERR.log(java.util.logging.Level.WARNING, "Re-run of archive " + target + " failed", e);
        }
    }

    /** Closes the data set and gives the connection back. */
    public void closeDataSetAndConn(com.adventnet.ds.query.DataSet ds, java.sql.Connection conn) {
        try {
            if (ds != null) {
                ds.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "OpManagerDBUtil: cannot close the data set", e);
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "OpManagerDBUtil: cannot close the connection", e);
        }
    }

    /** The DNS name of the device, or its name when none is known. */
    public String getDNSName(String name) {
        String dnsName = name == null ? null : executeQuery("select DNSNAME from Node where NAME=" + literal(name));
        return dnsName == null || dnsName.equals("") ? name : dnsName;
    }

    /** The devices not placed on the Google map: name to display name, in display name order. */
    public Map getNonGMapMObjects() {
        Map devices = new LinkedHashMap();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select mo.NAME, coalesce(mo.DISPLAYNAME, mo.NAME) from ManagedObject mo INNER JOIN OpManagerObject opm ON opm.NAME=mo.NAME"
                + " where mo.NAME not in (select NAME from MapSymbol where MAPNAME='Google_Map.netmap') order by 2"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                devices.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "OpManagerDBUtil: cannot read the devices off the Google map", e);
        }
        return devices;
    }

    /** The probes not placed on the Google map: probe name to display name. */
    public Map getNonGMapProbeObjects() {
        Map probes = new LinkedHashMap();
        List onMap = new ArrayList();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select NAME from MapSymbol where MAPNAME='Google_Map.netmap'"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                onMap.add(rs.getString(1));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "OpManagerDBUtil: cannot read the Google map", e);
        }
        for (Object o : com.me.opmanager.itomee.OpmeeHandler.getInstance().getProbeList()) {
            Map probe = (Map) o;
            String name = String.valueOf(probe.get("NAME"));
            if (!onMap.contains(name)) {
                probes.put(name, probe.get("DISPLAYNAME") != null ? probe.get("DISPLAYNAME") : name);
            }
        }
        return probes;
    }

    /** Whether the table of a module's devices (e.g. NetFlow_Router, Resources, NCMDevices) exists and holds a row. */
    public boolean isDeviceAvailable(String tableName) {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select 1 from information_schema.tables where lower(table_name) = lower(?) and table_schema = current_schema()")) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return false;
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "OpManagerDBUtil: cannot look up the table " + tableName, e);
            return false;
        }
        return executeQuery("select 1 from " + tableName + " limit 1") != null;
    }

    /** The devices' properties of a list view: name, displayName, ipAddress, category, type, status, iphoneSmallIconName. */
    private java.util.Properties getDeviceViewProps(ResultSet rs) throws java.sql.SQLException {
        java.util.Properties prop = new java.util.Properties();
        prop.setProperty("name", rs.getString("NAME"));
        prop.setProperty("displayName", String.valueOf(rs.getString("DISPLAYNAME")));
        prop.setProperty("ipAddress", String.valueOf(rs.getString("IPADDRESS")));
        prop.setProperty("category", String.valueOf(rs.getString("CATEGORY")));
        prop.setProperty("type", String.valueOf(rs.getString("TYPE")));
        prop.setProperty("status", String.valueOf(rs.getInt("STATUS")));
        prop.setProperty("statusStr", com.adventnet.nms.util.NmsUtil.GetString("webclient.status." + rs.getInt("STATUS")));
        prop.setProperty("iphoneSmallIconName", String.valueOf(rs.getString("CATEGORY")).toLowerCase());
        return prop;
    }

    private static final String DEVICE_VIEW_QUERY = "select mo.NAME, mo.DISPLAYNAME, t.IPADDRESS, o.CATEGORY, o.TYPE, mo.STATUS from ManagedObject mo join OpManagerObject o on o.NAME=mo.NAME left join TopoObject t on t.NAME=mo.NAME";

    /** The devices that are down (status critical, 1) the user may see (all devices when allDevices is "true"). */
    public List<java.util.Properties> getDownDeviceList(String userName, String allDevices) {
        List<java.util.Properties> list = new ArrayList<java.util.Properties>();
        String query = DEVICE_VIEW_QUERY + ("true".equals(allDevices) ? "" : getQueryFilterIfBVUser("mo.NAME", userName)) + " where mo.STATUS=? order by mo.DISPLAYNAME";
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(query)) {
            ps.setInt(1, 1);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(getDeviceViewProps(rs));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerDBUtil: cannot read the devices that are down", e);
        }
        return list;
    }

    /**
     * A page of the devices of the category or its view (startIndex from 1, viewLength devices): TotalRecords (Long) the
     * devices of the category, DeviceVector the page (see getDeviceViewProps).
     */
    public java.util.Hashtable getDeviceListForView(String category, String startIndex, String viewLength) {
        // the category's view may be named by its map (CATEGORY.netmap)
        category = category.endsWith(".netmap") ? category.substring(0, category.length() - ".netmap".length()) : category;
        java.util.Hashtable result = new java.util.Hashtable();
        List<java.util.Properties> list = new ArrayList<java.util.Properties>();
        long total = 0;
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select count(*) from OpManagerObject o" + getQueryFilterIfBVUser("o.NAME") + " where o.CATEGORY=?")) {
            ps.setString(1, category);
            try (ResultSet rs = ps.executeQuery()) {
                total = rs.next() ? rs.getLong(1) : 0;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerDBUtil: cannot count the devices of " + category, e);
        }
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(DEVICE_VIEW_QUERY + getQueryFilterIfBVUser("mo.NAME") + " where o.CATEGORY=? order by mo.DISPLAYNAME limit ? offset ?")) {
            ps.setString(1, category);
            ps.setInt(2, Integer.parseInt(viewLength));
            ps.setInt(3, Math.max(Integer.parseInt(startIndex) - 1, 0));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(getDeviceViewProps(rs));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerDBUtil: cannot read the devices of " + category, e);
        }
        result.put("TotalRecords", Long.valueOf(total));
        result.put("DeviceVector", list);
        return result;
    }

    /**
     * The infrastructure view: for each category that has devices, its name, label, the device count and the
     * count of devices in each status (status1 .. status5), worst status first as severity.
     */
    public List<java.util.Properties> getViewList(String viewName, String client) {
        List<java.util.Properties> list = new ArrayList<java.util.Properties>();
        Map<String, java.util.Properties> byCategory = new LinkedHashMap<String, java.util.Properties>();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select o.CATEGORY, mo.STATUS, count(*) from OpManagerObject o join ManagedObject mo on mo.NAME=o.NAME group by o.CATEGORY, mo.STATUS order by o.CATEGORY, mo.STATUS");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String category = rs.getString(1);
                java.util.Properties prop = byCategory.get(category);
                if (prop == null) {
                    prop = new java.util.Properties();
                    prop.setProperty("name", String.valueOf(category));
                    prop.setProperty("label", com.adventnet.nms.util.NmsUtil.GetString(String.valueOf(category)));
                    prop.setProperty("count", "0");
                    prop.setProperty("severity", String.valueOf(rs.getInt(2)));
                    byCategory.put(category, prop);
                }
                prop.setProperty("status" + rs.getInt(2), String.valueOf(rs.getLong(3)));
                prop.setProperty("count", String.valueOf(Long.parseLong(prop.getProperty("count")) + rs.getLong(3)));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerDBUtil: cannot read the " + viewName + " view", e);
        }
        list.addAll(byCategory.values());
        return list;
    }

    /** The IP addresses of the devices (those that have one). */
    public static List getIPAddressListForDevices(List<String> deviceNames) {
        List addresses = new ArrayList();
        for (String deviceName : deviceNames) {
            String ipAddress = getIPAddress(deviceName);
            if (ipAddress != null) {
                addresses.add(ipAddress);
            }
        }
        return addresses;
    }

    /** The device's default interface ("IF-" and its name) in the network of the address and mask: DiscoveryUtil's, one thing under two names. */
    public boolean addDefaultInterface(String deviceName, String ipAddress, String netMask) {
        return com.adventnet.me.opmanager.server.discovery.DiscoveryUtil.getInstance().addDefaultInterface(deviceName, ipAddress, netMask);
    }

    /**
     * The devices with partition monitors (multiple-node graphs whose name has "Partition", mapped to
     * the device's polls): for each its deviceName, moid and graphIDList, in device name order.
     */
    public java.util.List<java.util.HashMap> getAllPartitionMonitoredDevices() {
        java.util.Map<String, java.util.HashMap> devices = new java.util.LinkedHashMap<String, java.util.HashMap>();
        String sql = "select distinct mo.NAME, mo.MOID, g.GRAPHID from PolledData pd join GRAPHTOPOLLMAP gp on gp.POLLID=pd.ID join GRAPHDETAILS g on g.GRAPHID=gp.GRAPHID"
                + " join GRAPHTYPE gt on gt.GRAPHTYPEID=g.GRAPHTYPEID join ManagedObject mo on mo.NAME=pd.AGENT where gt.GRAPHTYPENAME=? and upper(g.GRAPHNAME) like ? order by mo.NAME, g.GRAPHID";
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(sql)) {
            ps.setString(1, "multiplenode");
            ps.setString(2, "%PARTITION%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    java.util.HashMap device = devices.get(rs.getString(1));
                    if (device == null) {
                        device = new java.util.HashMap();
                        device.put("deviceName", rs.getString(1));
                        device.put("moid", rs.getLong(2));
                        device.put("graphIDList", new java.util.ArrayList<Long>());
                        devices.put(rs.getString(1), device);
                    }
                    ((java.util.List<Long>) device.get("graphIDList")).add(rs.getLong(3));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpManagerDBUtil: cannot read the partition monitored devices", e);
        }
        return new java.util.ArrayList<java.util.HashMap>(devices.values());
    }
}
