package com.adventnet.me.opmanager.server.dynamictables;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the tables whose data is archived into dated tables. MetaTable holds one row per archive
 * table (LOOKUPTABLENAME, ARCHIVETABLENAME, STARTTIME, ENDTIME); the lookup table itself holds the
 * current data.
 */
public class DynamicTableHandler {

    private static DynamicTableHandler instance = null;
    private final Map<String, TableParams> registered = new HashMap<String, TableParams>();

    public static synchronized DynamicTableHandler getInstance() {
        if (instance == null) {
            instance = new DynamicTableHandler();
        }
        return instance;
    }

    public void register(TableParams params) {
        synchronized (registered) {
            registered.put(params.lookupTable, params);
        }
        TableCleanUpTaskHandler.getInstance().addTable(params);
        OpManagerLogger.printLog(4, "DynamicTableHandler: registered " + params.lookupTable + " type " + params.tableType);
    }

    public TableParams getTableParams(String lookupTable) {
        synchronized (registered) {
            return registered.get(lookupTable);
        }
    }

    /**
     * The archive name is the full table name when it starts with the lookup name; otherwise it is
     * a suffix joined the way the archive tables are created (interface tables upper case with an
     * underscore, the rest appended as is).
     */
    public static String archiveTableName(String lookupTable, String archive) {
        if (archive.startsWith(lookupTable)) {
            return archive;
        }
        if (lookupTable.startsWith("If")) {
            return lookupTable.toUpperCase() + "_" + archive;
        }
        return lookupTable + archive;
    }

    /**
     * The tables holding data of the lookup table between the two times: each archive table whose
     * range meets the period, oldest first, and then the lookup table itself, which holds the
     * current data.
     */
    public List getTables(String lookupTable, long startTime, long endTime) {
        List<String> tables = new ArrayList<String>();
        long lastEnd = 0;
        try {
            Criteria c = new Criteria(new Column("MetaTable", "LOOKUPTABLENAME"), lookupTable, QueryConstants.EQUAL);
            DataObject dobj = DataAccess.get("MetaTable", c);
            List<Object[]> found = new ArrayList<Object[]>();
            Iterator it = dobj.getRows("MetaTable");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                long start = toLong(row.get("STARTTIME"));
                long end = toLong(row.get("ENDTIME"));
                lastEnd = Math.max(lastEnd, end);
                if (end >= startTime && start <= endTime) {
                    found.add(new Object[]{start, archiveTableName(lookupTable, (String) row.get("ARCHIVETABLENAME"))});
                }
            }
            found.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
            for (Object[] f : found) {
                tables.add((String) f[1]);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DynamicTableHandler: cannot read MetaTable for " + lookupTable, e);
        }
        if (endTime >= lastEnd && !tables.contains(lookupTable)) {
            tables.add(lookupTable);
        }
        return tables;
    }

    /**
     * The statistics tables holding the period, at the grain the period needs (see
     * ReportUtil.getStatsTable): the daily or hourly summary tables, or the current STATSDATA.
     */
    public List getTables(long startTime, long endTime, boolean timeWindow) {
        return getTables(com.adventnet.me.opmanager.server.report.ReportUtil.getInstance().getStatsTable(startTime, endTime, timeWindow), startTime, endTime);
    }

    /** The tables of each lookup table over the period; a lookup with none is left out of the map. */
    public Map getTables(String[] lookupTables, long startTime, long endTime) {
        Map<String, List> result = new HashMap<String, List>();
        for (String lookup : lookupTables) {
            List tables = getTables(lookup, startTime, endTime);
            if (!tables.isEmpty()) {
                result.put(lookup, tables);
            }
        }
        return result;
    }

    /** The MetaTable rows of the lookup table whose archive ended before the time (none when MetaTable cannot be read). */
    public DataObject getOldTables(String lookupTable, long before) {
        Criteria c = new Criteria(new Column("MetaTable", "LOOKUPTABLENAME"), lookupTable, QueryConstants.EQUAL)
                .and(new Criteria(new Column("MetaTable", "ENDTIME"), before, QueryConstants.LESS_THAN));
        try {
            return DataAccess.get("MetaTable", c);
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DynamicTableHandler: cannot read MetaTable for " + lookupTable, e);
            return DataAccess.constructDataObject();
        }
    }

    /** The table holding the current hour's statistics. */
    public String getCurrentHourlyStatsTables() {
        List tables = getTables("STATSDATA", System.currentTimeMillis(), System.currentTimeMillis());
        return (String) tables.get(tables.size() - 1);
    }

    /** A copy of the reference table's definition under the archive table's name. */
    public TableDefinition copyTableDefinition(String referenceTable, String actualTable) throws Exception {
        TableDefinition ref = MetaDataUtil.getTableDefinitionByName(referenceTable);
        if (ref == null) {
            throw new Exception("No table definition for " + referenceTable);
        }
        TableDefinition copy = new TableDefinition(actualTable);
        for (Object cd : ref.getColumnList()) {
            copy.addColumnDefinition((com.adventnet.db.persistence.metadata.ColumnDefinition) cd);
        }
        return copy;
    }

    private static long toLong(Object o) {
        return o == null ? 0L : ((Number) o).longValue();
    }
}
