package com.adventnet.me.opmanager.server.util;

import java.util.List;
import java.util.Map;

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
}
