/*
 * Writes a report to a Word (.docx) file: the page header first, then one "key : value" paragraph
 * per header-map entry, then a table. The table's header row comes from the response's headers and
 * its body from the report data. When that data is a Map, each of its values is turned into rows
 * in the map's iteration order; otherwise the data is turned into rows as a whole. Row values at
 * the positions in skipColumns are dropped before the cells are filled, and parent directories of
 * the target file are created before it is written.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.reports.ReportResponse;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Writes a report into a Word (.docx) document: its page header, the header details and a table of its rows.
 */
public class DOCXUtil {

	/** Positions of the row values that the export leaves out (SKIPCOLUMNS). */
	private List skipColumns = new ArrayList();

	/**
	 * Replaces the list of positions to skip. The positions are matched against boxed int indexes,
	 * so the list must hold Integer values for any skip to take effect.
	 */
	public void setSkipColumns(List skipColumns) {
		this.skipColumns = skipColumns;
	}

	public void createDOCXFile(String reportName, String pageHdr, String fileName, ReportResponse resp, Map hdrMap) throws Exception {
		try (XWPFDocument doc = new XWPFDocument()) {
			doc.createParagraph().createRun().setText(pageHdr);
			if (hdrMap != null) {
				for (Object entry : hdrMap.entrySet()) {
					Map.Entry e = (Map.Entry) entry;
					doc.createParagraph().createRun().setText(NmsUtil.GetString(String.valueOf(e.getKey())) + " : " + e.getValue());
				}
			}
			// Headers that are not a List are treated as none, so the header row keeps only the
			// single empty cell a new table starts with.
			List headers = resp.headers instanceof List ? (List) resp.headers : new ArrayList();
			List<List> rows = new ArrayList<List>();
			if (resp.reportData instanceof Map) {
				for (Object group : ((Map) resp.reportData).values()) {
					rows.addAll(PDFUtil.getTableRows(group, headers));
				}
			} else {
				rows.addAll(PDFUtil.getTableRows(resp.reportData, headers));
			}
			XWPFTable table = doc.createTable();
			// A table made by createTable() already has one row with one cell, so the first header
			// reuses that cell and each later header adds one.
			XWPFTableRow headerRow = table.getRow(0);
			for (int i = 0; i < headers.size(); i++) {
				(i == 0 ? headerRow.getCell(0) : headerRow.addNewTableCell()).setText(NmsUtil.GetString(String.valueOf(headers.get(i))));
			}
			for (List values : rows) {
				// createRow() gives the new row as many cells as the first row has; cells beyond
				// that are added as needed.
				XWPFTableRow row = table.createRow();
				int col = 0;
				for (int i = 0; i < values.size(); i++) {
					// Skipped positions do not advance col, so later values shift left. For values
					// [a, b, c] with position 1 skipped, a goes into cell 0 and c into cell 1; a
					// null value becomes an empty cell.
					if (skipColumns.contains(i)) {
						continue;
					}
					(row.getCell(col) != null ? row.getCell(col) : row.addNewTableCell()).setText(values.get(i) == null ? "" : String.valueOf(values.get(i)));
					col++;
				}
			}
			File file = new File(fileName);
			// Creates any missing parent directories so the FileOutputStream can open the file.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				doc.write(out);
			}
		}
	}
}
