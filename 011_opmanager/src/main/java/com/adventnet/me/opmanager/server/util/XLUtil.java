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
	 * are (EncryptPDF); with no password set it is saved as it is. Failures are printed.
	 */
	public void encryptXLSX(XSSFWorkbook book, String file) {
		try {
			String password = AttachmentSecurityUtil.getInstance().getPassword("Attachment");
			if (password == null) {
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
}
