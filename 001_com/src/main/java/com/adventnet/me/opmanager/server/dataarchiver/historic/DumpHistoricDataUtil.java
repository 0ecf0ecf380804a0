package com.adventnet.me.opmanager.server.dataarchiver.historic;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Where the historic data archives go: <server>/DataRetention/ (a probe's under its probe id on
 * the central), then the module folder of the lookup table (DataArchiveHistoricTables MODULE and
 * SUBMODULE), then the start date (yyyy/MM/dd); the file "lookup,start,end.csv", zipped into
 * "lookup,start,end.zip" beside it.
 */
public class DumpHistoricDataUtil {

	public static String getRootPath() {
		return PureUtils.rootDir + File.separator + HistoricDataConstants.ARCHIVE + File.separator;
	}

	public static String getRootPathCentral(String probeID) {
		return probeID == null ? null : getRootPath() + probeID + File.separator;
	}

	/** MODULE/SUBMODULE/ of the lookup table; null when the table is not archived. */
	public static String getModuleFolderPath(String lookUpTable) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = ConnectionPool.getInstance().getConnection().prepareStatement("select MODULE, SUBMODULE from " + HistoricDataConstants.HISTORIC_LOOKUP + " where " + HistoricDataConstants.LOOKUP_COLUMN + "=?");
			ps.setString(1, lookUpTable);
			rs = ps.executeQuery();
			if (!rs.next() || rs.getString(1) == null) {
				return null;
			}
			return rs.getString(1) + File.separator + (rs.getString(2) != null && !rs.getString(2).isEmpty() ? rs.getString(2) + File.separator : "");
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
	}

	/** yyyy/MM/dd/ of the start time (milliseconds or a timestamp); null when it is neither. */
	public static String getDateFolderPath(String startTime) {
		try {
			long time = startTime.matches("\\d+") ? Long.parseLong(startTime) : java.sql.Timestamp.valueOf(startTime).getTime();
			return new SimpleDateFormat("yyyy" + File.separator + "MM" + File.separator + "dd").format(new java.util.Date(time)) + File.separator;
		} catch (Exception ex) {
			return null;
		}
	}

	public static String getFileName(String lookUpTable, String startTime, String endTime) {
		if (lookUpTable == null || startTime == null || endTime == null) {
			return null;
		}
		return lookUpTable + HistoricDataConstants.DELIM_STR + startTime.replaceAll("[^0-9]", "") + HistoricDataConstants.DELIM_STR + endTime.replaceAll("[^0-9]", "") + ".csv";
	}

	/** The zip the CSV file goes into. */
	public static String getZipFilePath(File file) {
		String path = file.getAbsolutePath();
		return (path.endsWith(".csv") ? path.substring(0, path.length() - 4) : path) + ".zip";
	}

	/** Zips the CSV file beside it and removes the CSV file; true when the zip is made. */
	public static boolean zipCSVFile(File file) {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(getZipFilePath(file))); InputStream in = new FileInputStream(file)) {
			zos.putNextEntry(new ZipEntry(file.getName()));
			in.transferTo(zos);
			zos.closeEntry();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		file.delete();
		return true;
	}
}
