/*
 * Runs an on-demand export of one custom report. It loads the report definition by the task's
 * report id and creates either an Excel workbook or an opening temporary PDF. AdvancedReportsUtil
 * then feeds rows back through the inherited writeRow and setHeader, after which the file is
 * finished. The download is then pushed to the requesting session and an audit entry is recorded
 * for PDF or XLS. Failures are logged and swallowed, so callers get no signal beyond the error
 * log.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoadingTask;
import com.calvodex.opmanager.server.lazyloading.SXSSFStream;

import java.awt.AWTError;
import java.io.File;
import java.text.MessageFormat;

public class AdvancedReportExporter extends AdvancedReportExportHelper {

    public AdvancedReportExporter(ReportLazyLoadingTask rllo) throws Exception {

        super(rllo);

    }

    @Override
    public void exportAdvancedReport() {

        CustomReportParams cusParams = new CustomReportParams();
        DataObject obj = null;
        String reportName = "";
        String reportDescription = null;

        try {

            // The report id must be numeric; otherwise Long.valueOf throws and the export is only
            // logged.
            obj = CustomReportUtil.getInstance().getCustomReportDetails(Long.valueOf(rllo.getReportId()));
            Row reportDefinition = obj.getRow("ReportDefinition");
            String repID = reportDefinition.get("ID").toString();
            reportName = reportDefinition.get("NAME").toString();
            if (reportDefinition.get("DESCRIPTION") != null) {
                reportDescription = reportDefinition.get("DESCRIPTION").toString();
            }

            CustomReportUtil.getInstance().getcustomReportParams(cusParams, obj);
            String userName = APIUtil.getInstance().getUserName();
            // The report name doubles as the file name: spaces become underscores and slashes are
            // dropped, so "CPU / Memory" becomes "CPU__Memory", followed by a date string and the
            // extension.
            String repName = reportName.replaceAll(" ", "_");
            repName = repName.replaceAll("/", "");

            String fileName = null;

            if ("XLS".equals(rllo.getViewAs())) {
                File file = new File(exportReportDirectory + File.separator + "xlsx" + File.separator);

                if (!file.exists()) {
                    file.mkdirs();
                }

                fileName = exportReportDirectory + File.separator + "xlsx" + File.separator + repName + "_" + APIUtil.getInstance().getDateString() + ".xlsx";

                sxssf = new SXSSFStream(fileName);
                currSheetName = "Advanced Report";

                // The description row always appears in the sheet, empty after its label when the
                // report has none.
                reportDescription = "Report Description : " + (reportDescription == null ? "" : reportDescription);
                sxssf.createSheet(currSheetName, NmsUtil.GetString("webclient.common.advancedReport"), "Report Name : " + reportName, reportDescription);
                // generateReport calls back into this object, writing sheet headers and rows
                // before the workbook is saved.
                new AdvancedReportsUtil().generateReport(cusParams, userName, this);

                sxssf.generateXLSX(sxssf.getSxssfWB(), new File(fileName));

            } else if ("PDF".equals(rllo.getViewAs())) {

                File file = new File(exportReportDirectory + File.separator + "pdf" + File.separator);

                if (!file.exists()) {
                    file.mkdirs();
                }

                fileName = exportReportDirectory + File.separator + "pdf" + File.separator + repName + "_" + APIUtil.getInstance().getDateString() + ".pdf";
                // The opening temporary PDF carries the report title; writeRow reuses it for the
                // first block and then queues it for merging.
                tempFileName = exportReportDirectory + "temp" + File.separator + System.currentTimeMillis() + ".pdf";

                initPDF(tempFileName, reportName, reportDescription);
                new AdvancedReportsUtil().generateReport(cusParams, userName, this);
                // Merging runs only after generation, since pdfToMerge is complete only then.
                mergePDF(fileName);

            }

            // The regex strips the last extension, so a name ending in .pdf is sent without it,
            // paired with type pdf.
            super.downloadReport(new File(fileName).getName().replaceFirst("[.][^.]+$", ""), rllo.getViewAs().toLowerCase());

            // Any view other than pdf is audited as an XLS export.
            if (rllo.getViewAs().equalsIgnoreCase("pdf")) {
                Long operationId = (Long) OpManagerServerUtil.auditOperations.get("opm.audit.advreports.exportPDF");
                AuditUtil.getInstance().doAudit(operationId, MessageFormat.format(NmsUtil.GetString("opm.audit.advreports.exportPDF"), repName, repID),
                        3, null, null, rllo.getApiThreadLocal());
            } else {
                Long operationId = (Long) OpManagerServerUtil.auditOperations.get("opm.audit.advreports.exportXLS");
                AuditUtil.getInstance().doAudit(operationId, MessageFormat.format(NmsUtil.GetString("opm.audit.advreports.exportXLS"), repName, repID),
                        3, null, null, rllo.getApiThreadLocal());
            }

        } catch (AWTError er) {
            // AWTError is an Error, not an Exception, so it needs this separate catch to be logged
            // instead of propagating.
            OpManagerLogger.printErr(1, "Exception occured while Exporting Advanced Reports ",er);

        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception occured while Exporting Advanced Reports ",ex);

        }
    }
}
