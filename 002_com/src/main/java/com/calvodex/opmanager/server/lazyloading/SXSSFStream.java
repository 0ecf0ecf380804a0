/*
 * Builds streamed Excel (.xlsx) report workbooks with Apache POI's SXSSF, either empty or wrapping
 * an existing XSSFWorkbook. A per-sheet map of row positions acts as a shared cursor: createSheet,
 * setReportNameandDescription, setHeader and writeData each read it, append rows below it and
 * store the new position. The expected order is createSheet, then setHeader (which fixes the
 * column list and grouping columns that writeData depends on), then writeData once per row, then
 * optionally addNoData and addDisclaimerForXls, and finally generateXLSX. generateXLSX writes only
 * inside two report folders and then closes and disposes the workbook.
 */
package com.calvodex.opmanager.server.lazyloading;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportExportHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SXSSFStream {
	public String currFileName=null;
	private SXSSFWorkbook sxssfWB=null;
	public Font titleFont;
	public Font hdrFont;
	public Font cellFont;
	public Font disclaimerFont;
	/**
	 * Maps a sheet name to its current row position; getLastRow returns -1 for a name not in the
	 * map.
	 */
	public Map<String, Integer> sheetvsRow=null;
	/**
	 * Grouping state set by setHeader and read by writeData to merge cells in the first two
	 * columns.
	 */
	private boolean groupByExists = false;
	private String gropingCol1=null,gropingCol2=null;
	/**
	 * Ordered column keys stored by setHeader; writeData iterates this list, so setHeader must run
	 * before any writeData call.
	 */
	private List header=null;
	/**
	 * One style shared by every data cell, so a change made to it in writeData affects all cells
	 * already using it.
	 */
	private CellStyle dataCellStyle=null;
	
	public SXSSFStream(String fileName) throws Exception
	{
		sxssfWB=new SXSSFWorkbook();
		this.currFileName=fileName;
		sheetvsRow=new HashMap<String, Integer>();
		initFonts();
	}

	public SXSSFStream(String fileName, XSSFWorkbook xssfw) throws Exception
	{
		sxssfWB=new SXSSFWorkbook(xssfw);
		this.currFileName=fileName;
		sheetvsRow=new HashMap<String, Integer>();
		// Seeds the row map with each existing sheet's last row so that appended rows go below the
		// content already there.
		for(int index=0;index<sxssfWB.getNumberOfSheets();index++){
			 SXSSFSheet sheet= sxssfWB.getSheetAt(index);
			 sheetvsRow.put(sheet.getSheetName(), sheet.getLastRowNum());
		}
		initFonts();
	}
	
	public SXSSFWorkbook getSxssfWB() {
		return sxssfWB;
	}

	public SXSSFSheet getSheet(String sheetName){
	    return this.sxssfWB.getSheet(sheetName);
	}
	
	public int getLastRow(String sheetName){
	    return this.sheetvsRow.getOrDefault(sheetName, -1);
	}

	/**
	 * Writes an optional title in row 0, then the name and description rows. Example: with all
	 * three texts given, the title goes in row 0, the name in row 1 and the description in row 2,
	 * and the map ends at 3.
	 */
	public SXSSFSheet createSheet(String sheetName, String pageHeader, String reportName, String reportDescription) throws Exception
	{
		SXSSFSheet sheet = sxssfWB.createSheet(sheetName);	
		sheet.setDefaultColumnWidth(20);
		
		int rowNum=0;
		if(pageHeader != null) {
			SXSSFRow row = sheet.createRow(rowNum++);	
			createTitleCell(row, 0, HorizontalAlignment.CENTER, NmsUtil.GetString(pageHeader));
		}

		// Stores the next free row index, which setReportNameandDescription then writes into
		// directly.
		sheetvsRow.put(sheet.getSheetName(), rowNum);
		setReportNameandDescription(sheet, reportName, reportDescription);
		return sheet;
	}

	public void setReportNameandDescription(String sheetName, String reportName, String reportDescription){
	    setReportNameandDescription(this.sxssfWB.getSheet(sheetName), reportName, reportDescription);
	}

	public void setReportNameandDescription(SXSSFSheet sheet, String reportName, String reportDescription){
		if(sheet != null)
		{
			CellStyle cellStyle1 = sxssfWB.createCellStyle();
			cellStyle1.setFont(cellFont);
			int rowNum = getLastRow(sheet.getSheetName());

			if(reportName != null)
			{
				SXSSFRow reportNameRow = sheet.createRow(rowNum);
				// Merges columns 0 to 10 so the long text spans eleven columns.
				CellRangeAddress mergedRegion = new CellRangeAddress(rowNum, rowNum, 0, 10);
				sheet.addMergedRegion(mergedRegion);
				rowNum++;
				SXSSFCell cell = reportNameRow.createCell(0);
				cell.setCellValue(reportName);
				cell.setCellStyle(cellStyle1);
			}
			if(reportDescription != null)
			{
				SXSSFRow reportNameRow = sheet.createRow(rowNum);
				CellRangeAddress mergedRegion = new CellRangeAddress(rowNum, rowNum, 0, 10);
				sheet.addMergedRegion(mergedRegion);
				rowNum++;
				SXSSFCell cell = reportNameRow.createCell(0);
				cell.setCellValue(reportDescription);
				cell.setCellStyle(cellStyle1);
			}
			// Keeps the cursor one past the last row written here.
			sheetvsRow.put(sheet.getSheetName(), rowNum);
		}
	}

	public void setHeader(String sheetName, List headerList, int groupByCount){
	    setHeader(this.sxssfWB.getSheet(sheetName), headerList, groupByCount);
	}

	/**
	 * Places the header two and three rows past the stored position. Example: stored 3 gives a
	 * span row at 5, a column row at 6 and a stored 7; writeData then pre-increments, so the first
	 * data row is 8.
	 */
	public void setHeader(SXSSFSheet sheet,List headerList,int groupByCount){

	    int colIndex=0;
	    
	    try
	    {
		header=headerList;
		int rowNum = getLastRow(sheet.getSheetName());
		boolean isColSpanNeeded=false;
		rowNum=rowNum+3;
		SXSSFRow primaryHeaderRowForColSpan = sheet.createRow(rowNum-1);
		SXSSFRow datarow = sheet.createRow(rowNum);
		String colSpanCmp="";
		for(Object key : headerList)
		{
			String colName=key.toString();
			// A name of the form "Group$-$Column" sits under a shared group label. The label is
			// written only when the prefix changes and is merged across three columns. Example:
			// CPU$-$Min, CPU$-$Max and CPU$-$Avg put "CPU" in column 0, merged over columns 0 to
			// 2, with Min, Max and Avg in the row below.
			if(colName.contains("$-$"))
			{
			    // The dollar signs and the hyphen are escaped because split takes a regular
			    // expression.
			    String[] colSpanNames=colName.split("\\$\\-\\$");
			    if(!colSpanCmp.equals(colSpanNames[0]))
			    {
				colSpanCmp=colSpanNames[0];
				createHeaderCell(primaryHeaderRowForColSpan, (short) colIndex, HorizontalAlignment.CENTER, NmsUtil.GetString(colSpanCmp), true, IndexedColors.PALE_BLUE.getIndex());
				// first row will be primary header(col span)
				CellRangeAddress colSpanMerger = new CellRangeAddress(rowNum-1,rowNum-1,colIndex,colIndex+2);
				sheet.addMergedRegion(colSpanMerger);
				isColSpanNeeded=true;
			    }
				// second row contains actual header
				createHeaderCell(datarow, (short) colIndex, HorizontalAlignment.CENTER, NmsUtil.GetString(colSpanNames[1]), true, IndexedColors.PALE_BLUE.getIndex());
			}
			else
			{
			    // Plain columns still get an empty, bordered and filled cell in the span row, so
			    // the header band stays continuous.
			    createHeaderCell(primaryHeaderRowForColSpan, (short) colIndex, HorizontalAlignment.CENTER, "", true, IndexedColors.PALE_BLUE.getIndex());
			    createHeaderCell(datarow, (short) colIndex, HorizontalAlignment.CENTER, NmsUtil.GetString(colName), true, IndexedColors.PALE_BLUE.getIndex());
			}
			colIndex++;
		}
		rowNum++;
		// With no grouped columns the span row is removed, leaving that row empty.
		if(!isColSpanNeeded){
		    sheet.removeRow(primaryHeaderRowForColSpan);
		}
		sheetvsRow.put(sheet.getSheetName(), rowNum);
	    }
	    catch(Exception ex){
		// Errors are only logged; the grouping state below is still updated.
		OpManagerLogger.printErr(1,"Exception occured while adding header for XLS Advanced Reports ",ex);
	    }
	    // A positive groupByCount makes the first two header entries the merge targets, so the
	    // list needs at least two entries.
	    if(groupByCount>0)
	    {
		gropingCol1=headerList.get(0).toString();
		gropingCol2= headerList.get(1).toString()	;
		groupByExists=true;
	    }
	    else
	    {
		groupByExists=false;
	    }
	}

    /**
     * Fonts and the data style belong to this workbook; the disclaimer size comes from the PDF
     * settings so both exports match.
     */
    private void initFonts() {
	this.titleFont=sxssfWB.createFont();
	this.titleFont.setColor(IndexedColors.ORANGE.getIndex());
	this.titleFont.setBold(true);

	this.hdrFont=sxssfWB.createFont();
	this.hdrFont.setColor(IndexedColors.DARK_BLUE.getIndex());
	this.hdrFont.setBold(true);

	this.cellFont=sxssfWB.createFont();
	this.cellFont.setColor(IndexedColors.DARK_BLUE.getIndex());
	
	this.disclaimerFont=sxssfWB.createFont();
	this.disclaimerFont.setFontHeightInPoints(new PDFUtil().getDisclaimerFontSize());
	this.disclaimerFont.setColor(IndexedColors.BLACK.getIndex());
	
	this.dataCellStyle= sxssfWB.createCellStyle();
	dataCellStyle.setAlignment(HorizontalAlignment.CENTER);
	dataCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
	dataCellStyle.setFont(cellFont);
    }

    /**
     * A literal "NULL" in any letter case becomes an empty cell. Each call creates a new CellStyle
     * in the workbook.
     */
    private void createCell(SXSSFWorkbook wb, SXSSFRow row, short column, HorizontalAlignment align, String val, boolean isDisclaimerText) {
		SXSSFCell cell = row.createCell(column);
		if("NULL".equalsIgnoreCase(val))
		{
			cell.setCellValue("");
		}
		else
		{
			cell.setCellValue(val);
		}
	    CellStyle cellStyle = wb.createCellStyle();
		cellStyle.setAlignment(align);
		if(isDisclaimerText)
		{
		    cellStyle.setFont(disclaimerFont);
		}
		else
		{
			cellStyle.setFont(cellFont);
		}
		cell.setCellStyle(cellStyle);
	}

	/**
	 * Like the other cell helpers, this creates a fresh style for each cell it writes.
	 */
	private void createTitleCell(SXSSFRow row, int column, HorizontalAlignment align, String val) {
		SXSSFCell cell = row.createCell(column);
		cell.setCellValue(val);
	    CellStyle cellStyle = sxssfWB.createCellStyle();
	    cellStyle.setAlignment(align);
		cellStyle.setFont(titleFont);
		cell.setCellStyle(cellStyle);
	}

	private void createHeaderCell(SXSSFRow row, int column, HorizontalAlignment align, String val, boolean fontBold, short fgColor) {

		SXSSFCell cell = row.createCell(column);
		cell.setCellValue(val);
	    CellStyle cellStyle = sxssfWB.createCellStyle();
	    
	    cellStyle.setAlignment(align);
	    cellStyle.setBorderBottom(BorderStyle.THIN);
	    cellStyle.setBorderTop(BorderStyle.THIN);
	    cellStyle.setBorderLeft(BorderStyle.THIN);
	    cellStyle.setBorderRight(BorderStyle.THIN);
	    cellStyle.setFillForegroundColor(fgColor);
	    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	    cellStyle.setFont(hdrFont);
	    
		cell.setCellStyle(cellStyle);
	}

	/**
	 * Reads the sheet's own last row rather than the row map and does not update the map. When
	 * that row is below 9, the message goes in row 10. Example: a header ending at row 6 puts the
	 * message in row 10.
	 */
	public void addNoData(SXSSFWorkbook wb, SXSSFSheet sheet){
	    try{
		int rowNum = sheet.getLastRowNum();
		if (rowNum < 9)
		{
			rowNum = 10;
			SXSSFRow row = sheet.createRow(rowNum++);
			createCell(wb, row, (short)0, HorizontalAlignment.CENTER, NmsUtil.GetString("webclient.reports.view.nodata"),false);
		}
	    }catch(Exception ex){
		OpManagerLogger.printErr(1,"Exception occured while adding no data for XLS Advanced Reports ",ex);
	    }
	}

	public void writeData(Map rowDataMap, String sheetName){
	    writeData(rowDataMap, getSheet(sheetName), sxssfWB);
	}

	/**
	 * Fills one new row, one cell per header key in order. A missing or null value becomes "-".
	 * Double, Float, Long and BigDecimal values are written as doubles, Integer values as ints,
	 * and anything else as text.
	 */
	public void writeData(Map rowDataMap, SXSSFSheet sheet, SXSSFWorkbook wb)
	{
		int rowNum = getLastRow(sheet.getSheetName());
		Boolean groupByAdded = false;
		rowNum++;
		SXSSFRow datarow = sheet.createRow(rowNum);

		int j=0;
		for(Object key : header)
		{
			SXSSFCell cell = datarow.createCell(j);
			Object colValue = null;
			if(rowDataMap.containsKey(key))
			{
				colValue = rowDataMap.get(key);
			}
			if(colValue == null)
			{
				colValue = "-";
			}
			if(colValue instanceof String)
			{
				cell.setCellValue(colValue.toString());
			}
			else if(colValue instanceof Double || colValue instanceof Float || colValue instanceof Long || colValue instanceof BigDecimal)
			{
			    DataFormat format = wb.createDataFormat();
			    // The "0.00" format is set on the shared dataCellStyle, so it applies to every
			    // cell that carries that style.
			    dataCellStyle.setDataFormat(format.getFormat("0.00"));
			    cell.setCellValue(Double.parseDouble(colValue.toString()));
			}
			else if(colValue instanceof Integer)
			{
				cell.setCellValue(Integer.parseInt(colValue.toString()));
			}
			else
			{
				cell.setCellValue(colValue.toString());
			}
			cell.setCellStyle(dataCellStyle);
			// groupingData maps a column key to a map holding "rowspan". Merges start at this row
			// and are applied at most once per row, during the first column pass that finds a span
			// greater than 1. Example: at row 8 with rowspan 3, rows 8 to 10 of that column are
			// merged.
			if(groupByExists && rowDataMap.containsKey("groupingData") && !groupByAdded)
			{
				Map groupingData = (Map)(rowDataMap.get("groupingData"));
				for(Object headerKey: groupingData.keySet())
				{
					Map headerValue = (Map)groupingData.get(headerKey);
					Integer rowSpan1=Integer.parseInt(headerValue.get("rowspan").toString());
					CellRangeAddress mergedRegion =null;
					int lastRow=rowNum+rowSpan1-1;
					// A rowspan of 1 gives lastRow equal to rowNum, so no merge is made.
					if(rowNum!=lastRow){
					if(headerKey.toString().equals(gropingCol1))
					{
					    mergedRegion = new CellRangeAddress(rowNum,lastRow,0,0);
					    sheet.addMergedRegion(mergedRegion);
					}
					else if(headerKey.toString().equals(gropingCol2))
					{
					    mergedRegion = new CellRangeAddress(rowNum,lastRow, 1, 1);
					    sheet.addMergedRegion(mergedRegion);
					}
					groupByAdded = true;
					}
				}
			}
			j++;
		}
		// Stores the row just written; the next call starts one below it.
		sheetvsRow.put(sheet.getSheetName(), rowNum);
	}


    /**
     * Writes the workbook only when the output file resolves inside the export folder or
     * AIM_ROOT/OPMReports; otherwise nothing is written. The finally block closes and disposes the
     * workbook in every case, so it cannot be used afterwards.
     */
    public void generateXLSX(SXSSFWorkbook wb,File outputFile) {
	FileOutputStream fileOut = null;
	try {
			String scheduleReportDirectory = NmsUtil.AIM_ROOT + "OPMReports" + File.separator;
			File srcExpFolderPath = new File(AdvancedReportExportHelper.exportReportDirectory);
			File srcSchFolderPath = new File(scheduleReportDirectory);
			// Canonical paths resolve ".." and symbolic links before the folder check is made.
			String canonicalExportSrcFolderPath = srcExpFolderPath.getCanonicalPath();
			String canonicalScheduleSrcFolderPath = srcSchFolderPath.getCanonicalPath();
			String canonicalSrcFilePath = outputFile.getCanonicalPath();

			// Appending the separator stops a sibling folder whose name begins with the same
			// prefix from matching.
			if (canonicalSrcFilePath.startsWith(canonicalExportSrcFolderPath + File.separator) || canonicalSrcFilePath.startsWith(canonicalScheduleSrcFolderPath + File.separator)) {
				if (!outputFile.exists()) {
					outputFile.createNewFile();
				}
				fileOut = new FileOutputStream(canonicalSrcFilePath);
        		wb.write(fileOut);
			}
        } 
		catch (Exception ex) 
        {
            OpManagerLogger.printErr(1,"Exception occured while generating XLS for Advanced Reports ",ex);
        }
		finally
		{
			if(fileOut != null)
		    {
				try
				{
					fileOut.flush();
					fileOut.close();	
				}
				catch(Exception exf)
				{
					exf.printStackTrace();
				}
		    }
			if(wb != null)
			{
				try
				{
					wb.close();
					wb.dispose();
				}
				catch(Exception exf) {}
			}
		}
    }
    
/**
 * Runs only when the system setting "DisclaimerText" equals "true", ignoring case. Three rows go
 * three rows below the sheet's last row: a star line containing NOTE, the disclaimer text, and a
 * closing star line. The row map is not used or updated.
 */
public void addDisclaimerForXls(SXSSFWorkbook wb,SXSSFSheet sheet){ 
	String note="";
   try
   {
	String isDsclimrtxtNeeded=(String)OpManagerServerUtil.systemSettingsProps.get("DisclaimerText");
    boolean isDisclaimertextNeeded= (isDsclimrtxtNeeded!=null && isDsclimrtxtNeeded.equalsIgnoreCase("true") ? true : false);
	
    if(!isDisclaimertextNeeded) return;
    
    note= "***********************************************************NOTE**************************************************************";	
    // Skipping to last row plus 3 leaves two blank rows before the note.
    SXSSFRow prevrow=sheet.createRow(sheet.getLastRowNum()+3);
	createCell(wb,prevrow, (short) 0, HorizontalAlignment.LEFT, note,true);
	SXSSFRow row=sheet.createRow(sheet.getLastRowNum()+1);
	createCell(wb,row, (short) 0, HorizontalAlignment.LEFT, NmsUtil.GetString("webclient.pdfxls.disclaimer"),true);
	SXSSFRow  nextrow=sheet.createRow(sheet.getLastRowNum()+1);
	// The closing line is the same star banner with the word NOTE replaced by asterisks.
	note=note.replace("NOTE", "*****");
	createCell(wb,nextrow, (short) 0, HorizontalAlignment.LEFT, note,true);

 }
 catch(Exception e)
{
 e.printStackTrace();
 }
 }
}
