package com.adventnet.me.opmanager.server.util;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes report data into Excel workbooks.
 */
public class XLUtil {

	/**
	 * Writes one column per header into the sheet: column i lists data.get(i) (for example the
	 * devices missing in the probe, then those missing in Central), one value a row, under a bold
	 * header row. countMap's "maxRowsCount" is the length of the longest list.
	 */
	public void createSyncTroubleshootXLSFile(XSSFWorkbook book, XSSFSheet sheet, String[] headers, Map<Integer, List> data, Map<String, Integer> countMap) throws Exception {
		CellStyle headerStyle = book.createCellStyle();
		Font headerFont = book.createFont();
		headerFont.setBold(true);
		headerStyle.setFont(headerFont);
		XSSFRow headerRow = sheet.createRow(0);
		for (int col = 0; col < headers.length; col++) {
			headerRow.createCell(col).setCellValue(headers[col]);
			headerRow.getCell(col).setCellStyle(headerStyle);
		}
		Integer maxRows = countMap.get("maxRowsCount");
		for (int rowIndex = 0; maxRows != null && rowIndex < maxRows; rowIndex++) {
			XSSFRow row = sheet.createRow(rowIndex + 1);
			for (int col = 0; col < headers.length; col++) {
				List values = data.get(col);
				if (values != null && rowIndex < values.size()) {
					row.createCell(col).setCellValue(String.valueOf(values.get(rowIndex)));
				}
			}
		}
	}

	/**
	 * Writes the Google map's devices (each a list of column values) to an .xls file: a title row
	 * (headerName), a bold header row, then one row a device.
	 */
	public void googleMapXLS(String fileName, List devices, String[] headers, String headerName) throws Exception {
		org.apache.poi.hssf.usermodel.HSSFWorkbook book = new org.apache.poi.hssf.usermodel.HSSFWorkbook();
		org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet(headerName);
		CellStyle headerStyle = book.createCellStyle();
		Font headerFont = book.createFont();
		headerFont.setBold(true);
		headerStyle.setFont(headerFont);
		sheet.createRow(0).createCell(0).setCellValue(headerName);
		org.apache.poi.ss.usermodel.Row headerRow = sheet.createRow(1);
		for (int col = 0; col < headers.length; col++) {
			headerRow.createCell(col).setCellValue(headers[col]);
			headerRow.getCell(col).setCellStyle(headerStyle);
		}
		for (int i = 0; i < devices.size(); i++) {
			org.apache.poi.ss.usermodel.Row row = sheet.createRow(i + 2);
			List values = (List) devices.get(i);
			for (int col = 0; col < values.size(); col++) {
				row.createCell(col).setCellValue(values.get(col) == null ? "" : String.valueOf(values.get(col)));
			}
		}
		java.io.File file = new java.io.File(fileName);
		file.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			book.write(out);
		}
		book.close();
	}

	/** Sends the file as a download named fName, then deletes it. Failures are printed (callers such as the sync report declare none). */
	public static void saveFile(String filePath, String fName, javax.servlet.http.HttpServletResponse response, String contentType) {
		try {
			java.io.File file = new java.io.File(filePath);
			response.setContentType(contentType);
			response.setHeader("Content-Disposition", "attachment; filename=\"" + fName + "\"");
			java.nio.file.Files.copy(file.toPath(), response.getOutputStream());
			response.getOutputStream().flush();
			file.delete();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Saves the workbook to the file, protected with the stored "Attachment" password as report PDFs
	 * are (EncryptPDF) while attachment protection is on; otherwise it is saved as it is. Failures are printed.
	 */
	public void encryptXLSX(XSSFWorkbook book, String file) {
		try {
			String password = AttachmentSecurityUtil.getInstance().getPassword("Attachment");
			if (password == null || !Boolean.TRUE.equals(AttachmentSecurityUtil.isPasswordInfoEnabled("Attachment").get("enabled"))) {
				try (FileOutputStream out = new FileOutputStream(file)) {
					book.write(out);
				}
				return;
			}
			try (POIFSFileSystem fs = new POIFSFileSystem()) {
				Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
				encryptor.confirmPassword(password);
				try (OutputStream os = encryptor.getDataStream(fs)) {
					book.write(os);
				}
				try (FileOutputStream out = new FileOutputStream(file)) {
					fs.writeFilesystem(out);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Positions of the row values that the export leaves out (SKIPCOLUMNS). */
	private List skipColumns = new java.util.ArrayList();

	/** Positions of the headers that the export leaves out (SKIPHEADERS). */
	private List skipTableHeader = new java.util.ArrayList();

	public void setSkipColumns(List skipColumns) {
		this.skipColumns = skipColumns;
	}

	public void setSkipTableHeader(List skipTableHeader) {
		this.skipTableHeader = skipTableHeader;
	}

	/**
	 * Writes the report to an .xlsx file: the page header, the header details (name, value a row), then a bold
	 * header row and one row a report row (skipped headers and positions left out); grouped data (a map) under
	 * each group's name. Protected as encryptXLSX saves it.
	 */
	public void createXLSFile(String reportName, String pageHdr, String fileName, com.adventnet.me.opmanager.server.reports.ReportResponse resp, Map hdrMap) throws Exception {
		XSSFWorkbook book = new XSSFWorkbook();
		XSSFSheet sheet = book.createSheet(org.apache.poi.ss.util.WorkbookUtil.createSafeSheetName(reportName));
		int rowIndex = writeHeader(book, sheet, pageHdr, hdrMap);
		List headers = resp.headers instanceof List ? (List) resp.headers : new java.util.ArrayList();
		java.util.List kept = new java.util.ArrayList();
		for (int i = 0; i < headers.size(); i++) {
			if (!skipTableHeader.contains(i)) {
				kept.add(com.adventnet.nms.util.NmsUtil.GetString(String.valueOf(headers.get(i))));
			}
		}
		Map groups = resp.reportData instanceof Map ? (Map) resp.reportData : java.util.Collections.singletonMap(null, resp.reportData);
		for (Object entry : groups.entrySet()) {
			Map.Entry group = (Map.Entry) entry;
			if (group.getKey() != null) {
				sheet.createRow(rowIndex++).createCell(0).setCellValue(String.valueOf(group.getKey()));
			}
			rowIndex = writeRow(book, sheet, rowIndex, kept, true);
			for (List values : PDFUtil.getTableRows(group.getValue(), headers)) {
				java.util.List row = new java.util.ArrayList();
				for (int i = 0; i < values.size(); i++) {
					if (!skipColumns.contains(i)) {
						row.add(values.get(i));
					}
				}
				rowIndex = writeRow(book, sheet, rowIndex, row, false);
			}
		}
		new java.io.File(fileName).getParentFile().mkdirs();
		encryptXLSX(book, fileName);
		book.close();
	}

	private int writeHeader(XSSFWorkbook book, XSSFSheet sheet, String title, Map hdrMap) {
		int rowIndex = writeRow(book, sheet, 0, java.util.Arrays.asList(title), true);
		if (hdrMap != null) {
			for (Object entry : hdrMap.entrySet()) {
				Map.Entry e = (Map.Entry) entry;
				rowIndex = writeRow(book, sheet, rowIndex, java.util.Arrays.asList(com.adventnet.nms.util.NmsUtil.GetString(String.valueOf(e.getKey())), e.getValue()), false);
			}
		}
		return rowIndex + 1;
	}

	private int writeRow(XSSFWorkbook book, XSSFSheet sheet, int rowIndex, List values, boolean bold) {
		XSSFRow row = sheet.createRow(rowIndex);
		CellStyle style = null;
		if (bold) {
			style = book.createCellStyle();
			Font font = book.createFont();
			font.setBold(true);
			style.setFont(font);
		}
		for (int col = 0; col < values.size(); col++) {
			Object value = values.get(col);
			org.apache.poi.xssf.usermodel.XSSFCell cell = row.createCell(col);
			if (value instanceof Number) {
				cell.setCellValue(((Number) value).doubleValue());
			} else {
				cell.setCellValue(value == null ? "" : String.valueOf(value));
			}
			if (style != null) {
				cell.setCellStyle(style);
			}
		}
		return rowIndex + 1;
	}

	/**
	 * Writes data to the sheet from rowIndex: a map's entries each under its name (a nested map, a table or a
	 * value); a list of rows as a table (headers: the keys of its first map row); gives the next free row.
	 */
	private int writeData(XSSFWorkbook book, XSSFSheet sheet, int rowIndex, Object data) {
		if (data instanceof Map) {
			for (Object entry : ((Map) data).entrySet()) {
				Map.Entry e = (Map.Entry) entry;
				if (e.getValue() instanceof Map || e.getValue() instanceof java.util.Collection) {
					rowIndex = writeRow(book, sheet, rowIndex, java.util.Arrays.asList(com.adventnet.nms.util.NmsUtil.GetString(String.valueOf(e.getKey()))), true);
					rowIndex = writeData(book, sheet, rowIndex, e.getValue());
				} else {
					rowIndex = writeRow(book, sheet, rowIndex, java.util.Arrays.asList(com.adventnet.nms.util.NmsUtil.GetString(String.valueOf(e.getKey())), e.getValue()), false);
				}
			}
		} else if (data instanceof java.util.Collection) {
			java.util.Collection rows = (java.util.Collection) data;
			Object first = rows.isEmpty() ? null : rows.iterator().next();
			if (first instanceof Map) {
				rowIndex = writeRow(book, sheet, rowIndex, new java.util.ArrayList(((Map) first).keySet()), true);
			}
			for (List values : PDFUtil.getTableRows(rows, first instanceof Map ? new java.util.ArrayList(((Map) first).keySet()) : null)) {
				rowIndex = writeRow(book, sheet, rowIndex, values, false);
			}
		} else if (data != null) {
			rowIndex = writeRow(book, sheet, rowIndex, java.util.Arrays.asList(data), false);
		}
		return rowIndex;
	}

	/**
	 * Writes the comparison of each table (table name to its comparison: "columnName" the columns, then each list
	 * of rows, e.g. Rows_Missed_In_Central) to an .xlsx file, a sheet a table. False when it cannot be written.
	 */
	public boolean createXLFile(Map dataMap, String fileName, javax.servlet.http.HttpServletResponse response) {
		try (XSSFWorkbook book = new XSSFWorkbook()) {
			for (Object entry : dataMap.entrySet()) {
				Map.Entry table = (Map.Entry) entry;
				XSSFSheet sheet = book.createSheet(org.apache.poi.ss.util.WorkbookUtil.createSafeSheetName(String.valueOf(table.getKey())));
				Map comparison = new java.util.LinkedHashMap((Map) table.getValue());
				Object columns = comparison.remove("columnName");
				int rowIndex = 0;
				for (Object section : comparison.entrySet()) {
					Map.Entry e = (Map.Entry) section;
					rowIndex = writeRow(book, sheet, rowIndex, java.util.Arrays.asList(String.valueOf(e.getKey())), true);
					if (columns instanceof List) {
						rowIndex = writeRow(book, sheet, rowIndex, (List) columns, true);
					}
					rowIndex = writeData(book, sheet, rowIndex, e.getValue()) + 1;
				}
			}
			new java.io.File(fileName).getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(fileName)) {
				book.write(out);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The advanced report in a new .xlsx file: its name, description and data in a sheet (sheetName). */
	public void createXlsForAdvReport(Map advancedReportData, String sheetName, String fileName, String reportName, String reportDescription) {
		try (XSSFWorkbook book = new XSSFWorkbook()) {
			createXlsForAdvReport(advancedReportData, sheetName, fileName, reportName, reportDescription, book);
			new java.io.File(fileName).getParentFile().mkdirs();
			encryptXLSX(book, fileName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Writes the disclaimer below the last sheet of the book when the system setting DisclaimerText is "true". */
	public void addDisclaimerForXls(XSSFWorkbook book) {
		Object needed = OpManagerServerUtil.systemSettingsProps.get("DisclaimerText");
		if (book.getNumberOfSheets() > 0 && needed != null && "true".equalsIgnoreCase(needed.toString())) {
			XSSFSheet sheet = book.getSheetAt(book.getNumberOfSheets() - 1);
			sheet.createRow(sheet.getLastRowNum() + 3).createCell(0).setCellValue(com.adventnet.nms.util.NmsUtil.GetString("webclient.pdfxls.disclaimer"));
		}
	}

	/**
	 * Adds the advanced report to the workbook as a sheet named after the report (sheetName when it has none): its
	 * name and description, then its header and rows; the caller saves it.
	 */
	public void createXlsForAdvReport(Map advancedReportData, String sheetName, String fileName, String reportName, String reportDescription, XSSFWorkbook book) {
		String name = org.apache.poi.ss.util.WorkbookUtil.createSafeSheetName(reportName != null && reportName.length() > 0 ? reportName : sheetName);
		XSSFSheet sheet = book.getSheet(name) == null ? book.createSheet(name) : book.createSheet(name + " " + book.getNumberOfSheets());
		Map hdrMap = new java.util.LinkedHashMap();
		hdrMap.put("webclient.reports.description", reportDescription);
		int rowIndex = writeRow(book, sheet, writeHeader(book, sheet, reportName, hdrMap), PDFUtil.getAdvReportHeaders(advancedReportData), true);
		for (List values : PDFUtil.getAdvReportRows(advancedReportData)) {
			rowIndex = writeRow(book, sheet, rowIndex, values, false);
		}
	}

	/**
	 * A monitor's graph of a scheduled report as an .xlsx file (fullFilePath): the header details (headerMap),
	 * then its values (an interface graph's rows, dataList under its headers; else graphData, else the values of the graph
	 * its data holds under the graph name, else every other property) under the graph name.
	 */
	public void generateXLSReport(java.util.Properties graphProps) throws Exception {
		XSSFWorkbook book = new XSSFWorkbook();
		XSSFSheet sheet = book.createSheet(org.apache.poi.ss.util.WorkbookUtil.createSafeSheetName(String.valueOf(graphProps.getProperty("graphName", "Graph"))));
		int rowIndex = writeHeader(book, sheet, graphProps.getProperty("graphName"), (Map) graphProps.get("headerMap"));
		Map data = new java.util.LinkedHashMap(graphProps);
		data.remove("headerMap");
		data.remove("fullFilePath");
		Object graph = data.get("data") instanceof Map ? ((Map) data.get("data")).get(graphProps.getProperty("graphName")) : null;
		if (data.containsKey("dataList")) {
			rowIndex = writeRow(book, sheet, rowIndex, (List) data.get("headers"), true);
		}
		writeData(book, sheet, rowIndex, data.containsKey("dataList") ? data.get("dataList") : data.containsKey("graphData") ? data.get("graphData") : graph instanceof Map ? ((Map) graph).get("data") : data);
		String fileName = graphProps.getProperty("fullFilePath");
		new java.io.File(fileName).getParentFile().mkdirs();
		encryptXLSX(book, fileName);
		book.close();
	}
}
