package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Common helpers: local-host checks, list joining for SQL, file copies, the thread-count settings
 * (conf/threads.conf) and value checks.
 */
public class OpmCommonUtil {

	private static OpmCommonUtil opmCommonUtil = null;
	private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)$");
	private Hashtable threadConf = null;

	/** Alarm severities by their number (1 is Critical). */
	public enum Severity {
		CRITICAL(1);

		private final Integer severity;

		Severity(int severity) {
			this.severity = severity;
		}

		public Integer getSeverity() {
			return severity;
		}
	}

	public static synchronized OpmCommonUtil getInstance() {
		if (opmCommonUtil == null) {
			opmCommonUtil = new OpmCommonUtil();
		}
		return opmCommonUtil;
	}

	/** True when the host (name or address) is this server. */
	public static boolean isResourceLocalHost(String host) {
		if (host == null || host.trim().equals("")) {
			return false;
		}
		try {
			InetAddress addr = InetAddress.getByName(host.trim());
			if (addr.isLoopbackAddress() || addr.isAnyLocalAddress()) {
				return true;
			}
			return NmsUtil.isLocalHost(host.trim()) || java.net.NetworkInterface.getByInetAddress(addr) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** The values quoted and comma-separated, for an SQL IN list: 'a','b'. */
	public static String getCommaSeperatedString(List values) {
		StringBuilder sb = new StringBuilder();
		for (Object v : values) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("'").append(String.valueOf(v).replace("'", "''")).append("'");
		}
		return sb.toString();
	}

	/** One parameter mark per value, comma-separated, for a prepared IN list: ?,?,?. */
	public static String getCommaSeperatedStringForPreparedStmt(List values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			sb.append(i > 0 ? ",?" : "?");
		}
		return sb.toString();
	}

	/** Copies the file; an existing target is replaced only when overwrite is set. */
	public static boolean copyFile(String source, String target, boolean overwrite) {
		try {
			File t = new File(target);
			if (t.exists() && !overwrite) {
				return false;
			}
			if (t.getParentFile() != null) {
				t.getParentFile().mkdirs();
			}
			Files.copy(new File(source).toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			OpManagerLogger.printErr(2, "OpmCommonUtil: cannot copy " + source + " to " + target, e);
			return false;
		}
	}

	/** Deletes the temporary licence files in the folder, and the folder itself when asked. */
	public static boolean deleteTempAPMLicense(String dir, boolean deleteDir) {
		File folder = new File(dir);
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		return !deleteDir || folder.delete() || !folder.exists();
	}

	public boolean isPgsqlDB() {
		return "POSTGRESQL".equalsIgnoreCase(PureServerUtils.getDatabaseName());
	}

	/** The thread counts of conf/threads.conf (NAME=count), read once. */
	public synchronized Hashtable readTheConfFile() {
		if (threadConf == null) {
			threadConf = new Hashtable();
			Properties p = new Properties();
			File f = new File(PureUtils.confDir, "threads.conf");
			if (f.exists()) {
				try (FileInputStream in = new FileInputStream(f)) {
					p.load(in);
				} catch (Exception e) {
					OpManagerLogger.printErr(2, "OpmCommonUtil: cannot read " + f, e);
				}
			}
			for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				try {
					threadConf.put(key, Integer.valueOf(p.getProperty(key).trim()));
				} catch (NumberFormatException ex) {
					OpManagerLogger.printLog(2, "OpmCommonUtil: " + key + " in threads.conf is not a number");
				}
			}
		}
		return threadConf;
	}

	/** The build details kept in the database (BuildDetails: CURRENT_BUILD_VERSION, BASE_BUILD_VERSION, ...), by column name; empty when none are kept. */
	public Properties getBuildDetailsFromDB() {
		Properties p = new Properties();
		java.sql.ResultSet rs = null;
		try {
			rs = NmsUtil.relapi.executeQuery("select * from BuildDetails");
			if (rs.next()) {
				java.sql.ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					if (rs.getString(i) != null) {
						p.setProperty(md.getColumnName(i).toUpperCase(), rs.getString(i));
					}
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(2, "OpmCommonUtil: cannot read the build details", e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
		}
		return p;
	}

	public boolean isIPValid(String ip) {
		return ip != null && IPV4.matcher(ip.trim()).matches();
	}

	public boolean isInteger(String value) {
		if (value == null) {
			return false;
		}
		try {
			Integer.parseInt(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static final String FILTER_SELECT = "select mo.MOID, mo.DISPLAYNAME from ManagedObject mo INNER JOIN OpManagerObject opm ON mo.NAME=opm.NAME";

	private static String sqlText(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/** The query of a device filter's devices (MOID, display name), as getFilteredDevices: 1 Windows, 4 all, else that category. */
	public static String getFilterQuery(int filterID) {
		String where = filterID == 1 ? " where mo.TYPE like 'Windows%'" : filterID == 4 ? "" : " where opm.CATEGORY=" + sqlText(String.valueOf(filterID));
		return FILTER_SELECT + where + " order by mo.DISPLAYNAME";
	}

	/** The query of the devices (MOID, display name) of an infrastructure view (a category). */
	public static String getIVQuery(String category) {
		return FILTER_SELECT + " where opm.CATEGORY=" + sqlText(category) + " order by mo.DISPLAYNAME";
	}

	/** The query of the devices (MOID, display name) of a business view (its members in GroupTable). */
	public static String getBVQuery(String bvName) {
		return FILTER_SELECT + " INNER JOIN GroupTable g ON g.MEMBERNAME=mo.NAME where g.NAME=" + sqlText(bvName) + " order by mo.DISPLAYNAME";
	}

	/** The query of the devices (MOID, display name) of a logical group (LOGICALGROUPTODEVICE) by its id. */
	public static String getLogicalGroupQuery(String groupID) {
		return FILTER_SELECT + " INNER JOIN LOGICALGROUPTODEVICE lgd ON lgd.MOID=mo.MOID where lgd.GROUPID=" + Long.parseLong(groupID.trim()) + " order by mo.DISPLAYNAME";
	}

	/**
	 * The device filters getFilteredDevices answers, filter ID to its name: 1 the Windows devices, 4
	 * all devices, then each category (its name is its ID).
	 */
	public java.util.Map getFilteredCategories() {
		java.util.LinkedHashMap toRet = new java.util.LinkedHashMap();
		toRet.put("1", NmsUtil.GetString("webclient.general.allwindowsdevices"));
		toRet.put("4", NmsUtil.GetString("All Devices"));
		toRet.putAll(com.adventnet.me.opmanager.server.category.CategoryHandler.getInstance().getLocalizedCatMap());
		return toRet;
	}

	/**
	 * The business views (MOGroup objects), name to display name, in display name order: ascending
	 * when asc, else descending.
	 */
	public java.util.Map<String, String> getSortedBusinessViews(boolean asc) {
		java.util.LinkedHashMap<String, String> toRet = new java.util.LinkedHashMap<String, String>();
		try (java.sql.PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("select NAME, coalesce(DISPLAYNAME, NAME) from ManagedObject where TYPE='MOGroup' order by 2" + (asc ? "" : " desc"));
				java.sql.ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				toRet.put(rs.getString(1), rs.getString(2));
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(2, "OpmCommonUtil: cannot read the business views", e);
		}
		return toRet;
	}

	/**
	 * The devices of a device filter, MOID (as text) to display name in display name order: filter
	 * 1 the Windows devices, 4 all devices, any other value the devices of that category.
	 */
	public java.util.Map getFilteredDevices(String filterID) {
		java.util.LinkedHashMap toRet = new java.util.LinkedHashMap();
		String query = "select mo.MOID, mo.DISPLAYNAME from ManagedObject mo INNER JOIN OpManagerObject opm ON mo.NAME=opm.NAME";
		if ("1".equals(filterID)) {
			query += " where mo.TYPE like 'Windows%'";
		} else if (!"4".equals(filterID)) {
			query += " where opm.CATEGORY=?";
		}
		try (java.sql.PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query + " order by mo.DISPLAYNAME")) {
			if (query.endsWith("?")) {
				ps.setString(1, filterID);
			}
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					toRet.put(rs.getString(1), rs.getString(2));
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(2, "OpmCommonUtil: cannot read the devices of filter " + filterID, e);
		}
		return toRet;
	}
}
