/*
 * Keeps an in-memory cache of report definitions, with one ReportData entry for each report id.
 * cacheReportsData runs a query that joins ReportDefinition to its data source and type rows and
 * filters it by the current edition and product flags. It then turns each row into a ReportData
 * and stores it in the shared ReportsDataStore. The static methods add, copy or remove single
 * entries as reports change at runtime, and reloadCacheReportsData rebuilds the whole cache when
 * the license type changes. Failures are logged and not thrown, so callers never see an exception.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Map;

public class ReportsDataHelper {

    /**
     * The single shared helper, created lazily by getInstance.
     */
    public static ReportsDataHelper dataHelper = null;
    /**
     * License type string recorded by the last cacheReportsData run; reloadCacheReportsData
     * compares the current license against it to decide whether to rebuild.
     */
    public static String licenseType=null;
    
    private ReportsDataHelper() {
    }

    public static ReportsDataHelper getInstance() throws Exception {
         if (dataHelper == null) {
             dataHelper = new ReportsDataHelper();
         }
        return dataHelper;
    }

    /**
     * Entries whose id is already cached are overwritten and all others stay, which is why
     * reloadCacheReportsData clears the map before calling this. An exception stops the load part
     * way and is only logged, so the cache can be left partly filled.
     */
    public void cacheReportsData() {
        try {
            OpManagerLogger.printLog(4, "ReportsDataHelper:: Reports Data cache started...");
            // Recorded before the query runs, so a later reload check compares against the license
            // this cache was built for.
            licenseType=LicenseUtil.getInstance().getLicenseTypeString();
            ReportsDataStore dataStore = ReportsDataStore.getInstance();
            SelectQuery sq = getBaseQuery();
            Criteria criteria = getCriteriaBasedOnEditionAndProduct();
            // The "Disk Forecast By Time" name condition is applied in every case: it is ANDed
            // onto the edition criteria when there are any, and used alone when there are none.
            if(criteria!=null){
                criteria = criteria.and(new Criteria(new Column("ReportDefinition", "NAME"), new String[]{"Disk Forecast By Time"}, 9));
            }else{
                criteria = new Criteria(new Column("ReportDefinition", "NAME"), new String[]{"Disk Forecast By Time"}, 9); // Diskforecast disabled 
            }
            sq.setCriteria(criteria);
            DataObject obj = DataAccess.get(sq);
            // Only the ReportDefinition rows are iterated; updateDataStore looks up the joined
            // data source and type rows for each one.
            Iterator it = obj.getRows("ReportDefinition");
            Row row;
            while (it.hasNext()) {
                row = (Row) it.next();
                updateDataStore(row, obj, dataStore);
            }
            OpManagerLogger.printLog(1, "ReportsDataHelper:: Reports Data cached successfully.");
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ReportsDataHelper:: Failed in cacheReportsData method: ", ex);
        }
    }

    /**
     * Joins ReportDefinition.DATASOURCE to ReportDataSource.ID and ReportDefinition.TYPE to
     * ReportType.ID. If building fails, the error is logged and the query is returned as far as it
     * got, or null, and the caller's later use of it fails into its own catch.
     */
    public SelectQuery getBaseQuery() {
        SelectQuery sq = null;
        try {
            sq = new SelectQueryImpl(new Table("ReportDefinition"));
            sq.addSelectColumn(new Column("ReportDefinition", "*"));
            sq.addSelectColumn(new Column("ReportDataSource", "*"));
            sq.addSelectColumn(new Column("ReportType", "*"));
            sq.addJoin(new Join("ReportDefinition", "ReportDataSource", new String[]{"DATASOURCE"}, new String[]{"ID"}, 1));
            sq.addJoin(new Join("ReportDefinition", "ReportType", new String[]{"TYPE"}, new String[]{"ID"}, 1));
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ReportsDataHelper:: Failed in getBaseQuery method: ", ex);
        }
        return sq;
    }

    /**
     * At most one edition branch applies, tested in the order standard, MSP, free, lite. The NCM
     * and central conditions are then ANDed on top. Returns null when no flag is set. Example: a
     * lite install that is also central gets lite names AND lite allowed types AND central names.
     */
    public Criteria getCriteriaBasedOnEditionAndProduct() {
        Criteria criteria = null;
        try {
            if (NmsUtil.isOPMStandardEdition) {
                criteria = new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.STANDARD_EDITION_RESTRICTED_REPORTS, 9);
            } else if (NmsUtil.isMSPEdition) {
                criteria = new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.MSP_EDITION_RESTRICTED_REPORTS, 9);
            } else if (NmsUtil.isFreeEdition) {
                criteria = new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.FREE_EDITION_RESTRICTED_REPORTS, 9);
            } else if (NmsUtil.isOPMLiteEdition) {
                criteria = new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.LITE_EDITION_RESTRICTED_REPORTS, 9);
                // Lite is the only branch that also filters on ReportType NAME, a column that
                // exists only through the join in getBaseQuery.
                criteria = criteria.and(new Criteria(new Column("ReportType", "NAME"), ReportConstants.LITE_EDITION_ALLOWED_REPORT_TYPES, 8));
            }
            // Each later block has to handle a null criteria, because no edition branch may have
            // matched.
            if (NmsUtil.isNCM) {
                if(criteria!=null){
                    criteria = criteria.and(new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.ALLOWED_REPORTS_IN_NCM, 8));
                }else{
                criteria = new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.ALLOWED_REPORTS_IN_NCM, 8);
                }
            }
            if(NmsUtil.isCentral){
                if(criteria!=null){
                    criteria = criteria.and(new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.CENTRAL_EDITION_RESTRICTED_REPORTS, 9));
                }else{
                    criteria = new Criteria(new Column("ReportDefinition", "NAME"), ReportConstants.CENTRAL_EDITION_RESTRICTED_REPORTS, 9);
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ReportsDataHelper:: Failed in getCriteriaBasedOnEdition method: ", ex);
        }
        return criteria;
    }

    /**
     * If either joined row is missing from obj, the get on null throws. The exception is logged
     * here and that report is left out, while cacheReportsData goes on with the remaining rows.
     */
    public static void updateDataStore(Row row, DataObject obj, ReportsDataStore dataStore) {
        try {
            ReportData reportData = new ReportData();
            reportData.reportId = (Long) row.get("ID");
            reportData.reportName = (String) row.get("NAME");
            Row dataSourceRow = obj.getRow("ReportDataSource", row);
            reportData.dataSourceName = (String) dataSourceRow.get("CLASSNAME");
            Row reportTypeRow = obj.getRow("ReportType", row);
            reportData.reportType = (String) reportTypeRow.get("NAME");
            dataStore.setReportsData(reportData.reportId, reportData);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ReportsDataHelper:: Failed in updateDataStore method: ", ex);
        }
    }

    /**
     * Used for reports added at runtime; the data source is always set to the fixed custom reports
     * class name, whatever reportType is.
     */
    public static void addReportIdInCache(Long reportId, String reportName, String reportType) {
        try {
            ReportsDataStore dataStore = ReportsDataStore.getInstance();
            ReportData reportData = new ReportData();
            reportData.reportId = reportId;
            reportData.reportName = reportName;
            reportData.reportType = reportType;
            reportData.dataSourceName = "com.adventnet.me.opmanager.server.reports.CustomReports";
            dataStore.setReportsData(reportId, reportData);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ReportsDataHelper:: Failed in addReportIdInCache method: ", ex);
        }
    }

    /**
     * The copy takes the source report's type and data source under the new id and name. If
     * reportId is not cached, nothing is added and nothing is logged.
     */
    public static void addCopiedReportIdInCache(Long reportId, Long newReportId, String reportName) {
        try {
            ReportsDataStore dataStore = ReportsDataStore.getInstance();
            ReportData reportData = dataStore.getReportsData(reportId);
            if (reportData != null) {
                ReportData newReportData = new ReportData();
                newReportData.reportId = newReportId;
                newReportData.reportName = reportName;
                newReportData.reportType = reportData.reportType;
                newReportData.dataSourceName = reportData.dataSourceName;
                dataStore.setReportsData(newReportId, newReportData);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ReportsDataHelper:: Failed in addCopiedReportIdInCache method: ", ex);
        }
    }

    /**
     * Removing an id that is not cached does nothing.
     */
    public static void removeReportIdInCache(Long reportId) {
        try {
            ReportsDataStore dataStore = ReportsDataStore.getInstance();
            ReportData reportData = dataStore.getReportsData(reportId);
            if (reportData != null) {
                dataStore.removeReportsData(reportId);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "ReportsDataHelper:: Failed in removeReportIdInCache method: ", ex);
        }
    }
    
    /**
     * Rebuilds only on the free edition or when the current license type string differs, ignoring
     * case, from the recorded one. cacheReportsData must have run first, otherwise licenseType is
     * null and the comparison throws into the catch below.
     */
    public void reloadCacheReportsData(){
        try{
            String appliedLicense = LicenseUtil.getInstance().getLicenseTypeString();
            if(NmsUtil.IsFreeEdition() || !licenseType.equalsIgnoreCase(appliedLicense)) {
                OpManagerLogger.printLog(1, "ReportsDataHelper:: Reports Data reload cache started for "+appliedLicense+" License");
                // The store hands back its own live map, so clearing it here empties the cache. It
                // returns null when the map is already empty, hence the check.
                Map reportsData=ReportsDataStore.getInstance().getReportsData();
                if(reportsData!=null){
                   reportsData.clear();
                }
                getInstance().cacheReportsData();
            }
        }catch(Exception ex){
            OpManagerLogger.printErr(1, "ReportsDataHelper:: Failed in reloadCacheReportsData method: ", ex);
        }
    }
}
