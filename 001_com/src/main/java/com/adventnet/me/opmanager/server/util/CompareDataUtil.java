package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Compares the Central's copy of the synced tables with a probe's: the row counts of each table, and
 * row by row (rows keyed by their first numPrimaryKey columns, ConstructQueryUtil's queries).
 */
public class CompareDataUtil {

    /** The tables that ConstructQueryUtil has a comparison query for. */
    private static final List<String> COMPARE_TABLES = Arrays.asList("ManagedObject", "TopoObject", "OPMNetwork", "Node", "SnmpNode", "IpAddress", "SnmpInterface", "Alert", "OpManagerObject", "PolledData", "filemonitorstatus", "ProcessStatus", "NTServices", "MapSymbol");

    public List getDataCompareTables() {
        return new ArrayList(COMPARE_TABLES);
    }

    /** Table name to its row count here; a table that cannot be counted is left out. */
    public Map getCountCompareDetails() {
        Map countMap = new TreeMap();
        for (String table : COMPARE_TABLES) {
            try (Statement st = ConnectionPool.getInstance().getConnection().createStatement(); ResultSet rs = st.executeQuery("select count(*) from " + table)) {
                if (rs.next()) {
                    countMap.put(table, rs.getLong(1));
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "Exception while counting the rows of " + table, e);
            }
        }
        return countMap;
    }

    /**
     * Runs the query: each row as a list of its values, keyed by its first numPrimaryKey values joined with
     * ","; the key "column" holds the column names. Null when the query fails.
     */
    public Map<String, ArrayList> queryCentral(PreparedStatement query, int numPrimaryKey) {
        Map<String, ArrayList> rows = new HashMap<>();
        try (ResultSet rs = query.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            ArrayList columns = new ArrayList();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.add(md.getColumnLabel(i));
            }
            rows.put("column", columns);
            while (rs.next()) {
                ArrayList row = new ArrayList();
                StringBuilder key = new StringBuilder();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String value = rs.getString(i);
                    row.add(value);
                    if (i <= numPrimaryKey) {
                        key.append(i > 1 ? "," : "").append(value);
                    }
                }
                rows.put(key.toString(), row);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception while reading the Central's rows", e);
            return null;
        }
        return rows;
    }

    /** The rows present in both with different values (the probe's row). */
    public List compareProbeMissmatch(Map<String, ArrayList> mapProbe, Map<String, ArrayList> mapCentral) {
        List missMatch = new ArrayList();
        for (Map.Entry<String, ArrayList> entry : mapProbe.entrySet()) {
            ArrayList central = mapCentral.get(entry.getKey());
            if (!"column".equals(entry.getKey()) && central != null && !central.equals(entry.getValue())) {
                missMatch.add(entry.getValue());
            }
        }
        return missMatch;
    }

    /** The rows of from whose key is not in to. */
    public List getCompareDetails(Map<String, ArrayList> from, Map<String, ArrayList> to) {
        List missed = new ArrayList();
        for (Map.Entry<String, ArrayList> entry : from.entrySet()) {
            if (!"column".equals(entry.getKey()) && !to.containsKey(entry.getKey())) {
                missed.add(entry.getValue());
            }
        }
        return missed;
    }
}
