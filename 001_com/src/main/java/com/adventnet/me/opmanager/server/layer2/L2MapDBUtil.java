/*
 * Provides a single shared helper for the layer-2 network map's database work. It reads and writes
 * the map settings in NetworksMapDetails and the layout settings in TopoMapLayoutProps. It also
 * runs SQL over managed objects, categories, bridge forwarding, CDP and routing tables to return
 * device lists and SwitchLink lists. Each link query joins NetworksMapDetails and keeps only rows
 * whose SAMPLINGCOUNT equals its LASTSAMPLINGCOUNT, so updateLastSamplingCount decides which
 * collected sample those queries see. A fair static read/write lock orders that count update
 * against getNetworkMapNames. Most methods close their result set and statement in finally, and
 * turn exceptions into printed traces plus null, false, 0 or an empty or partial collection.
 */
package com.adventnet.me.opmanager.server.layer2;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.mapdb.MapManager;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Instance state is only the two API handles set by init; all map data lives in the database, so
 * every call reads or writes it afresh.
 */
public class L2MapDBUtil {

    /**
     * Private so instances come only from getInstance, which runs init once for the shared object.
     */
    private L2MapDBUtil() {
        init();
    }

    /**
     * Creates the instance lazily on first call; synchronized on the class so two first callers
     * cannot both construct it and each run init.
     */
    public static synchronized L2MapDBUtil getInstance() {
        if (dbUtil == null) {
            dbUtil = new L2MapDBUtil();
        }
        return dbUtil;
    }

    private void init() {
        // Looks both APIs up by name; if a lookup throws, the error goes to stderr and the
        // remaining field stays null, but the instance is still created and returned.
        try {
            tapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            mapi = (MapAPI) NmsUtil.getAPI("MapAPI");
            OpManagerLogger.printLog(2, "Initialized L2MapDBUtil");
        }
        catch (Exception ex) {
            System.err.println("Exception while initializing L2MapDBUtil " + ex);
        }
    }

    /**
     * Stores the map settings. It reads the whole table and inserts a new row if the table is
     * empty; otherwise it updates seed device, layout and interval on the row whose MAPNAME equals
     * mapName. If the table holds rows but none with that name, the update changes nothing and
     * nothing is inserted. Returns false on any exception.
     */
    public boolean setNetworksMapDetails(String mapName, String seedDevice, String layout, int pollingInterval) {
        try {
            // A null layout becomes "custom", so both the insert and the update store a non-null
            // LAYOUT.
            layout = ((layout == null) ? "custom" : layout);
            SelectQuery selQuery = new SelectQueryImpl(new Table("NetworksMapDetails"));
            selQuery.addSelectColumn(new Column("NetworksMapDetails", "*"));
            DataObject networksMap = DataAccess.get(selQuery);
            if (networksMap.isEmpty()) {
                DataObject insertDO = DataAccess.constructDataObject();
                Row networksMapRow = new Row("NetworksMapDetails");
                networksMapRow.set("MAPNAME", mapName);
                networksMapRow.set("SEEDDEVICE", seedDevice);
                networksMapRow.set("LAYOUT", layout);
                networksMapRow.set("SAMPLINGINTERVAL", pollingInterval);
                // A new map starts at sample count 1; the link queries later compare this value
                // with each table's SAMPLINGCOUNT.
                networksMapRow.set("LASTSAMPLINGCOUNT", new Long(1));
                insertDO.addRow(networksMapRow);
                DataAccess.add(insertDO);
            }
            else {
                // On an existing row MAPNAME and LASTSAMPLINGCOUNT are left unchanged; only the
                // three columns below are written.
                UpdateQuery networksMapRow = new UpdateQueryImpl("NetworksMapDetails");
                networksMapRow.setUpdateColumn("SEEDDEVICE", seedDevice);
                networksMapRow.setUpdateColumn("LAYOUT", layout);
                networksMapRow.setUpdateColumn("SAMPLINGINTERVAL", pollingInterval);
                Criteria updateCriteria = new Criteria(new Column("NetworksMapDetails", "MAPNAME"), mapName, 0);
                networksMapRow.setCriteria(updateCriteria);
                DataAccess.update(networksMapRow);
            }
            return true;
        }
        catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
    }
    /**
     * Fair mode grants waiting readers and writers roughly in arrival order. It is static, so it
     * is shared across the class, and only updateLastSamplingCount and getNetworkMapNames use it.
     */
    private static final ReentrantReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock(true);
    /**
     * Writes only the LAYOUT column of the 'TopoMap.netmap' row and does not take the lock.
     * Returns false if the update throws.
     */
    public boolean updateLayoutInNetworksMapTable(String layout)
    {
        try
        {
            UpdateQuery updateQry = new UpdateQueryImpl("NetworksMapDetails");
            updateQry.setUpdateColumn("LAYOUT", layout);
            Criteria updateCriteria = new Criteria(new Column("NetworksMapDetails", "MAPNAME"), "TopoMap.netmap", 0);
            updateQry.setCriteria(updateCriteria);
            DataAccess.update(updateQry);
            return true;
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
            return false;
        }        
    }
    /**
     * Sets which sample number the link queries read for the 'TopoMap.netmap' row. The write lock
     * makes this wait for any getNetworkMapNames read in progress and holds off new reads until
     * the update is done.
     */
    public boolean updateLastSamplingCount(long lastSamplingCount) {
        final Lock writeLock = READ_WRITE_LOCK.writeLock();
        try {
            // The empty catch around unlock absorbs the IllegalMonitorStateException that unlock
            // would throw if lock() had not succeeded.
            writeLock.lock();
            UpdateQuery updateQry = new UpdateQueryImpl("NetworksMapDetails");
            updateQry.setUpdateColumn("LASTSAMPLINGCOUNT", lastSamplingCount);
            Criteria updateCriteria = new Criteria(new Column("NetworksMapDetails", "MAPNAME"), "TopoMap.netmap", 0);
            updateQry.setCriteria(updateCriteria);
            DataAccess.update(updateQry);
        }
        catch (Exception exp) {
            exp.printStackTrace();
            return false;
        } finally {
            try {
                writeLock.unlock();
            } catch(Exception e) {
            }
        }
        // Reached only when the update did not throw.
        return true;
    }
    /**
     * <code>getNetworkMapNames</code> method is used to get the configured
     * networks map details.
     *
     * @return <code>Map</code> object is return.
     */
    public Map getNetworkMapNames() {
        // Stays null when the table is empty or the query fails, so callers must check for null
        // before reading keys.
        Map mapDetails = null;
        final Lock readLock = READ_WRITE_LOCK.readLock();
        try {
            readLock.lock();
            SelectQuery selQuery = new SelectQueryImpl(new Table("NetworksMapDetails"));
            selQuery.addSelectColumn(new Column("NetworksMapDetails", "*"));
            DataObject networksMapDO = DataAccess.get(selQuery);
            if (!networksMapDO.isEmpty()) {
                mapDetails = new LinkedHashMap<>();
                // getRow by table name yields a single row, so only one map's details are
                // reported, whatever its MAPNAME.
                Row networkMapRow = networksMapDO.getRow("NetworksMapDetails");
                mapDetails.put("mapName", networkMapRow.getOriginalValue("MAPNAME"));
                mapDetails.put("seedDevice", networkMapRow.getOriginalValue("SEEDDEVICE"));
                // Default used when SAMPLINGINTERVAL cannot be read as an Integer. For example, a
                // NULL column makes the unboxing throw, the trace is printed, and 24 is stored.
                int samplingInterval = 24;
                try {
                    samplingInterval = (Integer) networkMapRow.getOriginalValue("SAMPLINGINTERVAL");
                }
                catch (Exception exp) {
                    exp.printStackTrace();
                }
                mapDetails.put("samplingInterval", samplingInterval);
                // The keys differ from the column names: DRAWORPHANDDEVICES becomes
                // "drawOrphandDevices" and ADDNETWORKS becomes "drawNetworks". Callers read the
                // keys, not the columns.
                mapDetails.put("drawOrphandDevices", networkMapRow.getOriginalValue("DRAWORPHANDDEVICES"));
                mapDetails.put("lastSamplingCount", networkMapRow.getOriginalValue("LASTSAMPLINGCOUNT"));
                mapDetails.put("layout", networkMapRow.getOriginalValue("LAYOUT"));
                mapDetails.put("drawNetworks", networkMapRow.getOriginalValue("ADDNETWORKS"));
            }
        }
        catch (Exception ex) {
            System.err.println("Exception while getting the NetworksMapDetails:::");
            ex.printStackTrace();
        } finally {
            try {
                readLock.unlock();
            } catch (Exception e) {
            }
        }
        return mapDetails;
    }

    /**
     * Reads one TopoMapLayoutProps row into six keys in insertion order, with MAPALIGNMENT exposed
     * as "orientation". Returns null when the table is empty or the query fails.
     */
    public Map getNetworkMapsUserProps() {
        Map layoutProps = null;
        try {
            SelectQuery selQuery = new SelectQueryImpl(new Table("TopoMapLayoutProps"));
            selQuery.addSelectColumn(new Column("TopoMapLayoutProps", "*"));
            DataObject networksMapDO = DataAccess.get(selQuery);
            if (!networksMapDO.isEmpty()) {
                layoutProps = new LinkedHashMap<>();
                Row networkMapRow = networksMapDO.getRow("TopoMapLayoutProps");
                layoutProps.put("radius", networkMapRow.getOriginalValue("RADIUS"));
                layoutProps.put("orientation", networkMapRow.getOriginalValue("MAPALIGNMENT"));
                layoutProps.put("treespacing", networkMapRow.getOriginalValue("TREESPACING"));
                layoutProps.put("nodespacing", networkMapRow.getOriginalValue("NODESPACING"));
                layoutProps.put("subtreespacing", networkMapRow.getOriginalValue("SUBTREESPACING"));
                layoutProps.put("balloonRadius", networkMapRow.getOriginalValue("BALLOONRADIUS"));
            }
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
        return layoutProps;
    }

    /**
     * Expects every numeric value as a String, which new Integer parses; for example "120" is
     * stored as 120. A missing or non-numeric value throws before DataAccess.update runs, so
     * nothing changes and false is returned. No criteria is set, so the update applies to the
     * whole table.
     */
    public boolean updateNetworksMapUserProps(Map props) {
        try {

            UpdateQuery networksMapRow = new UpdateQueryImpl("TopoMapLayoutProps");
            networksMapRow.setUpdateColumn("RADIUS", new Integer((String) props.get("radius")));
            networksMapRow.setUpdateColumn("MAPALIGNMENT", (String) props.get("orientation"));
            networksMapRow.setUpdateColumn("TREESPACING", new Integer((String) props.get("treespacing")));
            networksMapRow.setUpdateColumn("NODESPACING", new Integer((String) props.get("nodespacing")));
            networksMapRow.setUpdateColumn("SUBTREESPACING", new Integer((String) props.get("subtreespacing")));
            networksMapRow.setUpdateColumn("BALLOONRADIUS", new Integer((String) props.get("balloonRadius")));
            DataAccess.update(networksMapRow);
            return true;
        }
        catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the rows whose MAPNAME matches. Failures are only logged at level 4; with no return
     * value, callers cannot tell whether the delete happened.
     */
    public void delNetworksMapDetails(String mapName) {
        try {
            Criteria delCriteria = new Criteria(new Column("NetworksMapDetails", "MAPNAME"), mapName, 0);
            DataAccess.delete(delCriteria);
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(4, "Exception while deleting NetworksMapDetails table", ex);
        }
    }

    /**
     * <code>getAvailableRouterAndSwitches</code> method is used to get
     * available routers and switches.
     *
     * @return <code>Map</code> object is return.
     */
    public Map getAvailableRouterAndSwitches() {
        // Returns a map from NAME to DISPLAYNAME for devices in the Switch, Router or Wireless
        // categories or any child of them. The LinkedHashMap keeps the query's display-name order.
        // If an error occurs mid-loop, the rows read so far are returned.
        PreparedStatement preStat = null;
        ResultSet rst = null;
        Map devList = new LinkedHashMap<>();
        try {
            String query = "select mo.NAME, mo.DISPLAYNAME from ManagedObject mo INNER JOIN OpManagerObject opm ON opm.NAME=mo.NAME AND "
                    + "(opm.CATEGORY IN ('Switch','Router','Wireless') OR opm.CATEGORY IN "
                    + "(select def.CATEGORYNAME from ParentCategory pcat INNER  JOIN CategoryDefinition def ON def.CATEGORYID=pcat.CATEGORYID AND pcat.PARENTNAME IN ('Switch','Router','Wireless')) ) "
                    + "order by mo.DISPLAYNAME";
            preStat = NmsUtil.relapi.getPreparedStatement(query);
            rst = NmsUtil.relapi.executeQuery(preStat);
            while (rst.next()) {
                devList.put(rst.getString(1), rst.getString(2));
            }
        }
        catch (Exception ex) {
            System.err.println("Exception while getting the available Routers and Swithes" + ex);
        }
        finally {
            closeResultSetAndStatement(rst, preStat);
        }
        return devList;
    }

    /**
     * The categories argument is placed as-is inside IN (...), so it must already be a quoted SQL
     * list such as "'Switch','Router'". Returns the child category names of those parents, or an
     * empty list on failure.
     */
    public List getSubCategoryList(String categories) {
        PreparedStatement preStat = null;
        ResultSet rst = null;
        List categoryList = new ArrayList();
        try {
            String query = "select def.CATEGORYNAME from ParentCategory pcat INNER  JOIN CategoryDefinition def ON def.CATEGORYID=pcat.CATEGORYID AND pcat.PARENTNAME IN (" + categories + ")";
            preStat = NmsUtil.relapi.getPreparedStatement(query);
            rst = NmsUtil.relapi.executeQuery(preStat);
            while (rst.next()) {
                categoryList.add(rst.getString(1));
            }
        }
        catch (Exception ex) {
            OpManagerLogger.printLog(3, "Exception while getting the available Routers and Swithes" + ex);
        }
        finally {
            closeResultSetAndStatement(rst, preStat);
        }
        return categoryList;
    }

    /**
     * Runs the given SQL and maps column 1 to column 2 of each row. A repeated key keeps its first
     * position but takes the last row's value. Errors leave whatever was read before them.
     */
    public Map executeQuery(String query) {
        PreparedStatement stat = null;
        ResultSet rs = null;
        Map resultMap = new LinkedHashMap();
        try {

            stat = NmsUtil.relapi.getPreparedStatement(query);
            rs = NmsUtil.relapi.executeQuery(stat);
            while (rs.next()) {
                resultMap.put(rs.getString(1), rs.getString(2));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            closeResultSetAndStatement(rs, stat);
        }
        return resultMap;
    }

    /**
     * categorys uses the same quoted-list format as getSubCategoryList and is inserted twice.
     * Returns one DbManagedObj per managed device whose category, or parent category, is in the
     * list, joined with its TopoObject and Node for SNMP and DNS details.
     */
    public ArrayList getDeviceLists(String categorys) {
        ArrayList lst = new ArrayList();
        PreparedStatement queryPreStat = null;
        String category = "Switch";
        ResultSet rs1 = null;
        try {
            String query = "select topo.NAME, topo.VERSION ,  topo.SNMPPORT , topo.COMMUNITY, topo.USERNAME, "
                    + "topo.CONTEXTNAME, opm.CATEGORY, mo.MOID , node.DNSNAME from OpManagerObject opm INNER JOIN TopoObject topo ON opm.NAME=topo.NAME AND "
                    + "( opm.CATEGORY IN (" + categorys + ") OR opm.CATEGORY IN ( select def.CATEGORYNAME from ParentCategory pcat INNER JOIN CategoryDefinition def "
                    + "ON pcat.PARENTNAME IN (" + categorys + ") AND pcat.CATEGORYID=def.CATEGORYID)) INNER JOIN ManagedObject mo ON mo.NAME= topo.NAME and mo.MANAGED='true' INNER JOIN Node node ON node.NAME=mo.NAME";
            // The timing covers preparing and executing the query; it is logged at level 4
            // together with the full query text.
            long startTime = System.currentTimeMillis();
            queryPreStat = NmsUtil.relapi.getPreparedStatement(query);
            rs1 = NmsUtil.relapi.executeQuery(queryPreStat);
            long endTime = System.currentTimeMillis();
            OpManagerLogger.printLog
                    (4, " Query : " + query + "\n Time taken to execute the query " + (endTime - startTime) + " in milliseconds. ");
            while (rs1.next()) {
                DbManagedObj mo = new DbManagedObj();
                mo.setName(rs1.getString(1));
                mo.setVersion(rs1.getString(2));
                // JDBC getInt and getLong return 0 for SQL NULL, so a missing port or MOID shows
                // up as 0, not null.
                mo.setPort(rs1.getInt(3));
                mo.setCommunity(rs1.getString(4));
                mo.setUserName(rs1.getString(5));
                mo.setContextName(rs1.getString(6));
                mo.setCategory(rs1.getString(7));
                mo.setMOID(rs1.getLong(8));
                mo.setDNSName(rs1.getString(9));
                lst.add(mo);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            closeResultSetAndStatement(rs1, queryPreStat);
        }
        return lst;
    }

    /**
     * Returns names of network devices (Switch, Router, Wireless or Firewall, or a child of the
     * first three) and of managed Network objects. With a map name given, names already placed as
     * symbols on that map are excluded; with null, every match is returned.
     */
    public List getOrphandDevicesName(String mapName) {
        PreparedStatement preStat = null;
        ResultSet rst = null;
        List names = new ArrayList();
        try {
            StringBuilder query = new StringBuilder();
            query.append("select mo.NAME from ManagedObject mo INNER JOIN OpManagerObject opm ON mo.NAME=opm.NAME AND "
                    + "(opm.CATEGORY IN ('Switch','Router','Wireless','Firewall') OR  opm.CATEGORY IN "
                    + "(select def.CATEGORYNAME from ParentCategory pcat INNER  JOIN CategoryDefinition def ON def.CATEGORYID=pcat.CATEGORYID AND pcat.PARENTNAME IN ('Switch','Router','Wireless'))) ");
            // Each call adds one placeholder when mapName is non-null, so the finished query has
            // exactly two, bound in the block below. The first filter lands in the INNER JOIN's ON
            // clause and the second in the WHERE clause, which filter rows the same way.
            addMapNameCriteria(query, mapName);
            // UNION ALL keeps duplicates, so a name matched by both halves appears twice in the
            // list.
            query.append("UNION ALL select mo.NAME from ManagedObject mo where mo.TYPE='Network' and mo.MANAGED='true'");
            addMapNameCriteria(query, mapName);
            long startTime = System.currentTimeMillis();
            preStat = NmsUtil.relapi.getPreparedStatement(query.toString());
            if (mapName != null) {
                preStat.setString(1, mapName);
                preStat.setString(2, mapName);
            }
            rst = NmsUtil.relapi.executeQuery(preStat);
            long endTime = System.currentTimeMillis();
            OpManagerLogger.printLog
                    (4, " Query : " + query + "\n Time taken to execute the query " + (endTime - startTime) + " in milliseconds. ");

            while (rst.next()) {
                String name = rst.getString("NAME");
                names.add(name);
                OpManagerLogger.printLog(4, "Orphaned device name " + name);
            }
        } catch (Exception ex) {
            System.err.println("Exception while getting the OrphandDevicesName:::" + ex);
            ex.printStackTrace();
        }
        finally {
            closeResultSetAndStatement(rst, preStat);
        }
        return names;
    }

    private void addMapNameCriteria(StringBuilder query, String mapName) {
        if (mapName != null) {
            query.append(" AND mo.NAME NOT IN (select NAME from MapSymbol where MAPNAME=?)");
        }
    }

    /**
     * Returns {maxX, maxY} over the map's symbols after casting the stored coordinates to
     * integers. The cast keyword is "signed" by default and "int" for the two database names
     * checked below.
     */
    public int[] getMapSymbolsMaxXYValue(String mapName) {
        PreparedStatement preStat = null;
        ResultSet rst = null;
        int[] maxXY = null;
        try {
            String query = " select max(cast(x as signed)) as x, max(cast(y as signed)) as y from MapSymbol where MapName=?";
            String dbType = PureServerUtils.getDatabaseName();
            if (dbType.equals("MSSQL") || dbType.equals("POSTGRESQL")) {
                query = " select max(cast(x as int)) as x, max(cast(y as int)) as y from MapSymbol where MapName=?";
            }
            preStat = NmsUtil.relapi.getPreparedStatement(query);
            preStat.setString(1, mapName);
            rst = NmsUtil.relapi.executeQuery(preStat);
            // An aggregate without GROUP BY returns exactly one row. On a map with no symbols both
            // maxima are NULL and getInt gives 0, so the result is {0, 0}; null is returned only
            // after an exception.
            while (rst.next()) {
                maxXY = new int[2];
                maxXY[0] = rst.getInt(1);
                maxXY[1] = rst.getInt(2);
            }
            return maxXY;
        }
        catch (Exception ex) {
            System.err.println("Exception while getting the NetworksMapDetails:::");
            ex.printStackTrace();
        } finally {
            closeResultSetAndStatement(rst, preStat);
        }
        return null;
    }

    /**
     * Closes the result set before its statement. Each close has its own try, so a failure on the
     * first still lets the second run. Null arguments are allowed; executeWithParam passes a null
     * result set.
     */
    public void closeResultSetAndStatement(ResultSet rst, Statement stmt) {
        try {
            if (rst != null) {
                rst.close();
            }
        }
        catch (SQLException e) {
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        }
        catch (SQLException e) {
        }
    }

    /**
     * Returns true as soon as BridgeFdbTable holds any row, from any sample. Returns false when
     * the table is empty or the query fails.
     */
    public boolean isL2DataCollected() {
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = NmsUtil.relapi.getPreparedStatement("select count(*) from BridgeFdbTable");
            rs = NmsUtil.relapi.executeQuery(stat);
            while (rs.next()) {
                if (rs.getInt(1) > 0) {
                    return true;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            closeResultSetAndStatement(rs, stat);
        }
        return false;
    }

    /**
     * Uses the pool's REST API connection directly rather than relapi. Returns the DISPLAYNAME of
     * the first matching row, or null when none matches or on error; the finally still closes both
     * resources after the value is chosen.
     */
    public String getMODisplayName(String moName) {
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            String query = "select DISPLAYNAME from ManagedObject where NAME=?";
            NmsUtil.relapi.getConnectionPool();
            stat = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            stat.setString(1, moName);
            rs = stat.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        }
        catch (Exception exp) {
            exp.printStackTrace();
            return null;
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, stat);
        }
    }

    /**
     * Deletes, in this order and on one pooled connection, the map's symbols, links, user props,
     * and related DBMAP and OBJECTSTOLINK entries, then clears MapManager's in-memory data. The
     * first failing statement stops the sequence and returns false; deletes already executed are
     * not undone here.
     */
    public boolean deleteMapSymbolsAndLinks(String mapName) {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            executeWithParam(con, "delete from MapSymbol where MAPNAME=?", mapName);
            executeWithParam(con, "delete from MapLink where  MAPNAME=?", mapName);
            executeWithParam(con, "delete from MAPUSERPROPS where MAPNAME=?", mapName);
            // The "%name%" pattern matches any KEYSTRING containing the map name anywhere. For
            // example, "floor1" also matches keys containing "floor10". Only rows whose
            // VALUESTRING is MapSymbol or MapLink are removed.
            executeWithParam(con, "delete from DBMAP where KEYSTRING like ? AND VALUESTRING IN ('MapSymbol','MapLink')", "%" + mapName + "%");
            // "%" + mapName matches only values that end with the map name.
            executeWithParam(con, "delete from OBJECTSTOLINK where VALUESTRING like ?", "%" + mapName);
            MapManager.comapi.clearMemory();
        }
        catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Binds the single string parameter and executes the statement. The statement is closed even
     * on failure, and the SQLException propagates, so the caller's remaining deletes are skipped.
     */
    private void executeWithParam(Connection con, String sql, String value) throws SQLException {
        PreparedStatement pstmt = null;
        try {
            pstmt = con.prepareStatement(sql);
            pstmt.setString(1, value);
            pstmt.execute();
        } finally {
            closeResultSetAndStatement(null, pstmt);
        }
    }

    /**
     * Inserts one Layer2ProtocolCredentials row pairing the device MOID with a protocol name.
     * Returns false on any exception from the add.
     */
    public boolean addN2CDPCredentialsTable(long moid, String protocol) {
        try {
            DataObject credentialAddDO = DataAccess.constructDataObject();
            Row credentialRow = new Row("Layer2ProtocolCredentials");
            credentialRow.set("MOID", moid);
            credentialRow.set("PROTOCOL", protocol);
            credentialAddDO.addRow(credentialRow);
            DataAccess.add(credentialAddDO);
            return true;
        }
        catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
    }

    /**
     * The join condition on mo.NAME restricts rows to the named device. The loop returns the first
     * PROTOCOL found, and null is returned when there is no row or an error occurs.
     */
    public String getLayer2Protocol(String deviceName) {
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            stat = con.prepareStatement("select PROTOCOL from Layer2ProtocolCredentials proto INNER JOIN ManagedObject  mo ON  mo.NAME=? AND mo.MOID=proto.MOID");
            stat.setString(1, deviceName);
            rs = stat.executeQuery();
            while (rs.next()) {
                return rs.getString(1);
            }
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
        finally {
            closeResultSetAndStatement(rs, stat);
        }
        return null;
    }

    /**
     * Returns the subset of the links' ifName values that exist as ManagedObject names. An empty
     * list skips the query and yields an empty set. Every element must be a FromToItem; otherwise
     * the cast fails and whatever was collected is returned.
     */
    public Set getMapLinksObjectName(List links) {
        PreparedStatement stat = null;
        ResultSet rs = null;
        Set objNamesSet = new HashSet();
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            StringBuffer objNames = new StringBuffer();
            for (int i = 0; i < links.size(); i++) {
                objNames.append("?,");
            }
            if (objNames.length() > 0) {
                // replace the trailing comma
                objNames.setCharAt(objNames.length() - 1, ' ');
                stat = con.prepareStatement("select NAME from ManagedObject where NAME IN (" + objNames.toString() + ")");
                for (int i = 0; i < links.size(); i++) {
                    FromToItem itm = (FromToItem) links.get(i);
                    // String.valueOf turns a null ifName into the text "null", which is then
                    // matched like any other name.
                    stat.setString(i + 1, String.valueOf(itm.ifName));
                }
                rs = stat.executeQuery();
                while (rs.next()) {
                    objNamesSet.add(rs.getString(1));
                }
            }
        }
        catch (Exception exp) {
            exp.printStackTrace();

        } finally {
            closeResultSetAndStatement(rs, stat);
        }
        return objNamesSet;
    }

    /**
     * Counts symbols on the map whose NAME is also an OpManagerObject. count(*) always returns one
     * row, so 0 comes back either for a truly empty result or after an exception.
     */
    public int getDeviceCountForBView(String mapName) {
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            stat = con.prepareStatement("select count(*) from OpManagerObject opm INNER JOIN MapSymbol sym ON sym.MAPNAME=? AND sym.NAME=opm.NAME");
            stat.setString(1, mapName);
            rs = stat.executeQuery();
            while (rs.next()) {
                return rs.getInt(1);
            }

        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
        finally {
            closeResultSetAndStatement(rs, stat);
        }
        return 0;
    }

    /**
     * Maps each IFINDEX, as a string, to its interface NAME for interfaces whose IP address
     * belongs to the device. A repeated IFINDEX keeps the last row's name.
     */
    public Map getSnmpIndexVsIfNameMap(String deviceName) {
        PreparedStatement stat = null;
        ResultSet rs = null;
        Map indexVxIfName = new HashMap();
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            stat = con.prepareStatement("select si.IFINDEX, si.NAME from SnmpInterface si INNER JOIN IpAddress ip ON ip.PARENTNODE=? AND si.NAME=ip.NAME");
            stat.setString(1, deviceName);
            rs = stat.executeQuery();
            while (rs.next()) {
                indexVxIfName.put(rs.getString("IFINDEX"), rs.getString("NAME"));
            }
        }
        catch (Exception exp) {
            exp.printStackTrace();

        } finally {
            closeResultSetAndStatement(rs, stat);
        }
        return indexVxIfName;
    }

    /**
     * Returns port interface index mapped to a List of switch names learned on that port in the
     * current sample. Properties is used as a plain map; values are Lists, so getProperty returns
     * null for them and callers must use get. A null or blank switch name returns an empty
     * Properties without querying.
     */
    public Properties getPortIndexToSwitchesConnectivityOfSwitch(String switchNam) {
        Properties toReturn = new Properties();
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            if (switchNam != null && !switchNam.trim().equals("")) {
                // The query joins bridge forwarding entries of this switch, found by MOID through
                // a subquery on NAME, to interfaces whose MAC matches. It keeps only those whose
                // owning device is a Switch or a child category of Switch.
                String query = " select bfd.PORTNO as SRC_PORT, bfd.IFINDEX as SRC_IF, oo.NAME as DEST_SRC, oo.CATEGORY from BridgeFdbTable bfd INNER JOIN "
                        + "NetworksMapDetails map ON map.MAPNAME='TopoMap.netmap' INNER JOIN SnmpInterface si ON map.LASTSAMPLINGCOUNT=bfd.SAMPLINGCOUNT AND"
                        + " bfd.MOID=(select MOID from ManagedObject where NAME=?"
                        + ") AND bfd.MACADDRESS=si.PHYSADDR INNER JOIN "
                        + "IpAddress ip ON ip.NAME=si.NAME INNER JOIN OpManagerObject oo ON oo.NAME=ip.PARENTNODE"
                        + " INNER JOIN  (select 'Switch' as category UNION select def.CATEGORYNAME as category from ParentCategory pcat INNER  JOIN CategoryDefinition def ON def.CATEGORYID=pcat.CATEGORYID AND pcat.PARENTNAME='Switch') cate ON  oo.CATEGORY IN (cate.category)";
                long startTime = System.currentTimeMillis();
                stat = NmsUtil.relapi.getPreparedStatement(query);
                stat.setString(1, switchNam);
                rs = NmsUtil.relapi.executeQuery(stat);
                long endTime = System.currentTimeMillis();
                OpManagerLogger.printLog
                        (4, " Query : " + query + "\n Time taken to execute the query " + (endTime - startTime) + " in milliseconds. ");
                while (rs.next()) {
                    String portIndex = rs.getString("SRC_IF");
                    String connectedSwitch = rs.getString("DEST_SRC");
                    // Rows with a blank index are skipped. A blank destination still creates the
                    // key with an empty list. Repeats are kept, so two MACs of "sw2" on index 5
                    // give "5" -> [sw2, sw2].
                    if (portIndex != null && !portIndex.trim().equals("")) {
                        List connectedSwitchesList = (List) toReturn.get(portIndex);
                        if (connectedSwitchesList == null) {
                            connectedSwitchesList = new ArrayList();
                            toReturn.put(portIndex, connectedSwitchesList);
                        }
                        if (connectedSwitch != null && !connectedSwitch.trim().equals("")) {
                            connectedSwitchesList.add(connectedSwitch);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeResultSetAndStatement(rs, stat);
        }
        return toReturn;
    }

    /**
     * Builds links from each managed Network to the router interface that routes to it in the
     * current sample, using only routes with the IPROUTETYPE value shown. GROUP BY collapses
     * duplicate route rows per router, destination, interface and network.
     */
    public List getRouterToNetworkConnectivity() {
        List links = new ArrayList();
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            String query = "select mo.NAME, route.MOID, route.IFINDEX, (select NAME from ManagedObject where MOID=route.MOID) as RouterName from IpRoutingTable route "
                    + "INNER JOIN NetworksMapDetails map ON map.MAPNAME='TopoMap.netmap' AND map.LASTSAMPLINGCOUNT=route.SAMPLINGCOUNT  "
                    + "INNER JOIN  TopoObject topo ON route.ROUTEDEST=topo.IPADDRESS INNER JOIN Network net ON net.NAME=topo.NAME AND "
                    + "route.IPROUTETYPE=3 INNER JOIN ManagedObject mo ON net.NAME=mo.NAME and mo.MANAGED='true'  group by route.MOID, route.ROUTEDEST, route.IFINDEX, mo.NAME";
            long startTime = System.currentTimeMillis();
            stat = NmsUtil.relapi.getPreparedStatement(query);
            rs = NmsUtil.relapi.executeQuery(stat);
            long endTime = System.currentTimeMillis();
            OpManagerLogger.printLog
                    (3, " Query : " + query + "\n Time taken to execute the query " + (endTime - startTime) + " in milliseconds. ");
            while (rs.next()) {
                // The router side's id is "IF-" + router + "-" + ifIndex, for example router "r1"
                // with index 4 gives "IF-r1-4". The same id is passed in both interface positions,
                // and the link type is "Network".
                SwitchLink link = new SwitchLink(rs.getString("NAME"), "IF-" + rs.getString("RouterName") + "-" + rs.getString("IFINDEX"), rs.getString("RouterName"), "IF-" + rs.getString("RouterName") + "-" + rs.getString("IFINDEX"), "Network");
                links.add(link);
            }
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
        finally {
            closeResultSetAndStatement(rs, stat);
        }
        return links;
    }

    /**
     * Builds links from CDP neighbour entries of the current sample. Source is the OpManager
     * device owning the advertised address (the node itself, or the parent of an interface); dest
     * is the device whose MOID collected the entry. destIf is dest's managed interface with the
     * same ifIndex. categoryCriteria is a quoted SQL list or null for no filter.
     */
    public List getConnectivityFromCDP(String categoryCriteria) {
        List links = new ArrayList();
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            String query = "select t1.source, t1.sourceIf ,  mo.NAME as dest, destIntf.NAME as destIf, t1.IFINDEX, t1.ISNODE from  (select op.NAME as source, topo.NAME as sourceIf, "
                    + "cdp.DEVICEPORTNAME,  cdp.MOID, cdp.IFINDEX, topo.ISNODE   from  CDPCacheTable cdp INNER JOIN NetworksMapDetails map ON map.MAPNAME='TopoMap.netmap' "
                    + "AND map.LASTSAMPLINGCOUNT=cdp.SAMPLINGCOUNT INNER JOIN TopoObject topo ON topo.IPADDRESS=cdp.DEVICEIPADDRESS LEFT JOIN  IpAddress ip ON ip.NAME=topo.NAME LEFT JOIN OpManagerObject op ON"
                    + " ( (topo.ISNODE='true' AND  topo.NAME=op.NAME) OR (topo.ISINTERFACE='true' AND ip.PARENTNODE=op.NAME )) " + ((categoryCriteria != null) ? (" AND "
                    + " ( op.CATEGORY IN (" + categoryCriteria + ") OR op.CATEGORY IN (select def.CATEGORYNAME from ParentCategory pcat INNER  JOIN CategoryDefinition def "
                    + "ON def.CATEGORYID=pcat.CATEGORYID AND pcat.PARENTNAME IN (" + categoryCriteria + ")))") : "") + " ) t1 INNER JOIN ManagedObject mo ON mo.MOID=t1.MOID  LEFT JOIN "
                    + "(select si.NAME, ip1.PARENTNODE , si.IFINDEX from IpAddress ip1  INNER JOIN SnmpInterface si ON si.NAME=ip1.NAME INNER JOIN ManagedObject mo1 ON mo1.NAME=si.NAME AND mo1.MANAGED='true') destIntf ON mo.NAME=destIntf.PARENTNODE AND destIntf.IFINDEX=t1.IFINDEX";
            long startTime = System.currentTimeMillis();
            stat = NmsUtil.relapi.getPreparedStatement(query);
            rs = NmsUtil.relapi.executeQuery(stat);
            long endTime = System.currentTimeMillis();
            OpManagerLogger.printLog
                    (3, " Query : " + query + "\n Time taken to execute the query " + (endTime - startTime) + " in milliseconds. ");
            while (rs.next()) {
                String sourceIf = rs.getString("sourceIf");
                String destIntf = rs.getString("destIf");
                // Falls back to sourceIf when no interface matched, or when the driver returns the
                // literal text "null".
                destIntf = ((destIntf != null && !destIntf.equalsIgnoreCase("null")) ? destIntf : sourceIf);
                if (rs.getString("source") == null) {
                    continue;
                }
                // For a node address sourceIf holds the node's name, so the link uses the
                // destination interface name on both sides. A NULL ISNODE throws here, ending the
                // loop with the links built so far.
                if (rs.getString("ISNODE").equalsIgnoreCase("true")) {
                    sourceIf = destIntf;
                }
                SwitchLink link = new SwitchLink(rs.getString("source"), sourceIf, rs.getString("dest"), destIntf, "Router");
                links.add(link);
            }
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
        finally {
            closeResultSetAndStatement(rs, stat);
        }
        return links;
    }

    /**
     * Links switches to firewalls: a firewall interface (Firewall or a child category) whose MAC
     * appears in a bridge forwarding table of the current sample. The join to NetworksMapDetails
     * has no MAPNAME filter, so every row of that table is compared.
     */
    public List getSwitchToFirewallConnectivity() {
        List links = new ArrayList();
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            String query = "select ip.NAME, ip.PARENTNODE, (select NAME from ManagedObject where MOID=fdb.MOID) as switchName, fdb.IFINDEX from OpManagerObject op INNER JOIN  (select 'Firewall' as category UNION select def.CATEGORYNAME as category from ParentCategory pcat INNER  JOIN CategoryDefinition def ON def.CATEGORYID=pcat.CATEGORYID AND pcat.PARENTNAME='Firewall') cate ON  op.CATEGORY IN (cate.category) INNER JOIN IpAddress ip ON  op.NAME=ip.PARENTNODE INNER JOIN SnmpInterface si ON si.NAME=ip.NAME INNER JOIN BridgeFdbTable fdb ON fdb.MACADDRESS=si.PHYSADDR INNER JOIN NetworksMapDetails map ON map.LASTSAMPLINGCOUNT=fdb.SAMPLINGCOUNT";
            long startTime = System.currentTimeMillis();
            stat = NmsUtil.relapi.getPreparedStatement(query);
            rs = NmsUtil.relapi.executeQuery(stat);
            long endTime = System.currentTimeMillis();
            OpManagerLogger.printLog
                    (3, " Query : " + query + "\n Time taken to execute the query " + (endTime - startTime) + " in milliseconds. ");
            while (rs.next()) {
                // The switch side's id is "IF-" + switch + "-" + ifIndex; the firewall side uses
                // its interface NAME, and the link type is "Firewall".
                SwitchLink link = new SwitchLink(rs.getString("switchName"), "IF-" + rs.getString("switchName") + "-" + rs.getString("IFINDEX"), rs.getString("PARENTNODE"), rs.getString("NAME"), "Firewall");
                links.add(link);
            }
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
        finally {
            closeResultSetAndStatement(rs, stat);
        }
        return links;
    }
    /**
     * Set once by getInstance and never reset.
     */
    private static L2MapDBUtil dbUtil = null;
    /**
     * Set by init; either handle stays null if its lookup failed.
     */
    private TopoAPI tapi = null;
    private MapAPI mapi = null;
}
