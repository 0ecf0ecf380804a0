/*
 * Manages monitoring agents and the data files they upload. Query helpers read and update the
 * agent, agent-to-device mapping and device tables, turning rows into Properties, Vectors or Maps
 * for callers. Uploads flow from processData(String), which moves the zip into an extraction
 * directory and unpacks each entry. It then queues the entry on one of up to four FileDumperThread
 * workers, keyed by an agent key taken from the entry name. Each worker calls processData(File),
 * which parses the UTF-16LE JSON into nested maps and hands them to processJSONString to be stored
 * against the device's polled data. The static thread maps and the shared ExpressionEvaluator are
 * shared by every caller and thread.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcher;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.StartupUtil;
import com.calvodex.opmanager.agent.AgentDataProcessor;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.WMIDataHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.swing.table.DefaultTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most members are static query helpers. Only the file-processing methods need the instance
 * returned by getInstance().
 */
public class AgentDetailsUtil {
	/**
	 * Holds the single instance, created lazily by getInstance().
	 */
	private static AgentDetailsUtil utilInstance = null;
	/**
	 * Set from NmsUtil on each processJSONString call that reaches the polled-data lookup, so it
	 * is null until such a call happens.
	 */
	PollAPI pollAPI = null;
	/**
	 * One evaluator, built when the class loads, converts expressions to postfix for every
	 * processJSONString and getWMIQueriesForDevice call.
	 */
	public static ExpressionEvaluator ee = null;
	static
	{
		ee = new ExpressionEvaluator();
	}
	/**
	 * Maps an agent key to the name of the dumper thread that takes that agent's files. Entries
	 * are added only while fewer than dataProcessingThreadCount threads exist.
	 */
	public static Map agentVsThreadNameMapping = new LinkedHashMap();
	/**
	 * Maps a thread name ("FileDumperThread1", "FileDumperThread2", ...) to its running
	 * FileDumperThread. The size of this map sets the number in the next thread name.
	 */
	public static Map dumperThreadCache = new LinkedHashMap();
	
	/**
	 * Caps how many dumper threads processData(String) creates. The random fallback there picks
	 * among names 1 to 4 on its own, without reading this field.
	 */
	private int dataProcessingThreadCount = 4;
	/**
	 * Synchronized, so concurrent first calls still produce a single instance.
	 */
	public static synchronized AgentDetailsUtil getInstance() {
		if (utilInstance == null) {
			utilInstance = new AgentDetailsUtil();
		}
		return utilInstance;
	}

	/**
	 * Returns one Properties per agent row, joined to its mapping and device. A count of 0 means
	 * no paging. startIndex is a zero-based row offset. Mapped and default device names are looked
	 * up separately for each row, so a page of n agents issues up to 2n extra device queries.
	 */
	public static Vector getListOfAgent(String orderBy, int startIndex, int count) {
		Vector output = new Vector();
		ResultSet rs = null;
		try {
			StringBuffer query = new StringBuffer();
			String dbType = PureServerUtils.getDatabaseName();
			if (dbType.equalsIgnoreCase("mysql") || dbType.equalsIgnoreCase("postgresql")) {
				query.append(
						"select * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID");
			} else if (dbType.equalsIgnoreCase("mssql")) {
				// This dialect has no offset clause, so a later page selects the first count rows
				// whose AGENTKEY is not among the first startIndex rows under the same ordering.
				// For example, startIndex 20 and count 10 skip the first 20 keys and take the next
				// 10.
				if (startIndex == 0) {
					query.append("Select Top ").append(count).append(
							" * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID");
				} else {
					query.append("Select Top ").append(count).append(
							" * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID where AgentObject.AGENTKEY NOT IN(Select Top ").append(startIndex).append(
									" AgentObject.AGENTKEY from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID order by "
											+ orderBy + ")");
				}
			}
			// The outer ordering has to match the inner NOT IN ordering for the mssql pages to
			// line up.
			if ((dbType.equalsIgnoreCase("mysql") || dbType.equalsIgnoreCase("postgresql") ||
					dbType.equalsIgnoreCase("mssql")) && orderBy != null && !orderBy.equals("")) {
				query.append(" order by " + orderBy);
			}
			// MySQL takes "limit offset,count" and PostgreSQL takes "limit count offset offset".
			// For example, startIndex 20 and count 10 give "limit 20,10" and "limit 10 offset 20".
			if (count != 0) {
				if (dbType.equalsIgnoreCase("mysql")) {
					query.append(" limit ").append(startIndex).append(",").append(count);
				}else if (dbType.equalsIgnoreCase("postgresql")) {
					query.append(" limit ").append(count).append(" offset ").append(startIndex);
				}
			}
			OpManagerLogger.printLog(4, "All Devices Query: " + query.toString());
			rs = ConnectionPool.getInstance().getConnection().createStatement().executeQuery(query.toString());
			while (rs.next()) {
				Long agentkey = rs.getLong("AGENTKEY");
				String hostName = rs.getString("HOSTNAME");
				String status = rs.getString("STATUS");
				String statusMsg = getStatusMessage(status);
				String fullName = rs.getString("FULLNAME");
				Long lastUpdatedTime = rs.getLong("LASTUPDATEDTIME");
				String lastUpdatedTimeStr = ReportUtil.getInstance().formatDefaultTime(lastUpdatedTime);
				Long timeDiff = rs.getLong("TIMEDIFF");
				String agentVersion = rs.getString("AGENT_VERSION");
				String agentUniqueId = rs.getString("AGENTUNIQUEID");
				Long moid = rs.getLong("MOID");
				Long defaultMappingId = rs.getLong("DEFAULTMAPPINGID");
				String mappedDeviceName = "";
				String mappedDisplayName = "";
				// -1 in MOID or DEFAULTMAPPINGID marks an agent with no device, and then the name
				// fields stay empty strings.
				if (moid != -1) {
					Properties mappedDeviceProps = getDevicePropsFromMoid(moid);
					if (mappedDeviceProps != null && mappedDeviceProps.size() > 0) {
						mappedDeviceName = (String) mappedDeviceProps.get("deviceName");
						mappedDisplayName = (String) mappedDeviceProps.get("displayName");
					}
				}
				String defaultMappedDeviceName = "";
				String defaultMappedDeviceDispName = "";
				if (defaultMappingId != -1) {
					Properties defaultMappingProps = getDevicePropsFromMoid(defaultMappingId);
					if (defaultMappingProps != null && defaultMappingProps.size() > 0) {
						defaultMappedDeviceName = (String) defaultMappingProps.get("deviceName");
						defaultMappedDeviceDispName = (String) defaultMappingProps.get("displayName");
					}
				}
				Properties agentProps = new Properties();
				agentProps.put("AGENTKEY", agentkey);
				agentProps.put("HOSTNAME", hostName);
				// Turns the stored agent status into the severity shown: 1 and 2 become "1", 3
				// becomes "2", 4 becomes "3", and anything else, including 5, stays "5". The raw
				// status is kept only through statusMsg.
				String severity = "5";
				if (status.equals("1") || status.equals("2")) {
					severity = "1";
				} else if (status.equals("3")) {
					severity = "2";
				} else if (status.equals("4")) {
					severity = "3";
				}
				agentProps.put("STATUS", severity);
				agentProps.put("FULLNAME", fullName);
				agentProps.put("LASTUPDATEDTIME", lastUpdatedTime);
				agentProps.put("lastUpdatedTimeStr", lastUpdatedTimeStr);
				agentProps.put("TIMEDIFF", timeDiff);
				agentProps.put("AGENT_VERSION", agentVersion);
				agentProps.put("AGENTUNIQUEID", agentUniqueId);
				agentProps.put("MOID", moid);
				agentProps.put("mappedDeviceName", mappedDeviceName + "");
				agentProps.put("mappedDisplayName", mappedDisplayName + "");
				// DEFAULTMAPPINGID is stored as a String while MOID is stored as a Long, so
				// callers must read the two keys with different types.
				agentProps.put("DEFAULTMAPPINGID", defaultMappingId + "");
				agentProps.put("defaultMappedDeviceName", defaultMappedDeviceName + "");
				agentProps.put("defaultMappedDeviceDispName", defaultMappedDeviceDispName + "");
				agentProps.put("statusMsg", statusMsg + "");

				output.add(agentProps);
			} // end of while loop
		} // end of try
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return output;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for a null or non-numeric status. Any number
	 * other than 1 to 4 reads as "Clear".
	 */
	public static String getStatusMessage(String status) {
		Integer i = Integer.parseInt(status);

		switch (i) {
		case 1:
			return "Agent Uninstalled";
		case 2:
			return "Device Down";
		case 3:
			return "Agent Down";
		case 4:
			return "Agent Not Communicating";
		case 5:
			return "Clear";
		default:
			return "Clear";
		}
	}

	/**
	 * Returns the device's display name, or "-1" when no row matches or the query fails. A null
	 * DISPLAYNAME comes back as the string "null" through the string concatenation.
	 */
	public static String getDeviceNameFromMoid(Long moid) {
		ResultSet rs1 = null;
		try {
			StringBuffer query = new StringBuffer();
			String dbType = PureServerUtils.getDatabaseName();
			if (dbType.equalsIgnoreCase("mysql") || dbType.equalsIgnoreCase("postgresql")) {
				query.append("select DISPLAYNAME from ManagedObject WHERE MOID = " + moid);
			} else if (dbType.equalsIgnoreCase("mssql")) {
				query.append("select DISPLAYNAME from ManagedObject WHERE MOID = " + moid);
			}
			rs1 = ConnectionPool.getInstance().getConnection().createStatement().executeQuery(query.toString());
			if (rs1.next()) {
				return "" + rs1.getString("DISPLAYNAME");

			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (rs1 != null) {
					rs1.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return "-1";
	}

	/**
	 * The name is bound as a parameter. The result is the MOID as a String, with the same "-1"
	 * sentinel when nothing matches or an error occurs.
	 */
	public static String getMOIDFromDeviceName(String name) {
			ResultSet rs1 = null;
			try {
				StringBuffer query = new StringBuffer();
				PureServerUtils.getDatabaseName();
				query.append("select MOID from ManagedObject WHERE NAME = ?");
				PreparedStatement pstmt = ConnectionPool.getInstance().getConnection().prepareStatement(query.toString());
				pstmt.setString(1, name);
				rs1 = pstmt.executeQuery();
				if (rs1.next()) {
					return "" + rs1.getString("MOID");

				}
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				try {
					if (rs1 != null) {
						rs1.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}


		return "-1";
	}

	/**
	 * Returns an empty Properties when the MOID has no row, which is why callers check size() > 0.
	 * If several rows matched, the last row's values would win.
	 */
	public static Properties getDevicePropsFromMoid(Long moid) {
		Properties deviceProps = new Properties();
		ResultSet rs1 = null;
		try {
			StringBuffer query = new StringBuffer();
			PureServerUtils.getDatabaseName();
			query.append("select * from ManagedObject WHERE MOID = " + moid);
			rs1 = ConnectionPool.getInstance().getConnection().createStatement().executeQuery(query.toString());
			while (rs1.next()) {
				deviceProps.put("displayName", rs1.getString("DISPLAYNAME"));
				deviceProps.put("deviceName", rs1.getString("NAME"));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (rs1 != null) {
					rs1.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return deviceProps;

	}

	/**
	 * Points the agent's mapping row at a new device. Passing "-1" unmaps it without sending a
	 * request. A non-numeric moid makes Long.parseLong throw, and the method then returns false.
	 */
	public static boolean updateAgentMapping(String agentKey, String moid) {
		boolean res = false;
		if (agentKey != null && moid != null && !agentKey.equals("") && !moid.equals("")) {

			try {
				UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentVsMOMappings");
				updateAgentMap.setCriteria(new Criteria(new Column("AgentVsMOMappings", "AGENTID"), agentKey,
						0));
				updateAgentMap.setUpdateColumn("MOID", Long.parseLong(moid));
				DataAccess.update(updateAgentMap);
				// A request goes out only for a real device. The "-1" sentinel only clears the
				// mapping.
				if(!moid.equals("-1")){
					AgentUtil.getInstance().sendRequest(moid);
				}
				res = true;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * Returns true when the delete call completes without an exception. A non-numeric key fails in
	 * parseLong and returns false.
	 */
	public static boolean deleteAgentDetails(String agentKey) {
		boolean res = false;
		if (agentKey != null && !agentKey.equals("")) {

			try {
				Long agentKeyLong = Long.parseLong(agentKey);
				DataAccess.delete("AgentObject",
						new Criteria(new Column("AgentObject", "AGENTKEY"), agentKeyLong, 0));
				res = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * Builds one agent's details under camelCase keys, a different set of keys from
	 * getListOfAgent's upper-case ones. Returns an empty Properties for a null, empty or unknown
	 * key, or on any error.
	 */
	public static Properties getAgentDetails(String agentKey) {
		Properties outputProps = new Properties();
		if (agentKey != null && !agentKey.equals("")) {
			ResultSet rs = null;
			try {
				StringBuffer query = new StringBuffer();
				PureServerUtils.getDatabaseName();
				// The key passes through Long.parseLong before it goes into the SQL, so input such
				// as "12a" throws and ends in the catch.
				query.append(
						"select * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID WHERE AgentObject.AGENTKEY='"
								+ Long.parseLong(agentKey) + "'");
				rs = ConnectionPool.getInstance().getConnection().createStatement().executeQuery(query.toString());

				// A key with several mapping rows overwrites the same keys on each pass, so the
				// last row's values remain.
				while (rs.next()) {
					outputProps.put("agentKey", agentKey);
					outputProps.put("hostName", rs.getString("HOSTNAME"));
					String status = rs.getString("STATUS");
					String severity = "5";
					if (status.equals("1") || status.equals("2")) {
						severity = "1";
					} else if (status.equals("3")) {
						severity = "2";
					} else if (status.equals("4")) {
						severity = "3";
					}
					outputProps.put("status", severity);
					outputProps.put("statusMsg", getStatusMessage(rs.getString("STATUS")) + "");
					outputProps.put("fullName", rs.getString("FULLNAME"));
					Long lastUpdatedTime = rs.getLong("LASTUPDATEDTIME");
					outputProps.put("lastUpdatedTime", lastUpdatedTime);
					String lastUpdatedTimeStr = ReportUtil.getInstance().formatDefaultTime(lastUpdatedTime);
					outputProps.put("lastUpdatedTimeStr", lastUpdatedTimeStr);
					outputProps.put("timeDiff", rs.getLong("TIMEDIFF"));
					outputProps.put("isMasterAgent", rs.getString("ISMASTERAGENT"));
					outputProps.put("agentVersion", rs.getString("AGENT_VERSION"));
					outputProps.put("agentUniqueId", rs.getString("AGENTUNIQUEID"));
					Long defaultMappingId = rs.getLong("DEFAULTMAPPINGID");
					String defaultMappingDeviceDispName = "";
					String defaultMappingDeviceName = "";
					if (defaultMappingId != -1) {
						Properties defaultMappingProps = getDevicePropsFromMoid(defaultMappingId);
						if (defaultMappingProps != null && defaultMappingProps.size() > 0) {
							defaultMappingDeviceName = (String) defaultMappingProps.get("deviceName");
							defaultMappingDeviceDispName = (String) defaultMappingProps.get("displayName");
						}
					}
					Long moId = rs.getLong("MOID");
					String moIdDeviceName = "";
					String moIdDisplayName = "";
					if (moId != -1) {
						Properties moIdProps = getDevicePropsFromMoid(moId);
						if (moIdProps != null && moIdProps.size() > 0) {
							moIdDeviceName = (String) moIdProps.get("deviceName");
							moIdDisplayName = (String) moIdProps.get("displayName");
						}
					}
					outputProps.put("moId", moId);
					outputProps.put("moIdDeviceName", moIdDeviceName + "");
					outputProps.put("moIdDisplayName", moIdDisplayName + "");
					outputProps.put("defaultMappingId", defaultMappingId);
					outputProps.put("defaultMappingDeviceName", defaultMappingDeviceName + "");
					outputProps.put("defaultMappingDeviceDispName", defaultMappingDeviceDispName + "");

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
			}
		}

		return outputProps;
	}

	/**
	 * Inner join with MOID = -1, so the result covers only agents that have a mapping row and no
	 * device. It is keyed AGENTKEY to HOSTNAME, and the LinkedHashMap keeps the FULLNAME order.
	 */
	public static Map getNotMappedAgentList() {
		Map devicesMap = new LinkedHashMap();
		ResultSet rs = null;
		try {
			String wmiDevQry = new String("select * from AgentObject join AgentVsMOMappings "
					+ "on AgentObject.AGENTKEY=AgentVsMOMappings.AGENTID and MOID = -1 ORDER BY FULLNAME");
			int prepareStmtForWMIDevicesQueryID = NmsUtil.relapi.getPreparedStatementID(wmiDevQry);
			PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForWMIDevicesQueryID);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				devicesMap.put(rs.getString("AGENTKEY"), rs.getString("HOSTNAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {

				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return devicesMap;
	}

	/**
	 * Lists devices of one fixed vendor that no agent maps to yet, keyed MOID to DISPLAYNAME in
	 * display-name order. The subquery leaves out -1 so unmapped agents do not exclude anything.
	 */
	public static Map getNotMappedDeviceList() {
		Map devicesMap = new LinkedHashMap();
		ResultSet rs = null;
		try {
			String wmiDevQry = new String("select MOID,DISPLAYNAME from ManagedObject "
					+ "join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME "
					+ "join VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID "
					+ "and MOID NOT IN (select MOID from AgentVsMOMappings where MOID != -1) "
					+ "where VENDORDETAILS.NAME='Microsoft' order by DISPLAYNAME");
			int prepareStmtForWMIDevicesQueryID = NmsUtil.relapi.getPreparedStatementID(wmiDevQry);
			PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForWMIDevicesQueryID);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				devicesMap.put(rs.getString("MOID"), rs.getString("DISPLAYNAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {

				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return devicesMap;
	}

	/**
	 * Computes 1-based page numbers and the inclusive 1-based row range for a page. previousPage
	 * and nextPage are 0 when there is no such page. A totalCount of 0 sets every value to 0.
	 */
	public static Properties getPageParameters(int totalCount, int limit, int currentPage) {
		Properties pageParams = new Properties();
		if (totalCount == 0) {
			pageParams.put("currentPage", 0);
			pageParams.put("NoOfPages", 0);
			pageParams.put("totalCount", 0);
			pageParams.put("previousPage", 0);
			pageParams.put("nextPage", 0);
			pageParams.put("startLimit", 0);
			pageParams.put("endLimit", 0);
		} else {
			pageParams.put("totalCount", totalCount);
			int maxPages = 1;
			int previousPage = 0;
			int nextPage = 0;
			// Page 0 is treated as the first page.
			if (currentPage == 0) {
				currentPage = 1;
			}
			int startLimit = 0;
			int endLimit = 0;
			// Pages are counted with rounding up. For example, totalCount 25 and limit 10 give
			// 25/10 = 2, and the remainder 5 adds one page, so 3 pages.
			if (totalCount > limit) {
				maxPages = totalCount / limit;
				if (totalCount % limit != 0) {
					maxPages++;
				}

				// A page past the end is clamped to the last page. For example, asking for page 7
				// of 3 gives page 3.
				if (currentPage > maxPages) {
					currentPage = maxPages;
				}
				// Because totalCount > limit here, there are at least 2 pages, so the first and
				// last cases never meet. For example, page 1 of 25 rows with limit 10 gives rows 1
				// to 10 and nextPage 2.
				if (currentPage == 1) {
					nextPage = currentPage + 1;
					startLimit = 1;
					endLimit = limit;
				} else if (currentPage == maxPages) {
					previousPage = currentPage - 1;
					startLimit = (previousPage * limit) + 1;
					endLimit = totalCount;
				} else {
					previousPage = currentPage - 1;
					nextPage = currentPage + 1;
					startLimit = (previousPage * limit) + 1; // 2*10 + 1 = 21
					endLimit = startLimit + limit - 1; // 21 + 10 - 1 =30
				}
			} else {
				// Everything fits on one page, so the page is forced to 1 and the range covers all
				// rows.
				currentPage = 1;
				startLimit = 1;
				endLimit = totalCount;
			}
			pageParams.put("currentPage", currentPage);
			pageParams.put("NoOfPages", maxPages);
			pageParams.put("previousPage", previousPage);
			pageParams.put("nextPage", nextPage);
			pageParams.put("startLimit", startLimit);
			pageParams.put("endLimit", endLimit);
		}

		return pageParams;
	}

	/**
	 * Moves the uploaded zip, extracts each entry, and passes each extracted file to a dumper
	 * thread. The zip is deleted once every entry has been handed off, and the extracted files are
	 * deleted later by the threads after processing. Failures are printed and not thrown, and on
	 * failure the moved zip is removed.
	 */
	public void processData(String fileName) {
		String fileToUnzip = null;
		try {
			// Must name the same directory as moveFiles, because the entries are extracted beside
			// the moved zip.
			String filePath = PureUtils.rootDir + File.separator + "agent" + File.separator + "data" + File.separator + "extracted";
			
			// A null result means the move failed, and then nothing is extracted.
			fileToUnzip = moveFiles(fileName);
			if (fileToUnzip != null) {
				ZipFile zipfile = new ZipFile(fileToUnzip);
				Vector archiveContents = new Vector();
				// Entry names are collected first. Each name is then re-wrapped in a new ZipEntry
				// for unzip, which looks the entry up by name in the ZipFile.
				for (Enumeration en = zipfile.entries(); en.hasMoreElements();) {
					ZipEntry zipentry = (ZipEntry) en.nextElement();
					archiveContents.addElement(zipentry.getName());
				}

				for (int i = 0; i < archiveContents.size(); i++) {
					String fileToLoad = (String) archiveContents.get(i);
					unzip(zipfile, new ZipEntry(fileToLoad), filePath);
					String filenameWithPath = filePath + File.separator + fileToLoad;
					File f = new File(filenameWithPath);
					// The containment check is repeated here, so an entry that unzip refused is
					// never queued.
					if (f.exists() && isInsideDir(new File(filePath), f)) {
						try {
							// The agent key is the second "_"-separated part of the entry name.
							// For example, "data_42_cpu.json" gives "42". A name without "_"
							// throws ArrayIndexOutOfBoundsException, and the catch below deletes
							// the extracted file.
							String agentKey = fileToLoad.split("_")[1];
							if(agentKey != null){
								// files of one agent always go to the same dumper thread
								String threadName = (String) agentVsThreadNameMapping.get(agentKey);
								FileDumperThread thread = null;
								// A new agent gets its own thread while fewer than
								// dataProcessingThreadCount exist. The file is queued before
								// start() so the first loop pass picks it up.
								if(threadName == null && dumperThreadCache.size() < dataProcessingThreadCount){
									thread = new FileDumperThread("FileDumperThread"+(dumperThreadCache.size()+1));
									thread.addToFilesList(filenameWithPath);
									agentVsThreadNameMapping.put(agentKey,thread.getName());
									dumperThreadCache.put(thread.getName(),thread);
									thread.start();
								}else{
									// Agents that arrive after the cap are not added to the
									// mapping, so each of their files goes to a thread chosen at
									// random among names 1 to 4.
									threadName = threadName == null ? "FileDumperThread"+(new Random().nextInt(4)+1) : threadName; 
									thread = (FileDumperThread) dumperThreadCache.get(threadName);
									thread.addToFilesList(filenameWithPath);
									// Wakes the thread if it is blocked in
									// waitForFilesToAdd.wait() after draining its queue.
									synchronized (thread.waitForFilesToAdd) {
										thread.waitForFilesToAdd.notifyAll();
									}
								}
							}else{
								boolean success = getInstance().processData(f);
								if (success) {
									AgentDataProcessor.processedFileCount ++;
								}else{
									AgentDataProcessor.processingFailedCount ++;
								}
								f.delete();
							}
						} catch (Exception ex) {
							if (f.exists()) {
								f.delete();
							}
							ex.printStackTrace();
						}
						
					}
				}
				// Closing the zip before deleting it releases the file handle.
				zipfile.close();
				File inputFile = new File(fileToUnzip);
				inputFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (fileToUnzip != null) {
				File inputFile = new File(fileToUnzip);
				if (inputFile.exists()) {
					inputFile.delete();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			if (fileToUnzip != null) {
				File inputFile = new File(fileToUnzip);
				if (inputFile.exists()) {
					inputFile.delete();
				}
			}
		}

	}

	/**
	 * Renames the upload into the extraction directory, creating the directory if needed, and
	 * returns the canonical path of the target. The returned path is null only if an exception
	 * occurs. The target keeps the upload's simple file name, so a leftover file with that name is
	 * in the way.
	 */
	private String moveFiles(String fileName) {
		String retFile = null;
		try {
			File inputFile = new File(fileName);
			String outputDirName = PureUtils.rootDir + File.separator + "agent" + File.separator + "data"
					+ File.separator + "extracted";
			String outputFileName = outputDirName + File.separator + inputFile.getName();
			File outputDir = new File(outputDirName);
			if (!outputDir.exists()) {
				outputDir.mkdirs();
			}
			File outputFile = new File(outputFileName);

			inputFile.renameTo(outputFile);
			retFile = outputFile.getCanonicalPath();

		} catch (Exception exc) {
			exc.printStackTrace();
		}

		return retFile;
	}

	/**
	 * Worker that drains its own queue of extracted files, then blocks until processData(String)
	 * notifies it. Once started, it loops for the life of the process.
	 */
	static class FileDumperThread extends Thread {
		/**
		 * A concurrent queue, because the producer thread adds names while this worker polls them.
		 */
		public ConcurrentLinkedQueue filesList = new ConcurrentLinkedQueue();
		/**
		 * The monitor used for both the wait in run() and the notifyAll in processData(String).
		 */
		public Object waitForFilesToAdd = new Object();

		public FileDumperThread(String threadName) {
			super(threadName);
		}

		public void addToFilesList(String fileName) {
			this.filesList.add(fileName);
		}

		@Override
		public void run() {
			// The outer loop never exits. Exceptions from one file are printed and the worker goes
			// back to waiting.
			while (true) {
				try {
					while (!filesList.isEmpty()) {
						String fileName = (String) filesList.poll();
						File file = new File(fileName);
						// A file deleted since it was queued is skipped without touching either
						// counter.
						if (file.exists()) {
							boolean success = AgentDetailsUtil.getInstance().processData(file);
							if (success) {
								AgentDataProcessor.processedFileCount ++;
							}else{
								AgentDataProcessor.processingFailedCount ++;
							}
							file.delete();
						}
					}
					// The worker waits only after the queue is empty. A file added while it is
					// processing is picked up on the same pass.
					try {
						synchronized (waitForFilesToAdd) {
							waitForFilesToAdd.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns true only when the whole file parses and processJSONString succeeds. Any read or
	 * parse failure returns false after printing the trace.
	 */
	public boolean processData(File file) {
		// Reads a UTF-16LE encoded JSON data file and processes its content
		
		boolean toReturn = false;
		
		BufferedReader fis = null;
		StringBuffer baos = new StringBuffer();
		
		try {
			fis = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-16LE"));
			String temp=null;
			// Lines are joined with no separator, so line breaks in the file do not reach the JSON
			// text.
			while ((temp=fis.readLine())!=null){
				baos.append(new String(temp.getBytes("UTF-16LE"),"UTF-16LE"));
			}
			// No result Vector is passed, so error messages and stored PolledData are not
			// collected for callers.
			Map map = jsonToMap(baos.toString());
			toReturn = processJSONString(map, null);
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
					OpManagerLogger.printErr(4, "Ignore this error", ex);
				}
			}
		}
		return toReturn;
	}

	/**
	 * Extracts one entry under outputDir. A null or blank directory falls back to the two-argument
	 * form, which writes relative to the working directory. Directory entries are skipped. An
	 * entry that escapes the directory raises an IOException, which is printed, so nothing is
	 * written for it.
	 */
	public void unzip(ZipFile zf, ZipEntry entry, String outputDir) {
		BufferedInputStream zip = null;
		FileOutputStream raf = null;
		try {
			byte[] buff = null;
			if (outputDir == null || outputDir.trim().length() == 0) {
				unzip(zf, entry);
			} else {
				if (!entry.isDirectory()) {
					makeParentDirs(outputDir);
					String name = entry.getName();
					// Backslashes become forward slashes so entries written with Windows
					// separators still split into directories and are still checked for
					// containment.
					name = name.replace('\\', '/');
					// The check runs on canonical paths before any bytes are written, so names
					// with ".." that resolve outside outputDir are refused.
					if (!isInsideDir(new File(outputDir), new File(outputDir + File.separator + name))) {
						throw new IOException("Entry is outside of the target dir: " + name);
					}
					makeParentDirs(name);
					zip = new BufferedInputStream(zf.getInputStream(entry));
					byte[] buffer = new byte[1024];
					// Reads the whole entry into memory before opening the output file, so memory
					// use grows with entry size.
					buff = getByteArr(zip, buffer);
					zip.close();
					raf = new FileOutputStream(outputDir + File.separator + name);
					raf.write(buff);
					raf.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (zip != null || raf != null) {
					zip.close();
					raf.close();
				}
			} catch (Exception ex) {
				OpManagerLogger.printErr(4, "Ignore this error", ex);
			}
		}
	}

	/**
	 * Same extraction as the three-argument form, but the base is the process working directory
	 * ".".
	 */
	public void unzip(ZipFile zf, ZipEntry entry) {
		BufferedInputStream zip = null;
		FileOutputStream raf = null;
		try {
			byte[] buff = null;
			if (!entry.isDirectory()) {
				String name = entry.getName();
				name = name.replace('\\', '/');
				if (!isInsideDir(new File("."), new File(name))) {
					throw new IOException("Entry is outside of the target dir: " + name);
				}
				makeParentDirs(name);
				zip = new BufferedInputStream(zf.getInputStream(entry));
				byte[] buffer = new byte[1024];
				buff = getByteArr(zip, buffer);
				zip.close();
				raf = new FileOutputStream(name);
				raf.write(buff);
				raf.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (zip != null || raf != null) {
					zip.close();
					raf.close();
				}
			} catch (Exception ex) {
				OpManagerLogger.printErr(4, "Ignore this error", ex);
			}
		}
	}

	/**
	 * Compares canonical paths, and adds the separator to the base so a sibling such as
	 * "/data/extracted2" does not match "/data/extracted". The base directory itself returns false
	 * because its path lacks the trailing separator.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return target.getCanonicalPath().startsWith(prefix);
	}

	/**
	 * Copies the stream until read returns -1, writing only the len bytes actually read each time,
	 * so a short last read adds no stray bytes.
	 */
	private static byte[] getByteArr(BufferedInputStream zis, byte[] buffer) throws IOException {
		int len;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String str = "";
		while ((len = zis.read(buffer)) >= 0) {
			str = new String(buffer);
			baos.write(buffer, 0, len);
			buffer = new byte[1024];
		}
		return baos.toByteArray();
	}

	/**
	 * Creates the directory part of a '/'-separated name. For example, "a/b/c.json" creates "a/b".
	 * A name with no '/' creates nothing.
	 */
	private void makeParentDirs(String name) {
		int index;
		if ((index = name.lastIndexOf("/")) != -1) {
			String dir = name.substring(0, index);
			if (!dir.equals("") && dir != null) {
				File f = new File(dir);
				if (!f.isDirectory()) {
					f.mkdirs();
				}
			}
		}
	}

	/**
	 * Parses the text with org.json, which throws on invalid JSON, and converts it to plain Java
	 * maps and lists.
	 */
	public static Map<String, Object> jsonToMap(String jsonStr) throws Exception {

		JSONObject jsonObj = new JSONObject(jsonStr);
		Map<String, Object> map = getMap(jsonObj);
		return map;
	}

	/**
	 * Recursively turns nested objects into HashMaps and arrays into Lists. Other values stay as
	 * org.json returned them. HashMap does not keep the JSON key order.
	 */
	private static Map<String, Object> getMap(JSONObject jsonObj) throws Exception {

		Map<String, Object> map = new HashMap<String, Object>();
		Iterator keysIter = jsonObj.keys();
		while (keysIter.hasNext()) {
			String key = (String) keysIter.next();
			Object value = jsonObj.get(key);
			if (value instanceof JSONObject) {
				value = getMap((JSONObject) value);
			} else if (value instanceof JSONArray) {
				value = getList((JSONArray) value);
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Stores one agent payload. Header keys are removed first, so every remaining key is a
	 * data-collection name mapped to a list of row maps. Returns false on a reported error, on an
	 * agent with no mapped device, or on any exception. Otherwise it returns true, even when some
	 * rows failed inside the inner try. When result is non-null, it collects the error text or
	 * each PolledData that was stored.
	 */
	public boolean processJSONString(Map map, Vector result) {
		ByteArrayOutputStream baos = null;
		FileInputStream fis = null;
		
		try {
			Map processData = null;
			// The copy is taken before the header keys are removed, so it still holds them.
			if (map.containsKey("Process.Info")) {
				processData = (Map) ((HashMap) map).clone();
			}
			// These removals change the caller's map. After this point only data keys remain for
			// the loop below.
			String customerName = (String) map.remove("MSPCUSTOMERID");
			String agentKey = (String) map.remove("AGENTKEY");
			String wfName = (String) map.remove("wfname");
			String dataCollectionTime = (String) map.remove("DATACOLLECTTIME");
			String errorMsg = (String) map.remove("ERRORMSG");
			// WMISTATUS is read, and removed, only when ERRORMSG is absent.
			errorMsg = errorMsg != null ? errorMsg : (String) map.remove("WMISTATUS");
			String protocol = (String) map.remove("PROTOCOL");
			String windowsServiceStatus = (String) map.remove("WINDOWS_SERVICE_STATUS");
			map.remove("ACTION_TO_CALL");
			// Any message other than "NO ERROR", in any case, stops processing before anything is
			// stored.
			if(errorMsg != null && ! errorMsg.equalsIgnoreCase("NO ERROR")){
				if (result != null) {
					result.add(errorMsg);
				}
				return false;
			}

			// DATACOLLECTTIME comes in seconds and is turned into milliseconds. For example, "90"
			// becomes 90000. Without it, the current time is used.
			long collectionTime = System.currentTimeMillis();
			if(dataCollectionTime != null){
				collectionTime = Long.parseLong(dataCollectionTime) * 1000;
			}

			// SPOLL payloads skip the per-key storage entirely and reach the final return true.
			if(protocol != null && protocol.equalsIgnoreCase("SPOLL")){
				Properties prop = new Properties();
				prop.setProperty("agentKey", agentKey);
				prop.setProperty("status", map.get("STATUS").toString());
				prop.setProperty("dataCollectionTime", dataCollectionTime);
			}else{
				// Per-key storage runs only when the payload is not flagged as a Windows service
				// status report.
				if (windowsServiceStatus == null || ! windowsServiceStatus.equalsIgnoreCase("true")) {
					Iterator it = map.keySet().iterator();
					while (it.hasNext()) {
						String key = (String) it.next();
						List list = (List) map.get(key);
						if (list != null) {
							// Service rows are split by their Started flag into lower-cased name
							// lists. Nothing from this key is stored in the polled-data path.
							if(key.equalsIgnoreCase("windows services")){
								Vector activeServices = new Vector();
								Vector downedServices = new Vector();
								Iterator itr = list.iterator();
								while(itr.hasNext()){
									Map serviceProp = (Map)itr.next();
									if(serviceProp.get("Started").toString().equalsIgnoreCase("true")){
										activeServices.add((serviceProp.get("Name").toString()).toLowerCase());
									}else{
										downedServices.add((serviceProp.get("Name").toString()).toLowerCase());
									}
								}
							}else {
								// For these two keys, the value from one row is added to the value
								// from the next row before storing.
								boolean needToSum = false;
								if (key.equalsIgnoreCase("Exchange.ISMailbox.UsedDiskSpace")
										|| key.equalsIgnoreCase("Exchange.ISPublic.UsedDiskSpace")) {
									needToSum = true;
								}
								Vector tableList = new Vector();
								tableList.addElement("WMIClass");
								tableList.addElement("WMIPolledData");
								// Loads the WMIPolledData definitions whose COLLECTDATANAME equals
								// this key. They supply the instance and expression for keys that
								// are not built in.
								DataObject wmiPolledDataDO = DataAccess.get(tableList,
										new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), key, 0));
								Properties matchProp = new Properties();
								// Looks up the device through the agent mapping. With no mapped
								// device, the method returns false at once, and keys already
								// stored in this call stay stored.
								String deviceName = getDeviceNameForAgentKey(agentKey);
								if (deviceName != null && !deviceName.equals("")) {
									matchProp.put("agent", deviceName);
									matchProp.put("oid", key);
									// Looks up PolledData by agent name and by the key used as
									// oid. Only the first match is ever used below.
									pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
									Vector polledDatas = pollAPI.getObjects("PolledData", matchProp);
									Iterator itr = list.iterator();
									while (itr.hasNext()) {
										Map prop = (Map) itr.next();
										Set keySet = prop.keySet();
										java.util.Iterator wmiData = null;
										Map tempMap = new HashMap();
										// These three keys use fixed expression definitions built
										// here instead of table rows. That is why the loop below
										// reads Map.Entry values for them and Row objects for
										// every other key.
										if(key.equals("CPU Utilization")){
											Properties tempProp = new Properties();
											tempProp.setProperty("INSTANCE","$DeviceID");
											tempProp.setProperty("EXPRESSION","LoadPercentage");
											tempProp.setProperty("COLLECTDATANAME","CPU Utilization");
											tempMap.put("CPU Utilization",tempProp);
											wmiData = tempMap.entrySet().iterator();
										}else if(key.equals("Disk Utilization")){
											Properties tempProp = new Properties();
											tempProp.setProperty("INSTANCE","$Name");
											tempProp.setProperty("EXPRESSION","((Size-FreeSpace)/Size)*100");
											tempProp.setProperty("COLLECTDATANAME","Disk Utilization");
											tempMap.put("Disk Utilization",tempProp);
											wmiData = tempMap.entrySet().iterator();
										}else if(key.equals("Memory Utilization")){
											Properties tempProp = new Properties();
											tempProp.setProperty("EXPRESSION","(((TotalVisibleMemorySize-FreePhysicalMemory)/TotalVisibleMemorySize)*100)");
											tempProp.setProperty("COLLECTDATANAME","Memory Utilization");
											tempMap.put("Memory Utilization",tempProp);
											wmiData = tempMap.entrySet().iterator();
										}else{
											wmiData = wmiPolledDataDO.getRows("WMIPolledData");
										}
										// Each definition is applied to the current row map, so a
										// key with several WMIPolledData rows stores the same row
										// once per definition.
										while (wmiData.hasNext()) {
											String instance = null;
											String expression = null;
											String oid = null;
											if(!key.equals("CPU Utilization") && !key.equals("Memory Utilization") && !key.equals("Disk Utilization")){
												Row row = (Row) wmiData.next();
												instance = (String) row.get("INSTANCE"); 
												expression = (String) row.get("EXPRESSION");
												oid = (String) row.get("COLLECTDATANAME");
											}else{
												Map.Entry mapKey = (Map.Entry)wmiData.next();
												Properties mapProp = (Properties) mapKey.getValue();
												instance = mapProp.getProperty("INSTANCE");
												expression = mapProp.getProperty("EXPRESSION");
												oid = mapProp.getProperty("COLLECTDATANAME");
												
											}
											// The expression's variables become the column names
											// expected in the table model. For example,
											// "((Size-FreeSpace)/Size)*100" needs Size and
											// FreeSpace.
											Vector expressionPostFix = ee.convert_toPostFix(expression);
											WMIDataHandler dataHandler = new WMIDataHandler();
											ArrayList variableColumns = dataHandler.getVariables(expressionPostFix);
											// Lets incoming field names match expression variables
											// regardless of case. For example, "loadpercentage"
											// becomes the column "LoadPercentage".
											Hashtable tempHash = getVariableColumnsInLowerCase(variableColumns);
											ArrayList instanceExpr = null;
											// Variables used by the instance expression, such as
											// "$Name", are merged into the columns so the instance
											// value is also carried.
											if (instance != null) {
												instanceExpr = dataHandler.getStringExpressionAsArrayList(instance);
												dataHandler.mergeVariablesAlone(variableColumns, instanceExpr);
											}
											try {
												// With no matching PolledData, the row is silently
												// skipped.
												if (polledDatas.size() > 0) {
													Vector keys = new Vector();
													Vector values = new Vector();
													Iterator itrKeys = keySet.iterator();
													while (itrKeys.hasNext()) {
														String expKey = (String) itrKeys.next();
														String value = (String) prop.get(expKey);
														if (value != null) {
															// Summing moves the shared row iterator forward, so
															// the next row is consumed here and never processed
															// on its own. For example, values "100" and "250"
															// store "350".
															if (needToSum) {
																long longValue = Long.parseLong(value);
																AgentLogger.printLog(4,
																		"AgentDetailsHandler : Processing Data - longValue = "
																				+ longValue);
																if (itr.hasNext()) {
																	prop = (Map) itr.next();
																	value = (String) prop.get(expKey);
																	longValue += Long.parseLong(value);
																	AgentLogger.printLog(4,
																			"AgentDetailsHandler : Processing Data - longValue after sum = "
																					+ longValue);
																}
																value = String.valueOf(longValue);
															}
															// Columns whose lower-case name matches an
															// expression variable take the variable's spelling.
															// Other fields keep their incoming name.
															if (tempHash.get(expKey.toLowerCase()) != null)
																keys.add(tempHash.get(expKey.toLowerCase()));
															else
																keys.add(expKey);
															values.add(value);
														}
													}
													if (keys.size() > 0) {
														AgentLogger.printLog(4,
																"AgentDetailsHandler : Processing Data - PolledData props = "
																		+ ((PolledData) polledDatas.get(0)).getProperties());
														// Builds a one-row table whose columns are the
														// collected keys, in the same order as their values.
														DefaultTableModel wmiOpTableModel = new DefaultTableModel(keys, 0);
														wmiOpTableModel.addRow(values);
														dataHandler.storeData(wmiOpTableModel, (PolledData) polledDatas.get(0),
																expressionPostFix, variableColumns, instanceExpr, collectionTime, result);
														if(result != null){
															result.add((PolledData) polledDatas.get(0));
														}
													}
												}
											} catch (Exception exp) {
												exp.printStackTrace();
											}
										}
									}
								} else {
									// Logs the agent key together with the missing device name
									// before giving up.
									AgentLogger.printLog(3,
											"[AgentDetailsUtil]:: returned without updating the data because deviceName is "
													+ deviceName + " for agentKey " + agentKey);
									return false;
								}

							}
						}

					}
				}else{
					Iterator it = map.keySet().iterator();
					while(it.hasNext()){
						Object key = it.next();
					}
				}
			}
			AgentLogger.printLog(4, "Agent Name = " + agentKey);
			AgentLogger.printLog(4, "WorkFlow Name = " + wfName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if ((baos != null) || (fis != null)) {
					baos.close();
					fis.close();
				}
			} catch (Exception ex) {
				OpManagerLogger.printErr(4, "Ignore this error", ex);
			}
		}
		return true;
	}

	/**
	 * Mirror of getMap for arrays: nested arrays and objects are converted recursively, and the
	 * element order is kept.
	 */
	private static List getList(JSONArray jsonArr) throws Exception {
		List list = new ArrayList();
		int len = jsonArr.length();
		for (int i = 0; i < len; i++) {
			Object value = jsonArr.get(i);
			if (value instanceof JSONArray) {
				value = getList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = getMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Maps lower-case variable names back to their original spelling. If two names differ only by
	 * case, the later one replaces the earlier.
	 */
	private Hashtable getVariableColumnsInLowerCase(ArrayList variableColumns){
		Hashtable toReturn = new Hashtable();
		Iterator itr = variableColumns.iterator();
		while(itr.hasNext()){
			String key = (String) itr.next();
			toReturn.put(key.toLowerCase(),key);
		}
		return toReturn;
	}
	
	/**
	 * Returns the mapped device NAME, or null when the agent has no mapping row, its MOID has no
	 * ManagedObject row, or agentKey is not numeric.
	 */
	public static String getDeviceNameForAgentKey(String agentKey){
		String toReturn = null;
		ResultSet rs = null;
		Statement stmt = null;
		try{
			// agentKey is parsed as a long before it goes into the SQL, so non-numeric input
			// throws and ends in the catch.
			String query = "SELECT NAME from ManagedObject join AgentVsMOMappings on AgentVsMOMappings.MOID=ManagedObject.MOID where AgentVsMOMappings.AGENTID=" + Long.parseLong(agentKey);
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			rs = stmt.executeQuery(query);
			if(rs.next()){
				toReturn = rs.getString(1);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}catch(Exception ignore){
				OpManagerLogger.printErr(4, "Ignore this error", ignore);
			}
			try{
				if(stmt != null){
					stmt.close();
				}
			}catch(Exception ignore){
				OpManagerLogger.printErr(4, "Ignore this error", ignore);
			}
		}
		return toReturn;
	}
	
	/**
	 * Builds one query description per requested collection name from the WMIPolledData and
	 * WMIClass tables. The caller's oids Vector is changed: matched names are removed, so
	 * afterwards it holds only the names with no definition. deviceName and oidIntervalMap are not
	 * read.
	 */
	public static List getWMIQueriesForDevice(String deviceName,Vector oids,Map oidIntervalMap){
		List queries = new LinkedList();
		ResultSet rs = null;
		Statement stmt = null;
		try{
			String nameSpace = "ROOT\\CIMV2";
				String query = "select wp.*, wc.* from WMIPolledData wp left  join WMIClass wc on wp.CLASSID=wc.CLASSID order by  wp.CLASSID, wp.INSTANCE";
				stmt = ConnectionPool.getInstance().getConnection().createStatement();
				rs = stmt.executeQuery(query);
				String tableName = null;
				java.util.Iterator itr = null;
				while(rs.next()){
					String wmiColletorName = rs.getString("COLLECTDATANAME");
					// Each name is removed on its first match, so only the first row by CLASSID
					// and INSTANCE order produces a query for it.
					if(!oids.contains(wmiColletorName)){
						continue;
					}else{
						oids.remove(wmiColletorName);
					}
					String expression = rs.getString("EXPRESSION");
					Vector expressionPostFix = ee.convert_toPostFix(expression);
					ArrayList variableColumns = new WMIDataHandler().getVariables(expressionPostFix);
					AgentLogger.printLog(4, "MonitoringAgentUtil: VariableColumns = "+variableColumns);
					String criteria = rs.getString("CRITERIA");
					AgentLogger.printLog(4, "MonitoringAgentUtil: Criteria = "+criteria);
					nameSpace = rs.getString("NAMESPACE");
					tableName = rs.getString("CLASSNAME");
					String instance = rs.getString("INSTANCE");
					ArrayList instanceExpr = null;
					if (instance != null)
					{
						instanceExpr = new WMIDataHandler().getStringExpressionAsArrayList(instance);
						new WMIDataHandler().mergeVariablesAlone(variableColumns, instanceExpr);
					}
					// A null CRITERIA adds no WHERE clause. Otherwise the stored text is appended
					// after " WHERE ".
					criteria = criteria == null ? "" : " WHERE " + criteria;
					Map map = new LinkedHashMap();
					map.put("Name",rs.getString("COLLECTDATANAME"));
					// The select list holds the expression and instance variables, formatted by
					// WMIDataFetcher, followed by the class name and any criteria.
					map.put("wmiQuery", "SELECT "+new WMIDataFetcher().getColumnsAsCommaSeparated(variableColumns)+" FROM "+rs.getString("CLASSNAME")+criteria);
					map.put("nameSpace",nameSpace);
					map.put("oid",wmiColletorName);
					queries.add(map);
				}
				if(! oids.isEmpty()){
					itr = oids.iterator();
					while(itr.hasNext()){
						String oidString = (String) itr.next();
					}
				}
				
				}catch(Exception ex){
					ex.printStackTrace();
				}finally{
					try{
						if(rs != null){
							rs.close();
						}
					}catch(Exception ignore){
						OpManagerLogger.printErr(4, "Ignore this error", ignore);
					}
					try{
						if(stmt != null){
							stmt.close();
						}
					}catch(Exception ignore){
						OpManagerLogger.printErr(4, "Ignore this error", ignore);
					}
				}
		AgentLogger.printLog(4, "MonitoringAgentUtil: WMI Queries to return = "+queries);
		return queries;
	}
	/**
	 * True only when exactly one mapping row joins to a device with that name. No rows, more than
	 * one row, or an error all give false.
	 */
	public static boolean isAgentDevice(String deviceName){
		boolean toReturn = false;
		ResultSet rs = null;
		Statement stmt = null;
		try{
			String query = "select count(*) from AgentVsMOMappings avsmom join ManagedObject mo on avsmom.moid = mo.moid where mo.name=?";
			PreparedStatement pstmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
			stmt = pstmt;
			pstmt.setString(1, deviceName);
			rs = pstmt.executeQuery();
			if(rs.next()){
				int count = rs.getInt(1);
				if(count == 1){
					toReturn = true;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}catch(Exception ignore){
				OpManagerLogger.printErr(4, "Ignore this error", ignore);
			}
			try{
				if(stmt != null){
					stmt.close();
				}
			}catch(Exception ignore){
				OpManagerLogger.printErr(4, "Ignore this error", ignore);
			}
		}
		return toReturn;
	}
	
	/**
	 * Turns a comma-separated list into a map whose keys and values are each token. Null or empty
	 * input returns null.
	 */
	public static HashMap getResourceIDForAgents(String agentKeysAsCSV){
		HashMap toReturn = new HashMap();
		if(agentKeysAsCSV == null || agentKeysAsCSV.length() == 0){
			return null;
		}else if(agentKeysAsCSV.indexOf(",") != -1){
			// StringTokenizer skips empty tokens, so "1,,2" gives keys "1" and "2", and duplicates
			// collapse to one entry.
			StringTokenizer st1 = new StringTokenizer(agentKeysAsCSV, ",");
			String tmpString = null;
			while(st1.hasMoreTokens()){
				tmpString=st1.nextToken();
				toReturn.put(tmpString, tmpString);
			}
		}else{
			// Without a comma, the whole string, spaces included, becomes the single key.
			toReturn.put(agentKeysAsCSV, agentKeysAsCSV);
		}
		return toReturn;
	}
	
	/**
	 * Returns the AGENTID of the first mapping row for the device name, or null when none is found
	 * or the query fails.
	 */
	public static String getAgentIDForDeviceName(String deviceName){
		String toReturn = null;
		ResultSet rs = null;
		Statement stmt = null;
		try{
			String query = "SELECT avsmom.AGENTID as AGENTID from ManagedObject mo join AgentVsMOMappings avsmom on mo.moid = avsmom.moid where mo.NAME=?";
			PreparedStatement pstmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
			stmt = pstmt;
			pstmt.setString(1, deviceName);
			rs = pstmt.executeQuery();
			if(rs.next()){
				toReturn = rs.getString("AGENTID");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}catch(Exception ignore){
				OpManagerLogger.printErr(4, "Ignore this error", ignore);
			}
			try{
				if(stmt != null){
					stmt.close();
				}
			}catch(Exception ignore){
				OpManagerLogger.printErr(4, "Ignore this error", ignore);
			}
		}
		return toReturn;
	}
	
	/**
	 * Caches the version read by getUpgradeVersion for later calls.
	 */
	private static String upgradeVersion = null;
		
	/**
	 * The file is read only until a non-null version is cached. A read error, or a file with no
	 * AgentVersion property, leaves the cache null, so the next call tries again.
	 */
	public static String getUpgradeVersion(){
		if(upgradeVersion == null){
			FileInputStream fis = null;
			try{
				Properties prop = new Properties();
				fis = new FileInputStream(new File(PureUtils.rootDir+"html"+File.separator+"AgentVersion.properties"));
				prop.load(fis);
				AgentLogger.printLog(3, "AgentVersion.properties:" + prop);
				upgradeVersion = prop.getProperty("AgentVersion");
				AgentLogger.printLog(3, "[AgentDetailsUtil]::upgradeVersion:"+upgradeVersion);
			}catch(Exception ex){
				ex.printStackTrace();
				return null;
			}finally{
				try{
					if(fis != null){
						fis.close();
					}
				}catch(Exception ignore){
					OpManagerLogger.printErr(4, "Ignore this error", ignore);
				}
			}
		}
		return upgradeVersion;
	}
	
	/**
	 * Lists the keys of agents whose stored version differs from getUpgradeVersion(). Returns an
	 * empty Vector when every agent matches, and null if an error occurs before the Vector is
	 * created.
	 */
	public static Vector getNotUpgradeAgents(){
		String version = null;
		String agentKey = null;
		ResultSet rs = null;
		Statement stmt = null;
		Vector toRet = null;
		try{
			version = getUpgradeVersion();
			String query = "select AGENTKEY from AgentObject where AGENT_VERSION!='"+version+"'";
			AgentLogger.printLog(4,"query:"+query);
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			rs = stmt.executeQuery(query);
			toRet = new Vector();
			while(rs.next()){
				agentKey = rs.getString(1);
				toRet.add(agentKey);
			}
			AgentLogger.printLog(3, "[AgentDetailsUtil.java]::NotUpgradeAgents:" + toRet);
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}catch(Exception ignore){
				OpManagerLogger.printErr(4, "Ignore this error", ignore);
			}
			try{
				if(stmt != null){
					stmt.close();
				}
			}catch(Exception ignore){
				OpManagerLogger.printErr(4, "Ignore this error", ignore);
			}
		}
		return toRet;
	}
	
	/**
	 * period is in milliseconds. For example, 300000 sets the cutoff five minutes before now.
	 */
	public static Vector getLastStatusUpdateTimeForAllAgentDevices(long period){
		Vector toReturn = new Vector();
		ResultSet rs = null;
		Statement stmt = null;
		try{
			long time = System.currentTimeMillis() - period;
			// Picks agents whose status and update age disagree: status 5 ("Clear" in
			// getStatusMessage) not updated since the cutoff, and status 4 ("Agent Not
			// Communicating") updated after it.
			String query = "Select AGENTKEY, LASTUPDATEDTIME, AgentObject.STATUS as AGENTSTATUS, NAME FROM AgentObject join AgentVsMOMappings on AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID left join ManagedObject on AgentVsMOMappings.moid=ManagedObject.moid "
						+ "where (AgentObject.status=5 AND LASTUPDATEDTIME < "+time+") or " +
								" (AgentObject.STATUS=4 AND LASTUPDATEDTIME > " + time + ")" ;
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			rs = stmt.executeQuery(query);
			while(rs.next()){
				Properties prop = new Properties();
				prop.setProperty("AGENTKEY", rs.getString("AGENTKEY"));
				prop.setProperty("LASTUPDATEDTIME", rs.getString("LASTUPDATEDTIME"));
				prop.setProperty("STATUS", rs.getString("AGENTSTATUS"));
				// DEVICENAME is left out when the left join finds no device, so callers must allow
				// for it being missing.
				if(rs.getString("NAME") != null){
					prop.setProperty("DEVICENAME", rs.getString("NAME"));
				}
				toReturn.add(prop);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}catch(Exception ignore){
				OpManagerLogger.printErr(4, "Ignore this error", ignore);
			}
			try{
				if(stmt != null){
					stmt.close();
				}
			}catch(Exception ignore){
				OpManagerLogger.printErr(4, "Ignore this error", ignore);
			}
		}
		return toReturn;
	}
	
	/**
	 * Writes the given status code to the agent row. Returns true when the update call finishes
	 * without an exception, and false for a null or empty key.
	 */
	public static boolean updateAgentObjectStatus(String agentKey,int status){		
		boolean res = false;
		if (agentKey != null && !agentKey.equals("")) {
			try {
				UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentObject");
				updateAgentMap.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey,
						0));
				updateAgentMap.setUpdateColumn("STATUS", status);
				DataAccess.update(updateAgentMap);
				res = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * Looks up the agent by HOSTNAME, binding the argument as a parameter. Returns the first key
	 * found, or null.
	 */
	public static String getAgentKeyForHostName(String monagentID) {
		String query = "select AGENTKEY from AgentObject where HOSTNAME = ?";
		ResultSet rs = null;
		String key = null;
		try {
			PreparedStatement pstmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
			pstmt.setString(1, monagentID);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				key = rs.getString("AGENTKEY");
			}	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				OpManagerLogger.printErr(4, "Ignore this error", ex);
			}
		}
		return key;
	}
	
	/**
	 * Unmaps the agent by setting its MOID to -1, then clears the file-monitor alarms of the
	 * device it had.
	 */
	public static boolean removeAgentMapping(String agentKey){
		boolean res = false;
		if (agentKey != null && !agentKey.equals("")) {

			try {
				// Must run before the update, because the monitor query joins through
				// AgentVsMOMappings.MOID and would find nothing once it is -1.
				Vector monitorList = getAllFileMonitorDetailsOfAgent(agentKey);
				Long agentKeyLong = Long.parseLong(agentKey);
				UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentVsMOMappings");
				updateAgentMap.setCriteria(new Criteria(new Column("AgentVsMOMappings", "AGENTID"), agentKeyLong,
						0));
				updateAgentMap.setUpdateColumn("MOID", -1);
				DataAccess.update(updateAgentMap);
				if(monitorList != null && monitorList.size() > 0)
				{
					AgentDetailsUtil.deleteAlarmsRelatedToFileMonitor(agentKey,monitorList);
				}
				res = true;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * Sets every mapping row that points at the device to -1, unmapping whichever agents used it.
	 */
	public static boolean removeDeviceMapping(String moid){
		boolean res = false;
		if (moid != null && !moid.equals("")) {

			try {
				Long moidLong = Long.parseLong(moid);
				UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentVsMOMappings");
				updateAgentMap.setCriteria(new Criteria(new Column("AgentVsMOMappings", "MOID"), moidLong,
						0));
				updateAgentMap.setUpdateColumn("MOID", -1);
				DataAccess.update(updateAgentMap);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * For each monitor, deletes the matching alert if one exists, then sends a file or folder
	 * alarm notification for the monitor and device. A failure to get the API or to delete an
	 * alert is wrapped and thrown, which stops the remaining monitors.
	 */
	public static void deleteAlarmsRelatedToFileMonitor(String agentKey,Vector monitorList) throws Exception
	{
		if(agentKey != null && !agentKey.equals("") && monitorList != null && monitorList.size() > 0)
		{
			for(int i=0; i< monitorList.size();i++)
			{
				Properties monitorDetails = (Properties) monitorList.get(i);
				if(monitorDetails != null && monitorDetails.size() > 0)
				{
    				Long monitorId = (Long) monitorDetails.get("monitorId");
    				Long deviceId = (Long) monitorDetails.get("deviceId");
    				// The alert entity name is built from a fixed prefix and the monitor id. For
    				// example, monitor 7 gives "FileMonitor_FileContains_7".
    				String entity = "FileMonitor_FileContains_"+monitorId.toString();
    				AlertAPI api = null;
    				try
    				{
    					api = (AlertAPI) NmsWrapperUtil
    							.getAPI("AlertAPI");
    				}
    				catch(Exception e)
    				{
    					throw new Exception(e);
    				}
    				Alert alert = null;
    				try
    				{
    					alert = api.checkOutIfAvailable(entity);
    					if(alert != null)
    					{
    						api.deleteAlert(alert, true);
    					}
    				}
    				catch(Exception e)
    				{
    					throw new Exception(e);
    				}
    				MonitorNotifier.sendFileFolderAlarm(monitorId, deviceId, 335);
				}
			}

		}
	}
	
	public static void deleteAlarmsRelatedToAgentStatus(String agentKey)
	{
		
	}
	/**
	 * Returns one Properties per file monitor on the agent's mapped device, each holding Long
	 * monitorId and deviceId. The Vector is empty for a null or empty id, an unmapped agent, or an
	 * error.
	 */
	public static Vector getAllFileMonitorDetailsOfAgent(String agentId)
	{
		Vector toReturn = new Vector();
		if(agentId != null && !agentId.equals(""))
		{
			ResultSet rs = null;
			Statement stmt = null;
			try{
				// agentId is parsed as a long before it goes into the SQL, so non-numeric input
				// throws and ends in the catch with an empty result.
				String query = "select filemonitors.FILEMONITORID,filemonitorsvsmoid.DEVICEID from filemonitors join filemonitorsvsmoid on filemonitors.FILEMONITORID = filemonitorsvsmoid.FILEFOLDERMONITORID join AgentVsMOMappings on AgentVsMOMappings.MOID = filemonitorsvsmoid.DEVICEID where AgentVsMOMappings.AGENTID = "+Long.parseLong(agentId);
				stmt = ConnectionPool.getInstance().getConnection().createStatement();
				rs = stmt.executeQuery(query);
				while(rs.next()){
					Properties monitorDetails = new Properties();
					monitorDetails.put("monitorId", rs.getLong(1));
					monitorDetails.put("deviceId", rs.getLong(2));
					toReturn.add(monitorDetails);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				try{
					if(rs != null){
						rs.close();
					}
				}catch(Exception ignore){
					OpManagerLogger.printErr(4, "Ignore this error", ignore);
				}
				try{
					if(stmt != null){
						stmt.close();
					}
				}catch(Exception ignore){
					OpManagerLogger.printErr(4, "Ignore this error", ignore);
				}
			}
		
		}
		return toReturn;
	}

	/**
	 * Takes the caller's host from the request and pushes it, with this server's port and
	 * protocol, to every agent whose status is not 1 ("Agent Uninstalled" in getStatusMessage). It
	 * then passes the host to AgentUtil.updateAgentMSI. Errors are logged and not thrown.
	 */
	public static void updateStandByServerDetails(HttpServletRequest request) {


		ResultSet rs = null;
		try {
			String remoteIPAddress = request.getRemoteHost();
			if (remoteIPAddress == null || remoteIPAddress.trim().equals("")) {
				remoteIPAddress = request.getRemoteAddr();
			}
			// A request from localhost or from the configured web client address is skipped,
			// because it does not identify a separate server.
			if (remoteIPAddress.equalsIgnoreCase("localhost") ||
					remoteIPAddress.equalsIgnoreCase(NmsUtil.GetString("webclient.standard.ipaddress"))) {
				AgentLogger.printLog(3,
						"Unable to get the StandBy Server IpAddress during StandBy Registration/ Startup");
				return;
			}
			// A reverse lookup turns an IP address into a host name when one resolves. Otherwise
			// the address text comes back as is.
			String remoteHostName = InetAddress.getByName(remoteIPAddress).getCanonicalHostName();
			if (remoteHostName == null) {
				remoteHostName = remoteIPAddress;
			}
			// Strips a leading "/", which can appear when an address is converted to text.
			if (remoteHostName.startsWith("/")) {
				remoteHostName = remoteHostName.substring(1, remoteHostName.length());
			}
			String query = "Select AGENTKEY from AgentObject where STATUS!=1";
			rs = ConnectionPool.getInstance().getConnection().createStatement().executeQuery(query);
			while (rs.next()) {
				Long agentKey = rs.getLong("AGENTKEY");
				Properties reqDetails = new Properties();
				reqDetails.put("REQUEST_TYPE", "SEC_SERVER_INFO");
				reqDetails.put("agentKey", agentKey.toString());
				reqDetails.put("SEC_SERVER_NAME", remoteHostName); // SEC_SERVER_NAME = SEC_SERVER_IPADDRESS
				reqDetails.put("SEC_SERVER_IPADDRESS", remoteHostName);
				String serverPort = StartupUtil.getServerPort(".");
				String strProtocol = NmsUtil.getProtocolName();
				reqDetails.put("SEC_SERVER_PORT", serverPort);
				reqDetails.put("SEC_SERVER_PROTOCOL", strProtocol);
				AgentRequestHandler.getInstance().sendRequest(reqDetails);
			}
			// Runs once after every agent has been sent the request, not once per agent.
			AgentUtil.updateAgentMSI(remoteHostName);
		} catch (Exception ex) {
			ex.printStackTrace();
			AgentLogger.printErr(3, "Exception while updating the Standalone Server Details ", ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				OpManagerLogger.printErr(4, "Ignore this error", e);
			}
		}
	
	}
}
