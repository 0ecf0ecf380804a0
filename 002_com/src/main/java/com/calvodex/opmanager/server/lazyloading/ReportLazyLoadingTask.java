package com.calvodex.opmanager.server.lazyloading;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportExporter;

/**
 * One export of a saved advanced report, run off the request's thread: the report (its id) is
 * written as an XLSX sheet ("XLS") or a merged PDF ("PDF") under the export folder, and the HTTP
 * session that asked for it is told through its push session when the file is ready. The request's
 * details (APIThreadLocal) are taken when the task is made, so the export is audited as the user
 * who asked for it.
 */
public class ReportLazyLoadingTask implements Runnable {

    private String reportId = null;
    private String viewAs = null;
    private String exportSessionId = null;
    private Object apiThreadLocal = null;

    public ReportLazyLoadingTask(String reportId, String viewAs, String exportSessionId) {
        this.reportId = reportId;
        this.viewAs = viewAs;
        this.exportSessionId = exportSessionId;
        this.apiThreadLocal = APIThreadLocal.get();
    }

    public String getReportId() {
        return reportId;
    }

    public String getViewAs() {
        return viewAs;
    }

    public String getExportSessionId() {
        return exportSessionId;
    }

    public Object getApiThreadLocal() {
        return apiThreadLocal;
    }

    /**
     * An export writes a workbook of its own; no workbook of other reports is merged into.
     */
    public boolean isXLSMerge() {
        return false;
    }

    public Object getWbForXlsMerge() {
        return null;
    }

    public void run() {
        try {
            new AdvancedReportExporter(this).exportAdvancedReport();
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception occured while Exporting Advanced Report " + reportId, e);
        }
    }
}
