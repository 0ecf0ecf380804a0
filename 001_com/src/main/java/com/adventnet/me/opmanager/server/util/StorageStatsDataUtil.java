/*
 * Keeps one lazily built registry of hourly and daily rollup table descriptors for ten storage
 * statistics families, registers each descriptor with DynamicTableHandler, and turns lookup names
 * into concrete table names. A name is resolved in one of three ways: hourly and daily names
 * return their descriptor's currentTable, raw family names get a date-suffixed name built from a
 * Calendar, and any other name is passed to DynamicTableHandler. The maps and the raw list are
 * filled once in the constructor and only read afterwards, so callers must go through getInstance
 * for registration to happen exactly once.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageStatsDataUtil
{
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static StorageStatsDataUtil storageUtil=null;
    /**
     * Each field and its matching hourlyMap or dailyMap entry point to the same TableParams
     * object, so a change made through either one shows in both.
     */
    private TableParams hpmsapHourly,hpmsapDaily,pillaraxiomHourly,pillaraxiomDaily,hpthreeparHourly,hpthreeparDaily,purestorageHourly,purestorageDaily,ibmsvcHourly,ibmsvcDaily
                       ,hdsHourly,hdsDaily,emcsymHourly,emcsymDaily,emcvnxeHourly,emcvnxeDaily,smisHourly,smisDaily,emcisilonHourly,emcisilonDaily;
    /**
     * Raw base names; getSourceTable builds a date-suffixed name for these instead of asking
     * DynamicTableHandler.
     */
    private List<String> statsRawTableList = null;
    /**
     * Keyed by the full rollup name, for example "STATSDATA_HDS_HOURLY"; dailyMap below uses
     * "_DAILY" keys in the same way.
     */
    private Map<String,TableParams> hourlyMap = null;
    private Map<String,TableParams> dailyMap = null;
    /**
     * Holds the same ten base names as statsRawTableList, but membership checks use the list, so
     * the two must be kept in step. getStorageStatsTables returns this array itself.
     */
    private static final String[] STATS_STORAGE_TABLES = new String[]{"STATSDATA_HPMSAP2000", "STATSDATA_PILLAR_AXIOM_600", "STATSDATA_HPTHREEPAR", "STATSDATA_PURESTORAGE", "STATSDATA_IBMSVC", "STATSDATA_HDS", "STATSDATA_EMCSYMMETRIX", "STATSDATA_EMCVNXE", "STATSDATA_SMIS", "STATSDATA_EMC_ISILON"};

    private StorageStatsDataUtil()
    {
        initialize();
    }

    /**
     * Synchronized so that concurrent first calls create, and therefore register, only one set of
     * descriptors.
     */
    public static synchronized StorageStatsDataUtil getInstance()
    {
        if (storageUtil == null)
        {
            storageUtil = new StorageStatsDataUtil();
        }
        return storageUtil;
    }

    /**
     * Every family follows the same steps: build an hourly descriptor with tableType 2, register
     * it, and put it in hourlyMap; then build a daily descriptor with tableType 3, register it,
     * and put it in dailyMap. A new family needs all four of these steps plus a raw-list entry and
     * an array entry.
     */
    private void initialize()
    {
        this.hourlyMap = new HashMap<String,TableParams>();
        this.dailyMap = new HashMap<String,TableParams>();
        this.hpmsapHourly = new TableParams("STATSDATA_HPMSAP2000_HOURLY");
        this.hpmsapHourly.tableType = 2;
        DynamicTableHandler.getInstance().register(this.hpmsapHourly);
        this.hourlyMap.put("STATSDATA_HPMSAP2000_HOURLY", this.hpmsapHourly);
        this.hpmsapDaily = new TableParams("STATSDATA_HPMSAP2000_DAILY");
        this.hpmsapDaily.tableType = 3;
        DynamicTableHandler.getInstance().register(this.hpmsapDaily);
        this.dailyMap.put("STATSDATA_HPMSAP2000_DAILY", this.hpmsapDaily);
        this.pillaraxiomHourly = new TableParams("STATSDATA_PILLAR_AXIOM_600_HOURLY");
        this.pillaraxiomHourly.tableType = 2;
        DynamicTableHandler.getInstance().register(this.pillaraxiomHourly);
        this.hourlyMap.put("STATSDATA_PILLAR_AXIOM_600_HOURLY", this.pillaraxiomHourly);
        this.pillaraxiomDaily = new TableParams("STATSDATA_PILLAR_AXIOM_600_DAILY");
        this.pillaraxiomDaily.tableType = 3;
        DynamicTableHandler.getInstance().register(this.pillaraxiomDaily);
        this.dailyMap.put("STATSDATA_PILLAR_AXIOM_600_DAILY", this.pillaraxiomDaily);
        this.hpthreeparHourly = new TableParams("STATSDATA_HPTHREEPAR_HOURLY");
        this.hpthreeparHourly.tableType = 2;
        // Only the hourly descriptors of the last eight families get swapTime 4. The first two
        // families keep whatever TableParams sets by default. The value is set before register, so
        // the descriptor is complete when it is handed over.
        this.hpthreeparHourly.swapTime = 4;
        DynamicTableHandler.getInstance().register(this.hpthreeparHourly);
        this.hourlyMap.put("STATSDATA_HPTHREEPAR_HOURLY", this.hpthreeparHourly);
        this.hpthreeparDaily = new TableParams("STATSDATA_HPTHREEPAR_DAILY");
        this.hpthreeparDaily.tableType = 3;
        DynamicTableHandler.getInstance().register(this.hpthreeparDaily);
        this.dailyMap.put("STATSDATA_HPTHREEPAR_DAILY", this.hpthreeparDaily);
        this.purestorageHourly = new TableParams("STATSDATA_PURESTORAGE_HOURLY");
        this.purestorageHourly.tableType = 2;
        this.purestorageHourly.swapTime = 4;
        DynamicTableHandler.getInstance().register(this.purestorageHourly);
        this.hourlyMap.put("STATSDATA_PURESTORAGE_HOURLY", this.purestorageHourly);
        this.purestorageDaily = new TableParams("STATSDATA_PURESTORAGE_DAILY");
        this.purestorageDaily.tableType = 3;
        DynamicTableHandler.getInstance().register(this.purestorageDaily);
        this.dailyMap.put("STATSDATA_PURESTORAGE_DAILY", this.purestorageDaily);
        this.ibmsvcHourly = new TableParams("STATSDATA_IBMSVC_HOURLY");
        this.ibmsvcHourly.tableType = 2;
        this.ibmsvcHourly.swapTime = 4;
        DynamicTableHandler.getInstance().register(this.ibmsvcHourly);
        this.hourlyMap.put("STATSDATA_IBMSVC_HOURLY", this.ibmsvcHourly);
        this.ibmsvcDaily = new TableParams("STATSDATA_IBMSVC_DAILY");
        this.ibmsvcDaily.tableType = 3;
        DynamicTableHandler.getInstance().register(this.ibmsvcDaily);
        this.dailyMap.put("STATSDATA_IBMSVC_DAILY", this.ibmsvcDaily);
        this.hdsHourly = new TableParams("STATSDATA_HDS_HOURLY");
        this.hdsHourly.tableType = 2;
        this.hdsHourly.swapTime = 4;
        DynamicTableHandler.getInstance().register(this.hdsHourly);
        this.hourlyMap.put("STATSDATA_HDS_HOURLY", this.hdsHourly);
        this.hdsDaily = new TableParams("STATSDATA_HDS_DAILY");
        this.hdsDaily.tableType = 3;
        DynamicTableHandler.getInstance().register(this.hdsDaily);
        this.dailyMap.put("STATSDATA_HDS_DAILY", this.hdsDaily);
        this.emcsymHourly = new TableParams("STATSDATA_EMCSYMMETRIX_HOURLY");
        this.emcsymHourly.tableType = 2;
        this.emcsymHourly.swapTime = 4;
        DynamicTableHandler.getInstance().register(this.emcsymHourly);
        this.hourlyMap.put("STATSDATA_EMCSYMMETRIX_HOURLY", this.emcsymHourly);
        this.emcsymDaily = new TableParams("STATSDATA_EMCSYMMETRIX_DAILY");
        this.emcsymDaily.tableType = 3;
        DynamicTableHandler.getInstance().register(this.emcsymDaily);
        this.dailyMap.put("STATSDATA_EMCSYMMETRIX_DAILY", this.emcsymDaily);
        this.emcvnxeHourly = new TableParams("STATSDATA_EMCVNXE_HOURLY");
        this.emcvnxeHourly.tableType = 2;
        this.emcvnxeHourly.swapTime = 4;
        DynamicTableHandler.getInstance().register(this.emcvnxeHourly);
        this.hourlyMap.put("STATSDATA_EMCVNXE_HOURLY", this.emcvnxeHourly);
        this.emcvnxeDaily = new TableParams("STATSDATA_EMCVNXE_DAILY");
        this.emcvnxeDaily.tableType = 3;
        DynamicTableHandler.getInstance().register(this.emcvnxeDaily);
        this.dailyMap.put("STATSDATA_EMCVNXE_DAILY", this.emcvnxeDaily);
        this.smisHourly = new TableParams("STATSDATA_SMIS_HOURLY");
        this.smisHourly.tableType = 2;
        this.smisHourly.swapTime = 4;
        DynamicTableHandler.getInstance().register(this.smisHourly);
        this.hourlyMap.put("STATSDATA_SMIS_HOURLY", this.smisHourly);
        this.smisDaily = new TableParams("STATSDATA_SMIS_DAILY");
        this.smisDaily.tableType = 3;
        DynamicTableHandler.getInstance().register(this.smisDaily);
        this.dailyMap.put("STATSDATA_SMIS_DAILY", this.smisDaily);
        this.emcisilonHourly = new TableParams("STATSDATA_EMC_ISILON_HOURLY");
        this.emcisilonHourly.tableType = 2;
        this.emcisilonHourly.swapTime = 4;
        DynamicTableHandler.getInstance().register(this.emcisilonHourly);
        this.hourlyMap.put("STATSDATA_EMC_ISILON_HOURLY", this.emcisilonHourly);
        this.emcisilonDaily = new TableParams("STATSDATA_EMC_ISILON_DAILY");
        this.emcisilonDaily.tableType = 3;
        DynamicTableHandler.getInstance().register(this.emcisilonDaily);
        this.dailyMap.put("STATSDATA_EMC_ISILON_DAILY", this.emcisilonDaily);
        // Must list the same names as STATS_STORAGE_TABLES. A name missing from this list makes
        // getSourceTable fall through to DynamicTableHandler.
        this.statsRawTableList = new ArrayList<String>();
        this.statsRawTableList.add("STATSDATA_HPMSAP2000");
        this.statsRawTableList.add("STATSDATA_PILLAR_AXIOM_600");
        this.statsRawTableList.add("STATSDATA_HPTHREEPAR");
        this.statsRawTableList.add("STATSDATA_PURESTORAGE");
        this.statsRawTableList.add("STATSDATA_IBMSVC");
        this.statsRawTableList.add("STATSDATA_HDS");
        this.statsRawTableList.add("STATSDATA_EMCSYMMETRIX");
        this.statsRawTableList.add("STATSDATA_EMCVNXE");
        this.statsRawTableList.add("STATSDATA_SMIS");
        this.statsRawTableList.add("STATSDATA_EMC_ISILON");
    }

    public String[] getStorageStatsTables()
    {
        return StorageStatsDataUtil.STATS_STORAGE_TABLES;
    }

    /**
     * Checks hourlyMap first and treats any other name as a daily one. The caller must pass a name
     * that is registered in one of the two maps. The result is the descriptor's currentTable as it
     * reads at call time.
     */
    public String getArchiveTable(final String lookup)
    {
        if (this.hourlyMap.get(lookup) != null)
        {
            final TableParams hourly = this.hourlyMap.get(lookup);
            OpManagerLogger.printLog(4, "StorageStatsDataUtil::: lookup table name:: " + lookup + " current table name:: " + hourly.currentTable);
            return hourly.currentTable;
        }
        final TableParams daily = this.dailyMap.get(lookup);
        OpManagerLogger.printLog(4, "StorageStatsDataUtil::: lookup table name:: " + lookup + " current table name:: " + daily.currentTable);
        return daily.currentTable;
    }

    /**
     * startTime and endTime are used only for names that are not raw. Raw names take the current
     * clock time instead.
     */
    public String getSourceTable(final String lookup, final long startTime, final long endTime)
    {
        if (this.statsRawTableList.contains(lookup))
        {
            final Calendar cal = Calendar.getInstance();
            // 11 is Calendar.HOUR_OF_DAY and 6 is DAY_OF_YEAR. During hour 0 the calendar moves
            // back one day, so a call at 00:30 on the 8th of a month names the 7th's table.
            final int hourOfDay = cal.get(11);
            if (hourOfDay == 0)
            {
                cal.add(6, -1);
            }
            // 2 is Calendar.MONTH, which counts from zero, hence the +1; 5 is DAY_OF_MONTH and 1
            // is YEAR. There is no separator between base and month. For example, "STATSDATA_HDS"
            // on the 7th of month index 2 gives "STATSDATA_HDS3_7_" followed by the year.
            final StringBuilder sb = new StringBuilder(lookup).append(cal.get(2) + 1).append("_").append(cal.get(5)).append("_").append(cal.get(1));
            if (NmsUtil.getServerRole() == 2)
            {
                // When the server role is 2, the probe key is added after one more underscore, for
                // example "STATSDATA_HDS3_7_<year>_<probeKey>".
                sb.append("_").append(NmsUtil.getProbeKey());
            }
            return sb.toString();
        }
        // Only the first table the handler returns for the range is used.
        return (String) DynamicTableHandler.getInstance().getTables(lookup, startTime, endTime).get(0);
    }

    /**
     * Returns null for a name that is not registered as hourly.
     */
    public TableParams getHourlyTable(final String tableName)
    {
        return this.hourlyMap.get(tableName);
    }

    /**
     * Returns null for a name that is not registered as daily.
     */
    public TableParams getDailyTable(final String tableName)
    {
        return this.dailyMap.get(tableName);
    }

    /**
     * Builds the same month_day_year name as the raw branch of getSourceTable, but from the
     * caller's calendar and without stepping back at midnight. On any exception it prints the
     * stack trace and returns null.
     */
    public String getTableName(final Calendar cal, final String lookUpTable, final long startHour)
    {
        try
        {
            final StringBuilder sb = new StringBuilder(lookUpTable).append(cal.get(2) + 1).append("_").append(cal.get(5)).append("_").append(cal.get(1));
            if (NmsUtil.getServerRole() == 2)
            {
                sb.append("_").append(NmsUtil.getProbeKey());
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds one name for each whole hour in [startHour, endHour), passing the calendar set to
     * startHour each time. A span of 7,200,000 ms gives two entries. If startHour is not less than
     * endHour, the list is empty. An exception stops the loop, and the names added so far are
     * kept.
     */
    public List getSourceTable(long startHour, final long endHour, final String lookUp)
    {
        final List tableList = new ArrayList();
        final Calendar cal = Calendar.getInstance();
        try
        {
            cal.setTimeInMillis(startHour);
            while (startHour < endHour)
            {
                tableList.add(this.getTableName(cal, lookUp, startHour));
                // 3600000 ms is one hour.
                startHour += 3600000L;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return tableList;
    }
}
