/*
 * Turns blocks of advanced-report data into an Excel workbook through SXSSFStream, or into a PDF
 * assembled from temporary files, then pushes the finished file's name to the websocket session
 * whose HTTP session started the export. For PDF, each writeRow call renders one table with iText
 * into a temporary file under the export temp folder and queues it in pdfToMerge. mergePDF later
 * joins the queued files with PDFBox into the target and deletes them. Before rows arrive, a
 * subclass must open the first temporary PDF with initPDF, or set up sxssf and currSheetName for
 * Excel. pdfPageNumber carries page numbering from one temporary file to the next.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoadingTask;
import com.calvodex.opmanager.server.lazyloading.SXSSFStream;
import com.calvodex.server.pns.PNSProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;

public class AdvancedReportExportHelper {

    /**
     * Task driving the export: its view type (XLS or PDF) picks the output path in each method,
     * and its export session id picks who receives the push messages.
     */
    public ReportLazyLoadingTask rllo = null;
    /**
     * Folder for scheduled reports; mergePDF accepts a destination only inside this folder or the
     * export folder.
     */
    protected String scheduleReportDirectory = NmsUtil.AIM_ROOT+"OPMReports"+File.separator ;
    /**
     * Root of export output; the temp, xlsx and pdf subfolders sit below it, and initPDF writes
     * nowhere outside it.
     */
    public static String exportReportDirectory = NmsUtil.AIM_ROOT + "AdvancedReport"+File.separator+"Export"+File.separator;

    /**
     * Set in the constructor only for merged XLS; otherwise the subclass must set it before
     * writeRow, setHeader or the XLS helpers run.
     */
    public SXSSFStream sxssf=null;
    public ReportUtil rep = ReportUtil.getInstance();

    public PdfWriter pdfwriter = null;       // writer of the current temporary pdf
    public PDFUtil pdfUtil = null;
    /**
     * Absolute paths of completed temporary PDFs in write order, which mergePDF keeps when joining
     * them; stays null for XLS exports.
     */
    public List<String> pdfToMerge = null;

    /**
     * Document being filled; createPdf closes it, so each new block needs a fresh initPDF.
     */
    public Document pdfDoc = null;
    /**
     * Blocks wider than this are not rendered to PDF; createPdf drops them.
     */
    public int maxNumberOfColumns = 8;

    /**
     * Path of the temporary PDF being written; null tells writeRow to open a new one.
     */
    protected String tempFileName = null ;
    public String currSheetName = null;

    /**
     * Page number the next temporary PDF should start from, so numbering runs on across merged
     * files; initPDF passes one less to setPageCount.
     */
    protected int pdfPageNumber = 1;


    /**
     * Creates the temp folder if needed, then sets up per-format state. A merged XLS gets a
     * disclaimer added to the shared workbook and a stream over it. Any view other than XLS gets
     * the PDF helper and an empty merge list.
     */
    public AdvancedReportExportHelper(ReportLazyLoadingTask rllo) throws Exception {

        File file = new File(exportReportDirectory + "temp" + File.separator);

        if(!file.exists()){
            file.mkdirs();
        }

        this.rllo = rllo;

        if("XLS".equals(rllo.getViewAs())){
            if (rllo.isXLSMerge()){
                new XLUtil().addDisclaimerForXls((XSSFWorkbook) rllo.getWbForXlsMerge());
                sxssf=new SXSSFStream("",(XSSFWorkbook)rllo.getWbForXlsMerge());
            }
        }
        else{
            pdfUtil = new PDFUtil();
            pdfToMerge = new ArrayList<String>();
        }
    }

    /**
     * Empty here; subclasses supply the scheduled flow.
     */
    public void scheduleAdvancedReport(){

    }

    /**
     * Empty here; AdvancedReportExporter overrides it with the on-demand flow.
     */
    public void exportAdvancedReport(){

    }

    /**
     * Writes one block of report data, a map holding headers, totalColumns and result rows, plus
     * optional groupByCount and disclaimer keys, to the current output.
     */
    public void writeRow(Map map){

        if ("PDF".equalsIgnoreCase(rllo.getViewAs())) {
            try{
                // The first block reuses the temporary PDF the subclass already opened with the
                // report title. Every later block, or a block following a failed or dropped one,
                // starts a new file named by the current time in milliseconds.
                if(!pdfToMerge.isEmpty() || tempFileName == null) {
                    tempFileName = new File(exportReportDirectory + "temp" + File.separator + System.currentTimeMillis() + ".pdf").getAbsolutePath();
                    initPDF(tempFileName, null,null);
                }
                createPdf(map);
            }
            catch(Exception ex){
                OpManagerLogger.printErr(1, "Exception occured while generating PDF for Advanced Reports ", ex);
                // Clearing the path keeps the failed file out of the merge list.
                tempFileName = null;
            }
            // A block that createPdf dropped for being too wide also leaves the path null, so only
            // completed files are queued.
            if (tempFileName != null) {
                pdfToMerge.add(tempFileName);
            }
        }
        else {
            // Excel rows go to the sheet named by currSheetName, which must already exist.
            sxssf.writeData(map,currSheetName);
        }
    }

    public void addNoDataInXls(){

        // Only XLS exports get a no-data marker here; PDF does nothing.
        if("XLS".equalsIgnoreCase(rllo.getViewAs())) {
            sxssf.addNoData(sxssf.getSxssfWB(), sxssf.getSheet(currSheetName));
        }

    }

    public void addDisclaimerInXls(){

        // PDF disclaimers come instead from a block's disclaimer key in createPdf.
        if("XLS".equalsIgnoreCase(rllo.getViewAs())) {
            sxssf.addDisclaimerForXls(sxssf.getSxssfWB(),sxssf.getSheet(currSheetName) );
        }
    }

    /**
     * Renders one block as a table, appends it to pdfDoc and closes the document, which completes
     * the temporary file. Errors are logged and rethrown, so writeRow leaves the file out.
     */
    private void createPdf(Map reportMapData) throws Exception {

        try {

            List header = new ArrayList();
            Boolean groupByExists = false;
            List reportData = new ArrayList();

            if(reportMapData.containsKey("headers")) header = (List) reportMapData.get("headers");
            // totalColumns must be present; a missing key makes toString throw.
            int numberOfCols = Integer.parseInt(reportMapData.get("totalColumns").toString());

            // For example, 9 columns exceed the limit of 8: the partly written temporary file is
            // deleted and its path cleared, so writeRow skips it.
            if(numberOfCols > maxNumberOfColumns){
                File file = new File(tempFileName);
                if(file.exists()) {
                    tempFileName = null;
                    try {
                        FileUtils.forceDelete(file);
                    }catch (Exception e){

                    }

                }
                OpManagerLogger.printLog(1, "Cannot generate pdf for Advanced Reports, if number of columns are more than 8");
                return;
            }
            if (reportMapData.containsKey("result")) reportData = (List)reportMapData.get("result");

            String groupByCount = "";
            // An absent or zero groupByCount means plain rows; any other value turns on row
            // spanning, which only ever applies to the first two columns.
            if(reportMapData.containsKey("groupByCount") && !reportMapData.get("groupByCount").toString().equals("0")) {
                groupByCount = reportMapData.get("groupByCount").toString();
                groupByExists = true;
            }

            int numberOfRows = reportData.size();

            // One table column per header key, so each row must supply one cell per column for the
            // table to stay aligned.
            PdfPTable dataTable = new PdfPTable(header.size());
            dataTable.getDefaultCell().setPadding(3.0f);
            dataTable.getDefaultCell().setBorderWidth(1.0f);
            dataTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
            dataTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
            dataTable.getDefaultCell().setMinimumHeight(15.0f);

            List<PdfPCell> childCells = new ArrayList<PdfPCell>();
            List<PdfPCell> parentCells = new ArrayList<PdfPCell>();

            boolean isColSpanNeeded = false;
            String monitorName = "";

            // A key of the form monitor$-$label gets a shared monitor cell in an extra top row.
            // For example, Device, CPU$-$Min, CPU$-$Max, CPU$-$Avg gives a top row of a blank cell
            // plus CPU spanning three columns, above Device, Min, Max, Avg. The span is fixed at
            // three, so the top row lines up only when each monitor name has three consecutive
            // keys.
            for(int i=0;i<header.size(); i++){
                String key = header.get(i).toString();
                if(key.contains("$-$")){
                    String[] perfMonitorName = key.split("\\$\\-\\$");

                    if(!monitorName.equals(perfMonitorName[0])){
                        monitorName = perfMonitorName[0];
                        PdfPCell perfMonitorCell = new PdfPCell(new Phrase(NmsUtil.GetString(perfMonitorName[0]), pdfUtil.newHeaderFont));
                        perfMonitorCell.setColspan(3);
                        perfMonitorCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        perfMonitorCell.setVerticalAlignment(Element.ALIGN_CENTER);
                        parentCells.add(perfMonitorCell);
                        isColSpanNeeded = true;

                    }

                    childCells.add(new PdfPCell(new Phrase(perfMonitorName[1], pdfUtil.newHeaderFont)));
                }
                else{
                    // Plain keys get a blank top cell so both header rows keep the same width.
                    parentCells.add(new PdfPCell(new Phrase("", pdfUtil.newHeaderFont)));
                    childCells.add(new PdfPCell(new Phrase(NmsUtil.GetString(key), pdfUtil.newHeaderFont)));
                }

            }

            List<PdfPCell> allHeaderCells = new ArrayList<PdfPCell>();

            // Without any monitor keys the blank top row is left out, giving a single header row.
            if(isColSpanNeeded) {
                allHeaderCells.addAll(parentCells);
                allHeaderCells.addAll(childCells);
            }
            else {
                allHeaderCells.addAll(childCells);
            }

            for (PdfPCell headerCell: allHeaderCells) {
                dataTable.addCell(headerCell);
            }


            // No header rows are marked for repeating, so headers print once per block, not on
            // each page.
            dataTable.setHeaderRows(0);
            dataTable.getDefaultCell().setBorderWidth(1.0f);
            int rowspanForGrpCol1 = 1;
            int rowspanForGrpCol2 = 1;

            // Rows with grouping data carry a rowspan for each grouped column, and later rows
            // without grouping data leave those columns out while the span lasts.
            for(int j=0;j<numberOfRows; j++){
                int columnIndex = 0;
                Map reportColsData = (Map) reportData.get(j);
                for(Object key : header){
                    String columnValue = "-";

                    if(reportColsData.containsKey(key)) columnValue = reportColsData.get(key).toString();

                    PdfPCell cell = new PdfPCell(new Phrase(columnValue,pdfUtil.newCellFont));
                    if(groupByExists && columnIndex<2){
                        if(reportColsData.containsKey("groupingData")){
                            Map groupingData = (Map) reportColsData.get("groupingData");
                            if(groupingData.containsKey(key)){
                                // The end row is stored as start row plus span. For example, a
                                // rowspan of 3 in row 0 stores 3, so rows 1 and 2 omit that cell.
                                int rowspan = Integer.parseInt(((Map)groupingData.get(key)).get("rowspan").toString());
                                cell.setRowspan(rowspan);
                                dataTable.addCell(cell);
                                if(columnIndex == 0){
                                    rowspanForGrpCol1 = j+rowspan;
                                }
                                else{
                                    rowspanForGrpCol2 = j+rowspan;
                                }
                            }
                            else {
                                // With a single grouped column, the second column is not spanned
                                // and is always added.
                                if (groupByCount.equals("1")) {
                                    dataTable.addCell(cell);
                                }
                            }
                        }
                        else {

                            // The starting value 1 means no span has been recorded yet.
                            if(columnIndex == 0 && j<rowspanForGrpCol1 && rowspanForGrpCol1 != 1){
                                // cell is covered by the rowspan of an earlier row
                            }
                            else if(columnIndex == 1){
                                if(j<rowspanForGrpCol2 && rowspanForGrpCol2!=1){
                                    // cell is covered by the rowspan of an earlier row
                                }
                                else{
                                    dataTable.addCell(cell);
                                }
                            }

                        }
                    }
                    else{
                        dataTable.addCell(cell);
                    }
                    columnIndex++;
                }

            }

            pdfDoc.add(dataTable);
            // The next temporary file continues numbering after this file's last page.
            pdfPageNumber = pdfwriter.getPageNumber() + 1;

            // The disclaimer is added whenever the block map has the key, whatever its value.
            if(reportMapData.containsKey("disclaimer")) {
                pdfUtil.addDisclaimerForPdf(pdfDoc, pdfwriter);
            }

            pdfDoc.close();

        }
        catch (Exception e) {

            OpManagerLogger.printErr(1, "Exception occured while generating PDF for Advanced Reports ", e);
            throw e;

        }
    }

    /**
     * Opens pdfDoc on a file whose canonical path lies inside the export folder; otherwise nothing
     * is opened. Header and footer are set before open so they apply from the first page. Only a
     * call with a report name, as from the subclass, adds the title block with optional
     * description and generation time; writeRow passes nulls. Errors are logged, not thrown.
     */
    protected void initPDF(String fileName, String reportName, String reportDescription) {

        try {

            File srcFilePath = new File(fileName);
            File srcFolderPath = new File(exportReportDirectory);
            String canonicalSrcFolderPath = srcFolderPath.getCanonicalPath();
            String canonicalSrcFilePath = srcFilePath.getCanonicalPath();

            // The trailing separator stops a sibling folder whose name merely begins with the same
            // text from passing the check.
            if (canonicalSrcFilePath.startsWith(canonicalSrcFolderPath + File.separator)) {
                if (!srcFilePath.exists()) {
                    srcFilePath.createNewFile();
                }

                // A4 with left, right, top and bottom margins of 5, 20, 40 and 5 points.
                pdfDoc = new Document(PageSize.A4, 5, 20, 40, 5);
                pdfwriter = PdfWriter.getInstance(pdfDoc, new FileOutputStream(canonicalSrcFilePath));
                pdfUtil.addHeader(pdfDoc);
                pdfUtil.addFooter(pdfDoc);
                pdfDoc.setPageCount(pdfPageNumber - 1);
                pdfDoc.open();

                String reportDesc = "";

                if (reportDescription != null && !reportDescription.isEmpty()) {
                    reportDesc = "Description : " + reportDescription + "\n";
                }

                if (reportName != null) {
                    pdfUtil.addPageHeader(pdfDoc,
                            reportName,
                            reportDesc + NmsUtil.GetString("Generated At") + " : " + rep.formatDefaultTime(new Date()) + "\n");
                }
            }
        }
        catch(Exception ex){
            OpManagerLogger.printErr(1, "Exception occured while generating PDF for Advanced Reports ", ex);
        }

    }

    /**
     * Joins the queued temporary PDFs in order into pdfFileName, which must resolve inside the
     * export or schedule folder, holding the merge in main memory. The temporary files are deleted
     * afterwards whether or not the merge succeeded; a rejected path writes nothing but still
     * deletes them.
     */
    public void mergePDF(String pdfFileName) {
        FileOutputStream fos = null;

        try{
            File srcFilePath = new File(pdfFileName);
            File srcExpFolderPath = new File(exportReportDirectory);
            File srcSchFolderPath = new File(scheduleReportDirectory);
            String canonicalExportSrcFolderPath = srcExpFolderPath.getCanonicalPath();
            String canonicalScheduleSrcFolderPath = srcSchFolderPath.getCanonicalPath();
            String canonicalSrcFilePath = srcFilePath.getCanonicalPath();

            if (canonicalSrcFilePath.startsWith(canonicalExportSrcFolderPath + File.separator) ||
                    canonicalSrcFilePath.startsWith(canonicalScheduleSrcFolderPath + File.separator)) {
                fos = new FileOutputStream(canonicalSrcFilePath);
                PDFMergerUtility merger = new PDFMergerUtility();
                merger.setDestinationStream(fos);
                for (String fileName : pdfToMerge) {
                    File file = new File(fileName);
                    // Files already gone are skipped rather than failing the merge.
                    if (file.exists()) {
                        merger.addSource(file);
                    }
                }
                merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
                fos.flush();
            }
        }
        catch (Exception ex){
            OpManagerLogger.printErr(1, "Exception occured while Merging PDF for Advanced Reports ", ex);
        }
        finally {
            try {
                if(fos!=null) fos.close();
            }catch (Exception e){

            }
        }

        for (String fileName : pdfToMerge) {
            // Each deletion is caught on its own, so one file that cannot be removed does not stop
            // the rest.
            try {
                File file = new File(fileName);
                if(file.exists()) {
                    FileUtils.forceDelete(file);
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "Exception occured while Deleting temporary PDF for Advanced Reports ", ex);
            }
        }

    }

    /**
     * Passes column headers and the grouping count to the current Excel sheet; PDF blocks carry
     * their headers inside the row map instead.
     */
    public void setHeader(List header,int groupByCount){

        sxssf.setHeader(currSheetName, header, groupByCount);
    }

    /**
     * Pushes a downloadAdvancedReport message with the file's base name and type to the first push
     * session whose HTTP session id equals the export's session id. With no match, or no export
     * session id, nothing is sent.
     */
    protected void downloadReport(String fileName , String type) {

        JSONObject downloadObj = new JSONObject();
        Map map = new HashMap();

        map.put("fileName", fileName);
        map.put("type", type);

        downloadObj.put("downloadAdvancedReport", map);
        Collection sessions = PNSProvider.getAllSessions().values();
        loop: for(Object session : sessions){
            // Each push session must carry its HTTP session under the httpSession user property.
            HttpSession httpSession = (HttpSession)((Session)session).getUserProperties().get("httpSession");
            String sessionId = httpSession.getId();
            if(rllo.getExportSessionId()!=null && rllo.getExportSessionId().equals(sessionId)){
                PNSProvider.sendToSession((Session)session, downloadObj.toString());
                OpManagerLogger.printLog(1, "Initiated Download for ::: " + fileName + "." + type);
                new File(fileName + "." + type).deleteOnExit();
                break loop;
            }
        }
    }

    /**
     * Uses the same session match as downloadReport, but the message carries an error text instead
     * of a file.
     */
    protected void sendError(String message){

        JSONObject downloadObj = new JSONObject();
        Map map = new HashMap();

        map.put("message", message);
        downloadObj.put("downloadAdvancedReport", map);
        Collection sessions = PNSProvider.getAllSessions().values();
        loop: for(Object session : sessions){
            HttpSession httpSession = (HttpSession)((Session)session).getUserProperties().get("httpSession");
            String sessionId = httpSession.getId();
            if(rllo.getExportSessionId()!=null && rllo.getExportSessionId().equals(sessionId)){
                PNSProvider.sendToSession((Session)session, downloadObj.toString());
                break loop;
            }
        }
    }

    /**
     * Requires an open pdfDoc, so it belongs between initPDF and the createPdf call that closes
     * it.
     */
    protected void addLineinPDF() throws Exception{

        Chunk newLine = Chunk.NEWLINE;
        pdfDoc.add(newLine);
    }

}
