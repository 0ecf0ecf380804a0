/*
 * Stores and reads the event log monitoring data: log files, rules, device-to-rule links,
 * per-device polling settings and the EventLogRunnable schedule. The single instance registers
 * every SQL text with NmsUtil.relapi once, in its constructor. Each accessor then fetches a pooled
 * statement by its ID, binds it, runs it and hands the wrapper back in finally. When EventLogFile
 * already has rows at construction, the in-memory ID counters and the file ID-to-name cache are
 * seeded from the tables. Rule add, update and delete also write audit entries, and file and rule
 * changes are forwarded as XML QueryEvent documents through GetModuleListener.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CriteriaUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EventLogDBUtil {

	/**
	 * Singleton slot. It is filled by the synchronized getInstance on its first call and returned
	 * as is afterwards.
	 */
	public static EventLogDBUtil handle = null;
	/**
	 * In-memory counter for EventLogFile IDs. fetchEventLogIDFromDB overwrites it with the table's
	 * max(ID), and getLogFileID pre-increments it. With a stored maximum of 7, the next file ID
	 * handed out is 8. The value lives only in memory and is rebuilt from the table each time the
	 * instance is created.
	 */
	private int uniqueLogFileID = 1;// unique value to be assigned for
									// EventLogFile table
	private int uniqueRuleID = 1;// unique value to be assigned for EventLogRule
									// table
	private boolean isFreshStart = true;// Flag indicating whether it is a fresh
										// start
	private TopoAPI topoApi = null;// Object of TopoAPI for TopoDB

	// Prepared statement ID's from RelationalAPI
	private static int prepareStmtForInsertLogFileID;
	/**
	 * Handles returned by relapi.getPreparedStatementID, all assigned in initialize. Each accessor
	 * passes one to fetchPreparedStatement and must return the wrapper with
	 * returnPreparedStatement, which every method here does in a finally block.
	 */
	private static int prepareStmtForInsertRuleID;
	private static int prepareStmtForUpdateRuleID;
	private static int prepareStmtForDeleteRuleID;
	private static int prepareStmtForDeleteRuleAssociationID;
	private static int prepareStmtForAssignRuleID;
	private static int prepareStmtForRemoveRuleFromDeviceID;
	private static int prepareStmtForGetRulesForDeviceID;
	private static int prepareStmtForGetActiveDevicesID;
	private static int prepareStmtForGetAllEventLogRulesID;
	private static int prepareStmtForGetAllEventLogRuleNamesID;
	private static int prepareStmtForGetAllEventLogRuleNamesByID;
	private static int prepareStmtForGetObjectID;
	private static int prepareStmtForGetObjectName;
	private static int prepareStmtForCheckRuleID;
	private static int prepareStmtForAddDeviceDetailsID;
	private static int prepareStmtForUpdateDeviceDetailsID;
	private static int prepareStmtForUpdateLastPolledTimeID;
	private static int prepareStmtForGetDeviceDetailsID;
	private static int prepareStmtForCheckStateID;
	private static int prepareStmtForCheckRunnableID;
	private static int prepareStmtForAddIntoRunnableID;
	private static int prepareStmtForUpdateInRunnableID;
	private static int prepareStmtForDeleteFromRunnableID;
	private static int prepareStmtForGetScheduledDevicesID;
	private static int prepareStmtForDeleteDeviceDetailsID;
	private static int prepareStmtForDeleteRuleAssociationToDevID;
	private static int prepareStmtForGetCategoryID;
	private static int prepareStmtForGetDevices;
	/**
	 * Handle for the three-table join used by getMonitoredLogFilesAndEventIDForDevice to list a
	 * device's watched log files and event IDs.
	 */
	private static int prepareStmtToOptimizedPoll;
	private static int prepareStmtForCheckingLogFileID;
	private static int prepareStmtToDeleteEventLogFile;
	private static int prepareStmtToDeleteRulesAssociatedToFile;

	/**
	 * Cache of EventLogFile rows, keyed by the ID as a string (for example "3") with the file name
	 * as value. It stays null until fetchLogFileProps or getLogFileProperties fills it.
	 * getAllEventLogRules depends on it to turn each rule's logFileID into a file name.
	 */
	private Properties logFileProps = null;// Log file ID as key, log file name
											// as value

	Map auditOperations = OpManagerServerUtil.auditOperations;

	/**
	 * All database preparation happens here, so the first getInstance call pays for registering
	 * every statement and for the startup reads in initialize.
	 */
	private EventLogDBUtil() {
		initialize();
	}

	/**
	 * Synchronized so that two threads arriving together before the first construction cannot both
	 * see null and build two instances, each with its own counters.
	 */
	public static synchronized EventLogDBUtil getInstance() {
		if (handle == null) {
			handle = new EventLogDBUtil();
		}
		return handle;
	}

	/**
	 * Registers each SQL text and keeps the returned ID in the matching static field. It then
	 * decides, through updateFreshStart, whether existing IDs and file names must be loaded.
	 */
	private void initialize() {
		// Positional insert with no column list. The two values follow the table's column order,
		// ID then file name, as bound in addLogFile and addLogFileInDE.
		String sqlStringForInsertLogFile = new String("insert into EventLogFile values(?,?)");
		prepareStmtForInsertLogFileID = NmsUtil.relapi.getPreparedStatementID(sqlStringForInsertLogFile);
		// Twelve positional values in column order. addRule and addRuleInDE bind them as 1 ID, 2
		// name, 3 logFileID, 4 eventID, 5 source, 6 category, 7 userName, 8 message, 9 eventType,
		// 10 status, 11 FAILURETHRESHOLD, 12 THRESHOLDINTERVAL.
		String sqlStringForInsertRule = new String("insert into EventLogRule values(?,?,?,?,?,?,?,?,?,?,?,?)");
		prepareStmtForInsertRuleID = NmsUtil.relapi.getPreparedStatementID(sqlStringForInsertRule);
		// The rule name is not among the SET columns, so updateRule cannot rename a rule. ID is
		// bound last, as parameter 11.
		String sqlStringForUpdateRule = new String(
				"update EventLogRule set logFileID=?,eventID=?,source=?,category=?,userName=?,message=?,eventType=?,status=?,FAILURETHRESHOLD=?,THRESHOLDINTERVAL=? where ID=?");
		prepareStmtForUpdateRuleID = NmsUtil.relapi.getPreparedStatementID(sqlStringForUpdateRule);
		String sqlStringForDeleteRule = new String("delete from EventLogRule where ID=?");
		prepareStmtForDeleteRuleID = NmsUtil.relapi.getPreparedStatementID(sqlStringForDeleteRule);
		String sqlStringForDeleteRuleAssociation = new String("delete from DeviceToEventLogRuleMap where ruleID=?");
		prepareStmtForDeleteRuleAssociationID = NmsUtil.relapi.getPreparedStatementID(sqlStringForDeleteRuleAssociation);
		String sqlStringForAssignRule = new String("insert into DeviceToEventLogRuleMap values (?,?)");
		prepareStmtForAssignRuleID = NmsUtil.relapi.getPreparedStatementID(sqlStringForAssignRule);
		String sqlStringForRemoveRuleFromDevice = new String(
				"delete from DeviceToEventLogRuleMap where deviceName=? and ruleID=?");
		prepareStmtForRemoveRuleFromDeviceID = NmsUtil.relapi.getPreparedStatementID(sqlStringForRemoveRuleFromDevice);
		String sqlStringForGetRulesForDevice = new String("select ruleID from DeviceToEventLogRuleMap where deviceName=?");
		prepareStmtForGetRulesForDeviceID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetRulesForDevice);

		// Joining ManagedObject supplies the display name. A map row whose deviceName has no
		// ManagedObject row is therefore left out of getDevicesForRules.
		String sqlStringForGetDevices = new String(
				"select deviceName,DISPLAYNAME from DeviceToEventLogRuleMap,ManagedObject where DeviceToEventLogRuleMap.deviceName=ManagedObject.NAME and ruleID=?");
		prepareStmtForGetDevices = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetDevices);

		// The active column holds text, and this query, canBeScheduled and
		// addOrUpdateEventLogRunnables all compare it with the string 'true'.
		String sqlStringForGetActiveDevices = new String("select deviceName,period from EventLogDeviceInfo where active='true'");
		prepareStmtForGetActiveDevicesID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetActiveDevices);

		String sqlStringForGetAllRules = new String(
				"select ID,name,logFileID,eventID,source,category,userName,message,eventType,status,FAILURETHRESHOLD,THRESHOLDINTERVAL from EventLogRule");
		prepareStmtForGetAllEventLogRulesID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetAllRules);
		String sqlStringForGetObject = new String(
				"select name,logFileID,eventID,source,category,userName,message,eventType,status,FAILURETHRESHOLD,THRESHOLDINTERVAL from EventLogRule where ID=?");
		prepareStmtForGetObjectID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetObject);

		String sqlStringForGetObjectName = new String(
				"select ID,logFileID,eventID,source,category,userName,message,eventType,status,FAILURETHRESHOLD,THRESHOLDINTERVAL from EventLogRule where name=?");
		prepareStmtForGetObjectName = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetObjectName);

		// Ordered by ID, so getAllEventLogRuleNames builds each file's list and
		// getAllEventLogRuleNameList builds its vector in ascending rule ID order.
		String sqlStringForGetAllRuleNames = new String("select ID,name,logFileID from EventLogRule order by ID");
		prepareStmtForGetAllEventLogRuleNamesID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetAllRuleNames);

		String sqlStringForGetAllRuleNamesByID = new String("select ID,name from EventLogRule where logFileID=?");
		prepareStmtForGetAllEventLogRuleNamesByID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetAllRuleNamesByID);

		// The operator for the rule-name check defaults to plain equality.
		String criteriaStr = "=";
		// On PostgreSQL, ilike makes isEventRulePresent match names regardless of letter case. On
		// other databases the equality test follows the database's own collation.
		if (PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
			criteriaStr = " ilike ";
		}

		// The operator is spliced between "name" and "?". The spaces around ilike keep the SQL
		// well formed, giving "name ilike ?" as opposed to "name=?".
		String sqlStringForCheckRule = new String("select name from EventLogRule where name" + criteriaStr + "?");
		prepareStmtForCheckRuleID = NmsUtil.relapi.getPreparedStatementID(sqlStringForCheckRule);

		String sqlStringForGetDeviceDetails = new String("select active,period from EventLogDeviceInfo where deviceName=?");
		prepareStmtForGetDeviceDetailsID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetDeviceDetails);

		String sqlStringForAddDeviceDetails = new String("insert into EventLogDeviceInfo values(?,?,?,?)");
		prepareStmtForAddDeviceDetailsID = NmsUtil.relapi.getPreparedStatementID(sqlStringForAddDeviceDetails);

		String sqlStringForUpdateDeviceDetails = new String("update EventLogDeviceInfo set active=?,period=? where deviceName=?");
		prepareStmtForUpdateDeviceDetailsID = NmsUtil.relapi.getPreparedStatementID(sqlStringForUpdateDeviceDetails);

		String sqlStringForUpdateLastPolledTime = new String("update EventLogDeviceInfo set lastPolledTime=? where deviceName=?");
		prepareStmtForUpdateLastPolledTimeID = NmsUtil.relapi.getPreparedStatementID(sqlStringForUpdateLastPolledTime);

		// The inner join with ManagedObject means a device missing from either table returns no
		// row, and canBeScheduled then reports false.
		String sqlStringForCheckState = new String(
				"select active,MANAGED from EventLogDeviceInfo,ManagedObject where EventLogDeviceInfo.deviceName=ManagedObject.NAME AND EventLogDeviceInfo.deviceName=?");

		prepareStmtForCheckStateID = NmsUtil.relapi.getPreparedStatementID(sqlStringForCheckState);

		String sqlStringForCheckRunnable = new String("select deviceName from EventLogRunnable where deviceName=?");
		prepareStmtForCheckRunnableID = NmsUtil.relapi.getPreparedStatementID(sqlStringForCheckRunnable);

		String sqlStringForAddIntoRunnable = new String("insert into EventLogRunnable values(?,?)");
		prepareStmtForAddIntoRunnableID = NmsUtil.relapi.getPreparedStatementID(sqlStringForAddIntoRunnable);

		String sqlStringForUpdateInRunnable = new String("update EventLogRunnable set timeVal=? where deviceName=?");
		prepareStmtForUpdateInRunnableID = NmsUtil.relapi.getPreparedStatementID(sqlStringForUpdateInRunnable);

		String sqlStringForDeleteFromRunnable = new String("delete from EventLogRunnable where deviceName=?");
		prepareStmtForDeleteFromRunnableID = NmsUtil.relapi.getPreparedStatementID(sqlStringForDeleteFromRunnable);

		// Selects devices due in the half-open window timeVal >= start and timeVal < end, earliest
		// first. The AGENTTYPE test excludes the agent type bound as parameter 3. It keeps rows
		// whose AGENTTYPE is null, because a != comparison with null is never true in SQL.
		String sqlStringForGetScheduledDevices = new String(
				"select deviceName from EventLogRunnable elr INNER JOIN OpManagerObject oo on elr.deviceName=oo.NAME where timeVal>=? and timeVal<? and (oo.AGENTTYPE!=? or oo.AGENTTYPE is null) order by timeVal");
		prepareStmtForGetScheduledDevicesID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetScheduledDevices);

		String sqlStringForDeleteDeviceDetails = new String("delete from EventLogDeviceInfo where deviceName=?");
		prepareStmtForDeleteDeviceDetailsID = NmsUtil.relapi.getPreparedStatementID(sqlStringForDeleteDeviceDetails);

		String sqlStringForDeleteRuleAssociationToDev = new String("delete from DeviceToEventLogRuleMap where deviceName=?");
		prepareStmtForDeleteRuleAssociationToDevID = NmsUtil.relapi.getPreparedStatementID(sqlStringForDeleteRuleAssociationToDev);

		String sqlStringForGetCategory = new String("select CATEGORY from OpManagerObject where NAME=?");
		prepareStmtForGetCategoryID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetCategory);
		// Counts rows with the exact file name. isLogFileExists turns any count above zero into
		// true.
		String sqlStringForCheckingLogFile = new String("select count(*) from EventLogFile where logFile=?");
		prepareStmtForCheckingLogFileID = NmsUtil.relapi.getPreparedStatementID(sqlStringForCheckingLogFile);
		String sqlStringToDeleteLogFile = new String("delete from EventLogFile where ID=?");
		prepareStmtToDeleteEventLogFile = NmsUtil.relapi.getPreparedStatementID(sqlStringToDeleteLogFile);
		String sqlStringToDeleteRulesAssociatedToFile = new String("delete from EventLogRule where logFileID=?");
		prepareStmtToDeleteRulesAssociatedToFile = NmsUtil.relapi.getPreparedStatementID(sqlStringToDeleteRulesAssociatedToFile);
		
		// Walks map to rule to file for one device. The ORDER BY on logfile then eventid fixes the
		// order in which getMonitoredLogFilesAndEventIDForDevice fills its linked map and sets.
		String sqlStringToOptimizedPoll = new String(
                "SELECT logfile,eventid FROM" +
                " devicetoeventlogrulemap dem INNER JOIN eventlogrule er ON dem.ruleid=er.id INNER JOIN eventlogfile ef ON er.logfileid=ef.id where devicename=? ORDER BY logfile,eventid");
        prepareStmtToOptimizedPoll = NmsUtil.relapi.getPreparedStatementID(sqlStringToOptimizedPoll);

		// This must run before the three loads below. On a fresh start the counters stay at 1 and
		// logFileProps stays null, to be filled lazily by the first reader that calls
		// fetchLogFileProps.
		updateFreshStart();// Checking whether it is a fresh start
		if (!isFreshStart) {
			fetchEventLogIDFromDB();
			fetchRuleIDFromDB();
			fetchLogFileProps();
		}
	}

	/**
	 * Loads the cache once. Later calls keep the old map, so files added afterwards are not seen
	 * until getLogFileProperties reloads it. Synchronization stops two threads from both loading
	 * at once.
	 */
	public synchronized void fetchLogFileProps() {
		if (logFileProps == null) {
			logFileProps = getLogFileProps();
		}
	}

	/**
	 * Reads max(ID) through a plain Statement on a pooled connection. An aggregate always returns
	 * one row. If the query throws, the counter keeps its previous value and the error is only
	 * printed.
	 */
	private void fetchEventLogIDFromDB() {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			String query = "select max(ID) from EventLogFile";
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			rs = stmt.executeQuery(query);
			if (rs.next()) {
				// rs.getInt returns 0 for SQL NULL. An empty table would therefore reset the
				// counter to 0, but initialize calls this only after updateFreshStart found a row.
				uniqueLogFileID = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	// Method which fetches the last ID available from database
	private void fetchRuleIDFromDB() {
		// Same pattern as fetchEventLogIDFromDB, applied to EventLogRule. The counter then
		// continues from the largest stored rule ID.
		ResultSet rs = null;
		Statement stmt = null;
		try {
			String query = "select max(ID) from EventLogRule";
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			rs = stmt.executeQuery(query);
			if (rs.next()) {
				// A stored maximum of 41 makes the next getRuleID call return 42.
				uniqueRuleID = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	// Method to get the unique value for LogFile which is to be assigned during
	// an insertion of LogFile
	private synchronized int getLogFileID() {
		// Pre-increment under the instance lock, so concurrent callers each get a different value.
		// A value handed out for an insert that later fails is not given back.
		return ++uniqueLogFileID;
	}

	// Method to get the unique value for Rule which is to be assigned during an
	// insertion of Rule
	private synchronized int getRuleID() {
		return ++uniqueRuleID;
	}

	/*
	 * Method which is used to add a LogFile to the database
	 * @param logFileName : Name of the file to be inserted into database
	 * @return status : Value of the ID of the log file set into database
	 */
	public int addLogFile(String logFileName) {
		// Passing false means the new file is forwarded through sendDataToAll.
		return addLogFile(logFileName, false);
	}

	/**
	 * The ID is reserved before the insert, so the returned value can be used as the file's key
	 * immediately. On any exception the method returns -1 and nothing is forwarded. The flag is
	 * passed to sendDataToAll, where true suppresses forwarding.
	 */
	public int addLogFile(String logFileName, boolean flag) {
		int id = getLogFileID();
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForInsertLogFileID);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setInt(1, id);
			preparedStmt.setString(2, logFileName);
			// A literal copy of the insert is built for forwarding, separate from the bound
			// statement that runs locally. A file name of App's Log becomes 'App''s Log' inside
			// the text, and ID 8 gives insert into EventLogFile values(8,'App''s Log').
			String query = "insert into EventLogFile values(" + id + ",'" + escapeLiteral(logFileName) + "')";
			NmsUtil.relapi.executeUpdate(preparedStmt);
			// Reached only after the local insert returned without error, so a failed insert is
			// never forwarded. The Attribute "File" and the file name label the QueryEvent.
			sendDataToAll(query, flag, "File", logFileName);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return id;
	}

	/*
	 * Method which is used to add a LogFile to be seen in Data Engine database
	 * @param logFileName : Name of the file to be inserted into database
	 */
	public void addLogFileInDE(String logFileName) {
		// Same local insert as addLogFile, but nothing is forwarded and no ID is returned.
		// Failures are printed and otherwise ignored.
		int id = getLogFileID();
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForInsertLogFileID);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setInt(1, id);
			preparedStmt.setString(2, logFileName);
			NmsUtil.relapi.executeUpdate(preparedStmt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
	}

	/*
	 * Method to add a new Rule into database
	 * @param rule : Rule as a object of EventLogRule Object
	 * @return status : Value of the ID of the Rule set into database
	 */
	public int addRule(EventLogRule rule) {
		// Passing false makes addRule forward the new rule.
		return addRule(rule, false);
	}

	/**
	 * Returns the new rule ID, or -1 on failure. An audit entry is written in both outcomes: level
	 * 3 with a success text, or level 1 with a failure text.
	 */
	public int addRule(EventLogRule rule, boolean flag) {
		int id = getRuleID();
		Properties auditProps = new Properties();
		// The thread-local map is read first. A null map later makes the audit record user
		// "System" and the local host address.
		Properties auditMap = (Properties) APIThreadLocal.get();
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForInsertRuleID);
		try {
			// The operation code is looked up in the shared audit map and stored as a string. A
			// missing key yields the text "null".
			auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addeventrule") + "");
			auditProps.put("TIME", System.currentTimeMillis() + "");
			// MOID is -1 because a rule on its own belongs to no device. The device association
			// methods use the device's MO ID instead.
			auditProps.put("MOID", -1);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setInt(1, id);
			preparedStmt.setString(2, rule.getName());
			preparedStmt.setInt(3, rule.getLogFile());
			preparedStmt.setString(4, rule.getEventID());
			preparedStmt.setString(5, rule.getSource());
			preparedStmt.setString(6, rule.getCategory());
			preparedStmt.setString(7, rule.getUser());
			preparedStmt.setString(8, rule.getMessage());
			preparedStmt.setInt(9, rule.getEventType());
			preparedStmt.setInt(10, rule.getStatus());
			preparedStmt.setInt(11, rule.getFailureThreshold());
			preparedStmt.setLong(12, rule.getThresholdInterval());
			NmsUtil.relapi.executeUpdate(preparedStmt);

			// The forwarded text keeps the ID as a ? placeholder. Whoever runs it must bind
			// parameter 1, as addRuleInDE(PreparedStatement) does with its own counter. Every
			// string column goes through escapeLiteral, and the numeric columns are appended as
			// plain digits.
			String query = "insert into EventLogRule values(?,'" + escapeLiteral(rule.getName()) + "'," + rule.getLogFile() + ",'"
					+ escapeLiteral(rule.getEventID()) + "','" + escapeLiteral(rule.getSource()) + "','" + escapeLiteral(rule.getCategory())
					+ "','" + escapeLiteral(rule.getUser()) + "','" + escapeLiteral(rule.getMessage()) + "',"
					+ rule.getEventType() + "," + rule.getStatus() + "," + rule.getFailureThreshold() + "," + rule.getThresholdInterval()
					+ ")";
			// The Attribute "Rule" plus the rule name label the QueryEvent. With flag true nothing
			// is sent.
			sendDataToAll(query, flag, "Rule", rule.getName());
			// MessageFormat puts the rule name into the {0} slot of the localized success text.
			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.eventlog.add.success"), rule.getName()));
			auditProps.put("LEVEL", 3);
		} catch (Exception e) {
			e.printStackTrace();
			id = -1;
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.eventlog.add.failure"));
			auditProps.put("LEVEL", 1);
		} finally {
			try {
				// The user and address are filled in only when no thread-local audit map exists.
				// InetAddress.toString gives the "hostname/address" form.
				if (auditMap == null) {
					auditProps.put("USERNAME", "System");
					auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().toString());
				}
				AuditUtil.getInstance().auditEntry(auditProps);
				// The wrapper is returned in the same try as the audit call.
				NmsUtil.relapi.returnPreparedStatement(ps);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return id;
	}

	/*
	 * Method to add a new Rule into Data Engine database
	 * @param qry : Query to be execute in Data Engine which is framed in adding
	 * a rule
	 */
	public void addRuleInDE(PreparedStatement qry) {
		// The caller owns this statement and has already bound parameters 2 to 12. This method
		// binds parameter 1 to a fresh local rule ID and runs the insert. It then tells
		// NotificationHandler about the new ID, passed as a string in a Vector, and refreshes
		// CriteriaUtil's rules. If the insert throws, neither follow-up runs.
		int id = getRuleID();
		try {
			qry.setInt(1, id);
			NmsUtil.relapi.executeUpdate(qry);
			Vector v = new Vector();
			v.addElement(id + "");
			NotificationHandler.getInstance().insertEventLogRules(v);
			CriteriaUtil.getInstance().updateRules();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Method to add a new Rule sent by the Central server into Data Engine database
	 * @param details : the Rule's name, logFileID, eventID, source, category, userName, message,
	 * eventType, status, FAILURETHRESHOLD and THRESHOLDINTERVAL
	 */
	public void addRuleInDE(Properties details) {
		// Binds parameters 2 to 12 from the named keys and leaves parameter 1 to the overload,
		// which runs the insert on this same pooled statement before it is returned. A missing
		// numeric key makes parseInt throw. The error is printed and no insert happens.
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForInsertRuleID);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(2, details.getProperty("name"));
			preparedStmt.setInt(3, Integer.parseInt(details.getProperty("logFileID")));
			preparedStmt.setString(4, details.getProperty("eventID"));
			preparedStmt.setString(5, details.getProperty("source"));
			preparedStmt.setString(6, details.getProperty("category"));
			preparedStmt.setString(7, details.getProperty("userName"));
			preparedStmt.setString(8, details.getProperty("message"));
			preparedStmt.setInt(9, Integer.parseInt(details.getProperty("eventType")));
			preparedStmt.setInt(10, Integer.parseInt(details.getProperty("status")));
			preparedStmt.setInt(11, Integer.parseInt(details.getProperty("FAILURETHRESHOLD")));
			preparedStmt.setLong(12, Long.parseLong(details.getProperty("THRESHOLDINTERVAL")));
			addRuleInDE(preparedStmt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
	}

	/*
	 * Delete a Rule (and its associations with devices) the Central server deleted
	 * @param details : ID of the rule
	 */
	public void deleteFromEventLogRuleUsingID(Properties details) {
		// The ID is parsed outside the try, so a missing or non-numeric "ID" throws to the caller
		// before any database work. Nothing is forwarded from here.
		int id = Integer.parseInt(details.getProperty("ID"));
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForDeleteRuleID);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setInt(1, id);
			NmsUtil.relapi.executeUpdate(preparedStmt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		// Runs after the finally block, so the rule's device links are removed even if the rule
		// delete itself failed.
		deleteAssociation(id);
	}

	/*
	 * Delete the associations of a Rule with the devices, as the Central server did
	 * @param details : ruleID of the rule
	 */
	public void deleteFromDeviceToEventLogRuleMapUsingRuleID(Properties details) {
		// Removes only the device links of the given rule. The rule row is kept. A bad "ruleID"
		// value throws to the caller.
		deleteAssociation(Integer.parseInt(details.getProperty("ruleID")));
	}

	/*
	 * Method to update a existing Rule in database
	 * @param rule : an EventLogRule object with the ruleID set
	 */
	public void updateRule(EventLogRule rule) {
		// Writes an audit entry at level 3 on success or level 1 on failure, using the rule name
		// in the description. getName is read for the audit only, because the UPDATE does not
		// touch the name column.
		Properties auditProps = new Properties();
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForUpdateRuleID);
		try {
			auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.updateeventrule") + "");
			auditProps.put("TIME", System.currentTimeMillis() + "");
			auditProps.put("MOID", -1);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setInt(1, rule.getLogFile());
			preparedStmt.setString(2, rule.getEventID());
			preparedStmt.setString(3, rule.getSource());
			preparedStmt.setString(4, rule.getCategory());
			preparedStmt.setString(5, rule.getUser());
			preparedStmt.setString(6, rule.getMessage());
			preparedStmt.setInt(7, rule.getEventType());
			preparedStmt.setInt(8, rule.getStatus());
			preparedStmt.setInt(9, rule.getFailureThreshold());
			preparedStmt.setLong(10, rule.getThresholdInterval());
			preparedStmt.setInt(11, rule.getRuleID());

			NmsUtil.relapi.executeUpdate(preparedStmt);

			// Changes are forwarded as named attributes rather than SQL text. The key names match
			// the EventLogRule column names, and ID identifies the row to change.
			Properties toBeSent = new Properties();
			toBeSent.setProperty("logFileID", String.valueOf(rule.getLogFile()));
			toBeSent.setProperty("eventID", rule.getEventID());
			toBeSent.setProperty("source", rule.getSource());
			toBeSent.setProperty("category", rule.getCategory());
			toBeSent.setProperty("userName", rule.getUser());
			toBeSent.setProperty("message", rule.getMessage());
			toBeSent.setProperty("eventType", String.valueOf(rule.getEventType()));
			toBeSent.setProperty("status", String.valueOf(rule.getStatus()));
			toBeSent.setProperty("FAILURETHRESHOLD", String.valueOf(rule.getFailureThreshold()));
			toBeSent.setProperty("THRESHOLDINTERVAL", String.valueOf(rule.getThresholdInterval()));
			toBeSent.setProperty("ID", String.valueOf(rule.getRuleID()));
			// Uses the Properties overload, which turns each key into an attribute of the Element
			// node. The operation is "update".
			sendUpdateDeleteDataToAll(toBeSent, 221, "update");
			auditProps.put("DESCRIPTION", rule.getName() + " - " + NmsUtil.GetString("webclient.admin.eventlog.modify.success"));
			auditProps.put("LEVEL", 3);
		} catch (Exception e) {
			e.printStackTrace();
			auditProps.put("DESCRIPTION", rule.getName() + " - " + NmsUtil.GetString("webclient.audit.eventlog.modify.failure"));
			auditProps.put("LEVEL", 1);
		} finally {
			try {
				AuditUtil.getInstance().auditEntry(auditProps);
			} catch (Exception e) {
				e.printStackTrace();
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
	}

	/*
	 * Delete a Rule from database
	 * @param id : ID of the rule to be deleted
	 */
	public void deleteRule(int id) {
		// when a rule is deleted associations with the rule should also be
		// removed.
		Properties auditProps = new Properties();
		// The rule row is deleted and the delete is forwarded as literal SQL. The audit entry uses
		// the numeric ID, because the name is not read before deletion.
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForDeleteRuleID);
		try {
			auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deleteeventrule") + "");
			auditProps.put("TIME", System.currentTimeMillis() + "");
			auditProps.put("MOID", -1);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setInt(1, id);
			NmsUtil.relapi.executeUpdate(preparedStmt);
			// The ID is an int, so appending it directly keeps the forwarded SQL well formed.
			String query = "delete from EventLogRule where ID=" + id;
			sendUpdateDeleteDataToAll(query, 324, "delete");
			auditProps.put("DESCRIPTION", MessageFormat.format(
					NmsUtil.GetString("webclient.audit.eventlogrule.delete.success"), id));
			auditProps.put("LEVEL", 3);
		} catch (Exception e) {
			e.printStackTrace();
			auditProps.put("DESCRIPTION", MessageFormat.format(
					NmsUtil.GetString("webclient.audit.eventlog.delete.failure"), id));
			auditProps.put("LEVEL", 1);
		} finally {
			try {
				AuditUtil.getInstance().auditEntry(auditProps);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		// Device links are removed locally after the audit. This step is not forwarded.
		deleteAssociation(id);
	}

	/* Delete an association of the Rule with the Devices from database */
	private void deleteAssociation(int id) {
		// Deletes every DeviceToEventLogRuleMap row for the rule, whichever devices they name. It
		// is used by deleteRule, deleteFromEventLogRuleUsingID and deleteCustomEventLogsAndRules.
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForDeleteRuleAssociationID);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setInt(1, id);
			NmsUtil.relapi.executeUpdate(preparedStmt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
	}

	/*
	 * Method to assoiciate a device with all the given list of rules
	 * @param devices : Comma separated string of devices to which rule to be
	 * associated
	 * @param ruleId : Rule IDs separated by comma to be assoiciated with the
	 * given devices
	 */
	public boolean assignRulesToMutipleDevices(String devices, String ruleIds) {
		// Both lists are split on commas with no trimming, so "dev1, dev2" yields the name " dev2"
		// with a leading space.
		String[] devicesList = devices.split(",");
		String[] ruleIdsList = ruleIds.split(",");
		boolean isRule = false;
		// Builds one batch covering every rule and device pair, rules outer and devices inner. Two
		// rule IDs and three devices queue six rows. Nothing is audited or forwarded.
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForAssignRuleID);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			for (int i = 0; i < ruleIdsList.length; i++) {
				// A non-numeric rule ID throws here, before executeBatch, so no rows are written
				// and the method returns false.
				int ruleID = Integer.parseInt(ruleIdsList[i]);
				for (int d = 0; d < devicesList.length; d++) {
					String deviceName = devicesList[d];
					preparedStmt.setString(1, deviceName);
					preparedStmt.setInt(2, ruleID);
					preparedStmt.addBatch();
				}
			}
			// The batch runs straight on the JDBC statement rather than through
			// relapi.executeUpdate. The method returns true only when executeBatch completes
			// without an exception.
			preparedStmt.executeBatch();
			isRule = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return isRule;
	}

	/* Method to assign a device with a given Rule */
	public boolean assignRuleToDevice(String deviceName, int ruleID) {
		// Inserts one device and rule link and audits it with the device's MO ID. It returns true
		// on success. On failure it returns false and writes a level-1 audit entry naming the rule
		// ID.
		boolean isRule = true;
		Properties auditProps = new Properties();
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForAssignRuleID);
		// The map value is cast to Long, so this key must map to a Long or null. Any other type
		// throws before the try and escapes to the caller.
		auditProps.put("OPERATIONID", ((Long) auditOperations.get("webclient.audit.addeventrule")) + "");
		auditProps.put("TIME", System.currentTimeMillis() + "");
		auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, deviceName);
			preparedStmt.setInt(2, ruleID);
			NmsUtil.relapi.executeUpdate(preparedStmt);
			// The rule is read back so that the audit description can start with the rule name, as
			// in "name - ".
			EventLogRule er = getRuleObject(ruleID);
			String monName = er.getName() + " - ";
			auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.eventlogmon.associate.success"));
			auditProps.put("LEVEL", 3);
		} catch (Exception e) {
			e.printStackTrace();
			isRule = false;
			auditProps.put("DESCRIPTION", MessageFormat.format(
					NmsUtil.GetString("webclient.audit.eventlog.associate.failure"), ruleID));
			auditProps.put("LEVEL", 1);
		} finally {
			// Defaults to user "System" when there is no thread-local map, or when the map has
			// neither USERNAME nor CLIENTADDRESS. The address here is the canonical host name, not
			// the "host/address" form used in addRule.
			Properties auditMap = (Properties) APIThreadLocal.get();
			if (auditMap == null
					|| (auditMap != null && !auditMap.containsKey("USERNAME") && !auditMap.containsKey("CLIENTADDRESS"))) {
				auditProps.put("USERNAME", "System");
				try {
					auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			AuditUtil.getInstance().auditEntry(auditProps);
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return isRule;
	}

	/* Method to remove a device with a given Rule */
	public boolean removeRuleFromDevice(String deviceName, int ruleID) {
		// Removes one device and rule link and audits it with the device's MO ID. Returns false
		// when the delete or the follow-up rule lookup throws.
		boolean isRule = true;
		Properties auditProps = new Properties();
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForRemoveRuleFromDeviceID);
		auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addeventrule") + "");
		auditProps.put("TIME", System.currentTimeMillis() + "");
		auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, deviceName);
			preparedStmt.setInt(2, ruleID);
			NmsUtil.relapi.executeUpdate(preparedStmt);
			EventLogRule er = getRuleObject(ruleID);
			String monName = er.getName() + " - ";
			auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.eventlogmon.dissociate.success"));
			auditProps.put("LEVEL", 3);
		} catch (Exception e) {
			isRule = false;
			e.printStackTrace();
			auditProps.put("DESCRIPTION", MessageFormat.format(
					NmsUtil.GetString("webclient.audit.eventlog.remove.failure"), ruleID));
			auditProps.put("LEVEL", 3);
		} finally {
			try {
				AuditUtil.getInstance().auditEntry(auditProps);
				NmsUtil.relapi.returnPreparedStatement(ps);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return isRule;
	}

	/*
	 * Method which sorts the rules list under corresponding LogFiles
	 * @return toReturn : Hashtable Object with LogfileName as the key and a
	 * Hashtable of EventLogRule objects keyed by rule ID as the Value
	 */
	public Hashtable getAllEventLogRules() {
		// Groups every rule under its log file name, in the form name to (rule ID string to
		// EventLogRule). With file 3 named Application holding rules 5 and 9, the result is
		// {Application={5=rule5, 9=rule9}}. The cached map is loaded first if it is still null.
		if (logFileProps == null) {
			fetchLogFileProps();// Fetching the value from DB
		}
		Hashtable toReturn = new Hashtable();
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetAllEventLogRulesID);
		ResultSet rs = null;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				EventLogRule rule = new EventLogRule();
				rule.setRuleID(rs.getInt(1));
				rule.setName(rs.getString(2));
				int logFileID = rs.getInt(3);
				rule.setLogFile(logFileID);
				rule.setEventID(rs.getString(4));
				rule.setSource(rs.getString(5));
				rule.setCategory(rs.getString(6));
				rule.setUser(rs.getString(7));
				rule.setMessage(rs.getString(8));
				rule.setEventType(rs.getInt(9));
				rule.setStatus(rs.getInt(10));
				rule.setFailureThreshold(rs.getInt(11));
				rule.setThresholdInterval(rs.getLong(12));

				// The name comes from the cache, not from a join, so a rule whose file was added
				// after the cache was filled is not found here.
				String logFileName = logFileProps.getProperty(logFileID + "");// Key
																				// was
																				// LogfileID,
																				// and
																				// after
																				// fetching
																				// the
																				// value
																				// we
																				// will
																				// get
																				// LogfileName
																				// as
																				// key

				if (logFileName == null) {
					// Such rules are reported on stderr and left out of the result rather than
					// being placed under a null key.
					System.err.println("logFileName not found for the Rule " + rule.getName());
					continue;
				}

				// Get-or-create for the inner table. A Hashtable key cannot be null, which the
				// check above guarantees.
				Hashtable ruleHash = (Hashtable) toReturn.get(logFileName);// Added
																			// to
																			// the
																			// Hashtable
																			// assuming
																			// that
																			// already
																			// some
																			// rules
																			// for
																			// the
																			// logfile
																			// added
																			// into
																			// "Hashtable"
				if (ruleHash == null) {
					ruleHash = new Hashtable();
					ruleHash.put(rule.getRuleID() + "", rule);
					toReturn.put(logFileName, ruleHash);
				} else {
					ruleHash.put(rule.getRuleID() + "", rule);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return toReturn;
	}

	public boolean isLogFileExists(String logFileName) {
		// Exact-name test through count(*), always with = and never with ilike. Returns false when
		// the count is zero or the query throws.
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForCheckingLogFileID);
		ResultSet rs = null;
		boolean isExists = false;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, logFileName);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				if (rs.getInt(1) > 0) {
					isExists = true;
				}
			}
		} catch (Exception excep) {
			excep.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception excep) {
					System.err.println("Exception occured while trying to close the resultSet");
					excep.printStackTrace();
				}
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return isExists;
	}

	/*
	 * Fetches a rule from the database for the given RuleID
	 * @param ruleID : ID of the rule to be fetched
	 * @return rule : Rule as a EventLogRule object
	 */
	public EventLogRule getRuleObject(int ruleID) {
		// Returns null when no rule has the ID or the query throws. Callers that call getName on
		// the result need the rule to exist.
		EventLogRule rule = null;
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetObjectID);
		ResultSet rs = null;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setInt(1, ruleID);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);

			if (rs.next()) {
				rule = new EventLogRule();
				rule.setRuleID(ruleID);
				rule.setName(rs.getString(1));
				rule.setLogFile(rs.getInt(2));
				rule.setEventID(rs.getString(3));
				rule.setSource(rs.getString(4));
				rule.setCategory(rs.getString(5));
				rule.setUser(rs.getString(6));
				rule.setMessage(rs.getString(7));
				rule.setEventType(rs.getInt(8));
				rule.setStatus(rs.getInt(9));
				rule.setFailureThreshold(rs.getInt(10));
				rule.setThresholdInterval(rs.getLong(11));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return rule;
	}

	/*
	 * Fetches a rule from the database for the given rule name
	 * @param ruleName : Name of the rule to be fetched
	 * @return rule : Rule as a EventLogRule object
	 */
	public EventLogRule getRuleObjectForRuleName(String ruleName) {
		// Looks the name up with plain =, so on PostgreSQL a name that isEventRulePresent finds by
		// ilike may still return null here if the letter case differs. When several rows share the
		// name, the first row returned is used.
		EventLogRule rule = null;
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetObjectName);
		ResultSet rs = null;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, ruleName);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			if (rs.next()) {
				rule = new EventLogRule();
				rule.setRuleID(rs.getInt(1));
				rule.setName(ruleName);
				rule.setLogFile(rs.getInt(2));
				rule.setEventID(rs.getString(3));
				rule.setSource(rs.getString(4));
				rule.setCategory(rs.getString(5));
				rule.setUser(rs.getString(6));
				rule.setMessage(rs.getString(7));
				rule.setEventType(rs.getInt(8));
				rule.setStatus(rs.getInt(9));
				rule.setFailureThreshold(rs.getInt(10));
				rule.setThresholdInterval(rs.getLong(11));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return rule;
	}

	/*
	 * Fetches all rules and returns as a Hashtable whose key is LogFileID and
	 * value is an ArrayList of Properties objects holding ruleID and name
	 * @return toReturn : Hashtable object which will be a combination of
	 * LogFileID and its rules
	 */
	public Hashtable getAllEventLogRuleNames() {
		// Keys are log file IDs as strings. Each value is an ArrayList of Properties holding
		// "ruleID" and "name". Rules 2 and 7 under file 1 give
		// {1=[{ruleID=2,...},{ruleID=7,...}]}, and each list is in rule ID order because of the
		// ORDER BY.
		if (logFileProps == null) {
			fetchLogFileProps();// Fetching the value from DB
		}
		Hashtable toReturn = new Hashtable();
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetAllEventLogRuleNamesID);
		ResultSet rs = null;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				Properties ruleProp = new Properties();
				ruleProp.setProperty("ruleID", rs.getInt(1) + "");
				ruleProp.setProperty("name", rs.getString(2));
				String logFileID = rs.getInt(3) + "";
				// Get-or-create for the per-file list. A new list is put into the table before the
				// first rule is added to it.
				ArrayList rulesList = (ArrayList) toReturn.get(logFileID);// Added
																			// to
																			// the
																			// Hashtable
																			// assuming
																			// that
																			// already
																			// some
																			// rules
																			// for
																			// the
																			// logfile
																			// added
																			// into
																			// "Hashtable"
				if (rulesList == null) {
					rulesList = new ArrayList();
					toReturn.put(logFileID, rulesList);
				}
				rulesList.add(ruleProp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return toReturn;
	}

	/* Method to fetch all the EventLog Rule ruleIDs and returns as a Vector */
	public Vector getAllEventLogRuleNameList() {
		// Returns every rule ID as a string, in ascending order. An error yields a partly filled
		// or empty vector.
		if (logFileProps == null) {
			fetchLogFileProps();// Fetching the value from DB
		}
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetAllEventLogRuleNamesID);
		ResultSet rs = null;
		Vector ruleList = new Vector();
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				ruleList.add(rs.getInt(1) + "");

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return ruleList;
	}

	/**
	 * Returns two index-aligned vectors: "list" with rule IDs and "displayList" with each rule
	 * name passed through NmsUtil.GetString. If the query throws, the returned Properties has
	 * neither key.
	 */
	public Properties getAllEventLogRuleNamesByLogID(int logID) {
		if (logFileProps == null) {
			fetchLogFileProps();// Fetching the value from DB
		}
		Properties toReturn = new Properties();
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetAllEventLogRuleNamesByID);
		ResultSet rs = null;
		Vector list = new Vector();
		Vector disList = new Vector();
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setInt(1, logID);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				list.add(rs.getInt(1) + "");
				disList.add(NmsUtil.GetString(rs.getString(2)));
			}
			// The vectors are stored only after the loop finishes, so callers such as
			// deleteCustomEventLogsAndRules get both keys or neither.
			toReturn.put("list", list);
			toReturn.put("displayList", disList);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return toReturn;
	}

	/**
	 * Unlike fetchLogFileProps, this reloads on every call and replaces the shared cache. It is
	 * the way to make getAllEventLogRules see newly added files.
	 */
	public Properties getLogFileProperties() {
		logFileProps = getLogFileProps();// Fetching the value from DB
		return logFileProps;
	}

	/* Method which fetches the IDs and values for EventLog Files from database */
	private Properties getLogFileProps() {
		// Always queries the table afresh. The ID, as a string, maps to the file name. Returns an
		// empty Properties if the query fails.
		Properties toReturn = new Properties();
		ResultSet rs = null;
		Statement stmt = null;
		try {
			String query = "select ID,logFile from EventLogFile";
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			rs = stmt.executeQuery(query);
			while (rs.next()) {
				toReturn.setProperty(rs.getInt(1) + "", rs.getString(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
		return toReturn;
	}

	/**
	 * Returns two index-aligned vectors: "list" with file IDs as strings and "displayList" with
	 * the raw file names, which are not passed through GetString as rule names are. On error
	 * neither key is set.
	 */
	public Properties getLogFiles() {
		Vector v1 = new Vector();
		Vector v2 = new Vector();
		Properties toReturn = new Properties();
		ResultSet rs = null;
		Statement stmt = null;
		try {
			String query = "select ID,logFile from EventLogFile";
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			rs = stmt.executeQuery(query);
			while (rs.next()) {
				v1.add(rs.getInt(1) + "");
				v2.add(rs.getString(2));
			}

			toReturn.put("list", v1);
			toReturn.put("displayList", v2);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
		return toReturn;
	}

	/*
	 * Fetches the list of ruleIDs which are associated to the device
	 * @param deviceName : NAME property of the Managed OpManagerObject
	 * @return toReturn : ArrayList of ruleIDs which are associated to the
	 * device
	 */
	public ArrayList getRulesForDevice(String deviceName) {
		// Returns the device's rule IDs as strings, read with getString. The list is empty when
		// none exist or the query fails.
		ArrayList toReturn = new ArrayList();
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetRulesForDeviceID);
		ResultSet rs = null;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, deviceName);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				toReturn.add(rs.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return toReturn;
	}

	/*
	 * Fetches the list of devices which are associated to the rule
	 * @param ruleID : ID of the rule
	 * @return toReturn : Properties with the device names under "list" and
	 * their display names under "displayList"
	 */
	public Properties getDevicesForRules(String ruleID) {

		// Returns index-aligned "list" and "displayList" vectors. Both keys are always set, even
		// when the ID does not parse or the query fails, in which case the vectors are empty.
		Properties toReturn = new Properties();
		Vector list = new Vector();
		Vector displayList = new Vector();
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevices);
		ResultSet rs = null;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setInt(1, Integer.parseInt(ruleID));
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				String name = rs.getString(1);
				String displayName = rs.getString(2);
				list.add(name);
				displayList.add(displayName);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}

		toReturn.put("list", list);
		toReturn.put("displayList", displayList);
		return toReturn;

	}

	/*
	 * Fetches a Properties Object which will be containing device name as key
	 * and scheduled period as its value which are active for scheduling
	 * @return toReturn : Properties object with devicename as key and scheuling
	 * period as its value
	 */
	public Properties getActiveDevices() {
		// The period integer is stored as text, for example dev1 mapped to "300". Only rows whose
		// active column is the text 'true' are included.
		Properties toReturn = new Properties();
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetActiveDevicesID);
		ResultSet rs = null;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				toReturn.setProperty(rs.getString(1), rs.getInt(2) + "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return toReturn;
	}

	/*
	 * Method to added device Details when a device is added in EventLogDevice
	 * Table
	 * @param deviceProp : Properties object containing the values to be updated
	 * for the corresponding Devicename
	 */
	public void addDeviceDetails(Properties deviceProp) {
		// Needs all four keys: deviceName, active, period and lastPolledTime. A missing or
		// non-numeric period or lastPolledTime throws inside the try, and no row is inserted.
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForAddDeviceDetailsID);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, deviceProp.getProperty("deviceName"));
			preparedStmt.setString(2, deviceProp.getProperty("active"));
			preparedStmt.setInt(3, Integer.parseInt(deviceProp.getProperty("period")));
			preparedStmt.setLong(4, Long.parseLong(deviceProp.getProperty("lastPolledTime")));
			NmsUtil.relapi.executeUpdate(preparedStmt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
	}

	/*
	 * Method to add device details to runnables table
	 * @param deviceName : Name of the device for which runnables to be updated
	 * @param timeVal : Time value to be scheduled for the device
	 */
	public void addIntoRunnable(String deviceName, long timeVal) {
		// Plain insert with no existence check. addOrUpdateEventLogRunnables calls isInRunnable
		// first and picks updateInRunnable instead when a row exists.
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForAddIntoRunnableID);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, deviceName);
			preparedStmt.setLong(2, timeVal);
			NmsUtil.relapi.executeUpdate(preparedStmt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
	}

	/*
	 * Method to update the scheduled time of a device in runnables table
	 * @param deviceName : Name of the device for which runnables to be updated
	 * @param timeVal : Time value to be scheduled for the device
	 */

	public void updateInRunnable(String deviceName, long timeVal) {
		// The time is bound first and the name second, matching "set timeVal=? where
		// deviceName=?".
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForUpdateInRunnableID);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setLong(1, timeVal);
			preparedStmt.setString(2, deviceName);
			NmsUtil.relapi.executeUpdate(preparedStmt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
	}

	/*
	 * Method to delete the time value added in Runnables table for the device
	 * @param deviceName : Name of the device to be removed
	 */
	public void deleteFromRunnable(String deviceName) {
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForDeleteFromRunnableID);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, deviceName);
			NmsUtil.relapi.executeUpdate(preparedStmt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
	}

	/* Method to delete deviceDetails for the given Devicename */
	public void deleteDeviceDetails(String deviceName) {
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForDeleteDeviceDetailsID);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, deviceName);
			NmsUtil.relapi.executeUpdate(preparedStmt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
	}

	/**
	 * The argument is spliced unchanged into the IN list, so it must already be quoted and
	 * comma-separated, as in 'dev1','dev2'. The same holds for the two list deletes below.
	 */
	public void deleteDeviceDetailsList(String deviceList) {
		executeUpdate("delete from EventLogDeviceInfo where deviceName in (" + deviceList + ")");
	}

	/* Method to delete the rule associations of the given device */
	public void deleteRuleAssociationForDevice(String deviceName) {
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForDeleteRuleAssociationToDevID);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, deviceName);
			NmsUtil.relapi.executeUpdate(preparedStmt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
	}

	public void deleteRuleAssociationForDevices(String deviceList) {
		executeUpdate("delete from DeviceToEventLogRuleMap where deviceName in (" + deviceList + ")");
	}

	public void deleteDevicesFromRunnable(String deviceList) {
		executeUpdate("delete from EventLogRunnable where deviceName in (" + deviceList + ")");
	}

	/*
	 * Method to update the deviceDetails properties for the given Devicename
	 * @param deviceProp : A Properties object with keys as [active, period,
	 * deviceName]
	 */
	public void updateDeviceDetails(Properties deviceProp) {
		// Needs the keys active, period and deviceName. lastPolledTime is left unchanged. A
		// non-numeric period skips the update and prints the error.
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForUpdateDeviceDetailsID);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, deviceProp.getProperty("active"));
			preparedStmt.setInt(2, Integer.parseInt(deviceProp.getProperty("period")));
			preparedStmt.setString(3, deviceProp.getProperty("deviceName"));
			NmsUtil.relapi.executeUpdate(preparedStmt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
	}

	/* Method to update the lastPolledTime for the given Devicename */
	public void updateLastPolledTime(String deviceName, long timeVal) {
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForUpdateLastPolledTimeID);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setLong(1, timeVal);
			preparedStmt.setString(2, deviceName);

			NmsUtil.relapi.executeUpdate(preparedStmt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
	}

	/*
	 * Fetches the deviceDetails for the given Devicename
	 * @param deviceName : Name of the device for which details are to be
	 * fetched
	 * @return toReturn : Properties object with active, period and deviceName,
	 * or null if the device is not found
	 */
	public Properties getDeviceDetails(String deviceName) {
		// Returns active, period and deviceName, or null when the device has no EventLogDeviceInfo
		// row. lastPolledTime is not included, so passing the result to updateDeviceDetails does
		// not need it.
		Properties toReturn = null;
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDeviceDetailsID);
		ResultSet rs = null;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, deviceName);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			if (rs.next()) {
				toReturn = new Properties();
				toReturn.setProperty("active", rs.getString(1));
				toReturn.setProperty("period", rs.getInt(2) + "");
				toReturn.setProperty("deviceName", deviceName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return toReturn;
	}

	/*
	 * Checks whether an event log rule with the given name already exists
	 * @param name : Name of the rule
	 * @return toRet : Whether the rule exists in db or not
	 */
	public boolean isEventRulePresent(String name) {
		// Uses the operator chosen in initialize, which is case-insensitive on PostgreSQL. Any
		// returned row means true. An exception leaves false.
		boolean toRet = false;
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForCheckRuleID);
		ResultSet rs = null;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, name);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			if (rs.next()) {
				toRet = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return toRet;
	}

	/*
	 * Fetches a derived value whether the device exists in EventLogRunnable
	 * @param name : Name of the device
	 * @return toRet : Whether device existence in EventLogRunnable db or not
	 */
	public boolean isInRunnable(String name) {
		// True when at least one EventLogRunnable row exists for the device.
		boolean toRet = false;
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForCheckRunnableID);
		ResultSet rs = null;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, name);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			if (rs.next()) {
				toRet = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return toRet;
	}

	/*
	 * Method to check whether a device can be scheduled i.e both device is
	 * active and managed
	 * @param name : Name of the device
	 * @return toRet : Whether the device is both active and managed
	 */
	public boolean canBeScheduled(String name) {
		// True only when the joined row has active equal to "true" and MANAGED equal to "true". A
		// null in either column throws inside the try, and the method returns false.
		boolean toRet = false;
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForCheckStateID);
		ResultSet rs = null;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, name);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			if (rs.next()) {// Check whether device is Active as well as
							// Managed
				toRet = rs.getString(1).equals("true") && rs.getString(2).equals("true");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return toRet;
	}

	/*
	 * Method to get scheduled devices in corresponding range
	 * @param startTime : Time value with which the devices be greater than the
	 * any device in schedule
	 * @param endTime : Time value with which the devices be less than the any
	 * device in schedule
	 * @return toReturn : devicenames are returned as ArrayList
	 */
	public ArrayList getScheduledDevicesInRange(long startTime, long endTime) {
		// Binds the window bounds and the excluded agent type "MON-AGENT". Device names come back
		// earliest timeVal first.
		ArrayList toReturn = new ArrayList();
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetScheduledDevicesID);
		ResultSet rs = null;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setLong(1, startTime);
			preparedStmt.setLong(2, endTime);
			preparedStmt.setString(3, "MON-AGENT");
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				toReturn.add(rs.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return toReturn;
	}

	/*
	 * Get complete details of a device
	 * @param deviceName : Name of the device of the device
	 * @return toReturn : DeviceDetails object with the details fetched from DB
	 */
	public DeviceDetails getCompleteDeviceDetails(String deviceName) {
		// HRDetails is the root table, joined on AGENTNAME to EventLogDeviceInfo.deviceName and to
		// Node.NAME. The filter is on EventLogDeviceInfo.deviceName. Only the first HRDetails row
		// is used. Returns null when no row matches or the query throws.
		DeviceDetails toReturn = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("HRDetails"));
			selectQuery.addSelectColumn(new Column("EventLogDeviceInfo", "*"));
			selectQuery.addSelectColumn(new Column("HRDetails", "*"));
			selectQuery.addSelectColumn(new Column("Node", "*"));
			selectQuery.addJoin(new Join("HRDetails", "EventLogDeviceInfo", new String[] { "AGENTNAME" }, new String[] { "deviceName" },
					2));
			selectQuery.addJoin(new Join("HRDetails", "Node", new String[] { "AGENTNAME" }, new String[] { "NAME" }, 2));
			selectQuery.setCriteria(new Criteria(new Column("EventLogDeviceInfo", "deviceName"), deviceName, 0));
			DataObject dataObj = DataAccess.get(selectQuery);
			Iterator itr = dataObj.getRows("HRDetails");
			if (itr.hasNext()) {
				Row row = (Row) itr.next();
				Row eventLogRow = dataObj.getRow("EventLogDeviceInfo", row);
				Row nodeRow = dataObj.getRow("Node", row);
				toReturn = new DeviceDetails();
				toReturn.setDeviceName(deviceName);
				// The casts assume the persistence layer returns Integer for period and Long for
				// lastPolledTime.
				toReturn.setPeriod((Integer) eventLogRow.get("period"));
				toReturn.setLastPolledTime((Long) eventLogRow.get("lastPolledTime"));
				// USERNAME and PASSWORD come from the HRDetails row, and DNSNAME from the joined
				// Node row.
				toReturn.setUserName((String) row.get("USERNAME"));
				toReturn.setPassword((String) row.get("PASSWORD"));
				toReturn.setDNSName((String) nodeRow.get("DNSNAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	/*
	 * updates the value to all rows as timeVal for lastPolledTime
	 * @param timeVal : Updated value for lastPolledTime
	 */
	public boolean setLastPolledTime(long timeVal) {
		// No WHERE clause, so every device's lastPolledTime is set to the same value. Returns
		// false if the statement throws.
		return executeUpdate("update EventLogDeviceInfo set lastPolledTime=" + timeVal);
	}

	public boolean clearRunnables() {
		// Empties the whole schedule table. The result reports only whether the statement ran
		// without an exception.
		return executeUpdate("delete from EventLogRunnable");
	}

	/**
	 * Runs a literal SQL text on a pooled connection and closes the statement. Returns false on
	 * any exception.
	 */
	private boolean executeUpdate(String query) {
		Statement stmt = null;
		boolean toRet = true;
		try {
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			stmt.executeUpdate(query);
		} catch (Exception e) {
			e.printStackTrace();
			toRet = false;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
		return toRet;
	}

	public boolean isFreshStart() {
		return isFreshStart;
	}

	// Method to fetch whether Table is empty or not, i.e, whether a fresh start
	// or not and setting corresponding value.
	private void updateFreshStart() {
		// One existing EventLogFile row is enough to mark a restart. If the query throws,
		// isFreshStart stays true, and initialize then skips loading counters and the cache.
		ResultSet rs = null;
		Statement stmt = null;
		String query = "select ID from EventLogFile";
		try {
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			rs = stmt.executeQuery(query);
			if (rs.next()) {
				isFreshStart = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the CATEGORY of the named OpManagerObject, or null when the device is not found or
	 * the query fails.
	 */
	public String getCategoryForDevice(String deviceName) {
		String toRet = null;
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetCategoryID);
		ResultSet rs = null;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, deviceName);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			if (rs.next()) {
				toRet = rs.getString(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return toRet;
	}

	/**
	 * Order matters here. The file's rule IDs are read before the rules are deleted, because
	 * afterwards the lookup would find none. The file and its rules are then deleted and
	 * forwarded, and finally each rule's device links are removed locally. The method returns true
	 * in every case.
	 */
	public boolean deleteCustomEventLogsAndRules(int logFileID) {
		Properties prop = getAllEventLogRuleNamesByLogID(logFileID);
		// If the lookup failed, this is null and the loop below throws a NullPointerException to
		// the caller.
		Vector rulesList = (Vector) prop.get("list");

		// deleteCustomEventLogFile returns true on every path, so the rules of the file are always
		// deleted next.
		if (deleteCustomEventLogFile(logFileID)) {
			deleteRulesAssociatedWithFile(logFileID);
		}
		for (Enumeration ruleElements = rulesList.elements(); ruleElements.hasMoreElements();) {
			// Entries are rule IDs stored as strings by getAllEventLogRuleNamesByLogID and are
			// parsed back to int.
			int ruleId = Integer.parseInt(ruleElements.nextElement().toString());
			deleteAssociation(ruleId);
		}

		return true;
	}

	/**
	 * Deletes the file row and forwards the same delete as literal SQL with the "delete"
	 * operation. Returns true whether or not the delete succeeded.
	 */
	private boolean deleteCustomEventLogFile(int logFileID) {
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToDeleteEventLogFile);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setInt(1, logFileID);
			NmsUtil.relapi.executeUpdate(preparedStmt);
			String query = "delete from EventLogFile where ID=" + logFileID;
			sendUpdateDeleteDataToAll(query, 324, "delete");
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return true;
	}

	/**
	 * Deletes every rule whose logFileID matches and forwards that delete. Returns true on every
	 * path.
	 */
	private boolean deleteRulesAssociatedWithFile(int logFileID) {
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToDeleteRulesAssociatedToFile);
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setInt(1, logFileID);
			NmsUtil.relapi.executeUpdate(preparedStmt);
			String query = "delete from EventLogRule where logFileID=" + logFileID;
			sendUpdateDeleteDataToAll(query, 324, "delete");
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		} finally {
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return true;
	}

	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeLiteral(String value) {
		// String.valueOf turns null into the text "null", so a null field becomes 'null' in the
		// forwarded SQL. For "App's", the result is "App''s".
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * With flag true nothing is sent. Otherwise it builds <QueryEvent probeID=... Attribute=...
	 * Value=...><Element Query=.../></QueryEvent>, adds regionID when the server role is 2,
	 * converts the root to the transport DataObject and sends it as "add". Send failures are
	 * logged through DISTERR and not thrown, so the local change stands.
	 */
	public void sendDataToAll(String qry, boolean flag, String attrib, String value) {

		if (!flag) {
			Document doc = XmlParseUtil.createNewDocument();
			Element root = doc.createElement("QueryEvent");
			root.setAttribute("probeID", NmsUtil.getBatch_StartID() + "");
			if (NmsUtil.getServerRole() == 2) {
				String region = NOCServerCommAPI.getInstance().getRegionID();
				root.setAttribute("regionID", region);
			}
			root.setAttribute("Attribute", attrib);
			root.setAttribute("Value", value);
			doc.appendChild(root);
			Element request = doc.createElement("Element");
			request.setAttribute("Query", qry);
			root.appendChild(request);
			com.me.opmanager.extranet.remote.communication.fw.DataObject sendDo = DataObjectUtil.getDataObject(root);
			try {

				GetModuleListener.getInstance().sendData("add", sendDo, 323, null);
			} catch (Exception e) {
				DistributedLogManager.DISTERR.fail("Unable to notify Event Log Addition to CENTRAL SERVER : " + e.getMessage(), e);

			}

		}

	}

	/**
	 * Same envelope as sendDataToAll, but with no flag check and with an Operation attribute in
	 * place of Attribute and Value. The caller supplies both the module ID and the operation
	 * string.
	 */
	public void sendUpdateDeleteDataToAll(String qry, int moduleID, String operation) {

		Document doc = XmlParseUtil.createNewDocument();
		Element root = doc.createElement("QueryEvent");
		root.setAttribute("probeID", NmsUtil.getBatch_StartID() + "");
		if (NmsUtil.getServerRole() == 2) {
			String region = NOCServerCommAPI.getInstance().getRegionID();
			root.setAttribute("regionID", region);
		}
		root.setAttribute("Operation", operation);
		doc.appendChild(root);
		Element request = doc.createElement("Element");
		request.setAttribute("Query", qry);
		root.appendChild(request);
		com.me.opmanager.extranet.remote.communication.fw.DataObject sendDo = DataObjectUtil.getDataObject(root);
		try {
			GetModuleListener.getInstance().sendData(operation, sendDo, moduleID, null);
		} catch (Exception e) {
			DistributedLogManager.DISTERR.fail("Unable to notify Event log Update/Delete to CENTRAL SERVER : " + e.getMessage(), e);
		}
	}

	/**
	 * Each property becomes an attribute of the Element node, under the same key. The order of the
	 * keys follows the Properties enumeration and is not fixed.
	 */
	public void sendUpdateDeleteDataToAll(Properties props, int moduleID, String operation) {

		Document doc = XmlParseUtil.createNewDocument();
		Element root = doc.createElement("QueryEvent");
		root.setAttribute("probeID", NmsUtil.getBatch_StartID() + "");
		if (NmsUtil.getServerRole() == 2) {
			String region = NOCServerCommAPI.getInstance().getRegionID();
			root.setAttribute("regionID", region);
		}

		root.setAttribute("Operation", operation);
		doc.appendChild(root);
		Element request = doc.createElement("Element");
		Enumeration en = props.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			request.setAttribute(key, props.getProperty(key));
		}
		root.appendChild(request);
		com.me.opmanager.extranet.remote.communication.fw.DataObject sendDo = DataObjectUtil.getDataObject(root);
		try {

			GetModuleListener.getInstance().sendData(operation, sendDo, moduleID, null);
		} catch (Exception e) {
			DistributedLogManager.DISTERR.fail("Unable to notify Event log Update/Delete to CENTRAL SERVER : " + e.getMessage(), e);

		}
	}

	/**
	 * Loads every rule joined with its log file into one persistence DataObject, sorted by
	 * logFileID and then by ID, both ascending. Query errors are thrown to the caller.
	 */
	public DataObject getEventLogRules() throws Exception {
		String[] logFileIds = { "logFileID" };
		String[] ids = { "ID" };
		SelectQuery selQ = new SelectQueryImpl(new Table("EventLogRule"));
		selQ.addSelectColumn(new Column("EventLogRule", "*"));
		selQ.addSelectColumn(new Column("EventLogFile", "*"));
		selQ.addJoin(new Join("EventLogRule", "EventLogFile", logFileIds, ids, 1));
		List sortColumns = new ArrayList();
		sortColumns.add(new SortColumn("EventLogRule", "logFileID", true));
		sortColumns.add(new SortColumn("EventLogRule", "ID", true));

		selQ.addSortColumns(sortColumns);

		return DataAccess.get(selQ);
	}

	/**
	 * Same join, filtered to the rule IDs given in templateIds and not sorted. Errors are thrown
	 * to the caller.
	 */
	public DataObject getEventLogRules(Object templateIds) throws Exception {
		String[] logFileIds = { "logFileID" };
		String[] ids = { "ID" };
		SelectQuery selQ = new SelectQueryImpl(new Table("EventLogRule"));
		selQ.addSelectColumn(new Column("EventLogRule", "*"));
		selQ.addSelectColumn(new Column("EventLogFile", "*"));
		selQ.addJoin(new Join("EventLogRule", "EventLogFile", logFileIds, ids, 1));
		selQ.setCriteria(new Criteria(new Column("EventLogRule", "ID"), templateIds, 8));

		return DataAccess.get(selQ);
	}

	/**
	 * Applies one rule to the devices in addedList and removes it from those in removedList, then
	 * sums up the outcome in "status" and a resource key under "response". selectedList is not
	 * read. On any exception escaping the loops, status is "false" and no response key is set.
	 */
	public Properties bulkEventLogAssociation(String selectedKey, Vector selectedList, Vector addedList, Vector removedList) {

		boolean hasWMICreds = false;
		boolean hasNoWMICreds = false;
		boolean dissociateSuccess = false;
		boolean dissociateFailure = false;
		boolean associateSuccess = false;
		boolean associateFailure = false;
		Properties ret = new Properties();
		try {
			// A missing rule makes getRuleObject return null, so getName throws here and the catch
			// reports status false before any device is changed.
			String ruleName = getRuleObject(Integer.parseInt(selectedKey)).getName();
			if (!addedList.isEmpty()) {
				for (Enumeration en = addedList.elements(); en.hasMoreElements();) {
					String deviceName = (String) en.nextElement();
					Properties deviceAttributes = new Properties();
					OpManagerObject obj = APIUtil.getInstance().getMO(deviceName);
					// Devices not known as managed objects are skipped without setting any flag,
					// so they count neither as a success nor as a missing credential.
					if (obj == null) {
						continue;
					}
					HRDetails hrDetails = HostResourceAPI.getInstance().getObject(deviceName, obj.getType());
					// A device without HRDetails counts as lacking WMI credentials and is not
					// linked.
					if (hrDetails == null) {
						hasNoWMICreds = true;
						continue;
					}
					hasWMICreds = true;
					if (assignRuleToDevice(deviceName, Integer.parseInt(selectedKey))) {
						associateSuccess = true;
						// Scheduling runs only after the link was written successfully.
						addOrUpdateEventLogRunnables(deviceName);
					} else {
						associateFailure = true;
					}
				}
			}
			for (Enumeration en = removedList.elements(); en.hasMoreElements();) {
				String deviceName = (String) en.nextElement();
				Properties deviceAttributes = new Properties();
				if (removeRuleFromDevice(deviceName, Integer.parseInt(selectedKey))) {
					dissociateSuccess = true;
				} else {
					dissociateFailure = true;
				}
			}
			// Status starts as "true" and is overwritten by the failure branches below.
			ret.setProperty("status", "true");
			// Removal only: partial when some removals worked and some failed. If none worked,
			// both status and response report failure.
			if (addedList.isEmpty() && !removedList.isEmpty()) {
				if (dissociateSuccess && dissociateFailure) {
					ret.setProperty("response", "webclient.api.eventlogrule.dissociate.partial");
				} else if (dissociateSuccess) {
					ret.setProperty("response", "webclient.api.eventlogrule.dissociate.success");
				} else {
					ret.setProperty("status", "false");
					ret.setProperty("response", "webclient.api.eventlogrule.dissociate.failure");
				}
			} else if (!addedList.isEmpty() && removedList.isEmpty()) {
				if (associateSuccess && associateFailure) {
					ret.setProperty("response", "webclient.api.eventlogrule.associate.partial");
				} else if (associateSuccess) {
					if (hasWMICreds && hasNoWMICreds) {
						ret.setProperty("response", "webclient.api.eventlogrule.associate.partial.nocredential");
					} else {
						ret.setProperty("response", "webclient.eventlog.associated");
					}
				} else {
					// No successful link at all. Any failed insert gives the plain failure key.
					// Otherwise every device lacked credentials or was unknown, which gives the
					// no-credential key.
					if (associateFailure) {
						ret.setProperty("status", "false");
						ret.setProperty("response", "webclient.api.eventlogrule.associate.failure");
					} else {
						ret.setProperty("status", "false");
						ret.setProperty("response", "webclient.api.eventlogrule.associate.failure.nocredential");
					}
				}
			} else if (!addedList.isEmpty() && !removedList.isEmpty()) {
				// With both lists non-empty, removal results do not change the response. Failure
				// is reported only when no link succeeded and some device lacked credentials.
				if (associateSuccess || !hasNoWMICreds) {
					ret.setProperty("response", "webclient.eventlog.associated");
				} else {
					ret.setProperty("status", "false");
					ret.setProperty("response", "webclient.api.eventlogrule.associate.failure.nocredential");
				}
			} else {
				// Both lists empty: nothing was done, and the success key is returned.
				ret.setProperty("response", "webclient.eventlog.associated");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret.setProperty("status", "false");
		}
		return ret;
	}

	/**
	 * obj.getType() is called without a null check, so the device must resolve through
	 * APIUtil.getMO or a NullPointerException reaches the caller. A device without HRDetails is
	 * left untouched.
	 */
	public void addOrUpdateEventLogRunnables(String deviceName) throws Exception {
		OpManagerObject obj = APIUtil.getInstance().getMO(deviceName);
		HRDetails hrDetails = HostResourceAPI.getInstance().getObject(deviceName, obj.getType());
		if (hrDetails == null) {
			return;
		}
		Properties deviceDetails = getDeviceDetails(deviceName);
		if (deviceDetails == null) {
			deviceDetails = new Properties();
			deviceDetails.setProperty("deviceName", deviceName);
			// First-time defaults: a period of 300, active set to true and lastPolledTime set to
			// now.
			deviceDetails.setProperty("period", "300");
			deviceDetails.setProperty("active", "true");
			deviceDetails.setProperty("lastPolledTime", System.currentTimeMillis() + "");
			addDeviceDetails(deviceDetails);// adding device details for the
											// first time

		} else {
			// An existing record keeps its period and is forced back to active.
			// updateDeviceDetails writes active and period only.
			deviceDetails.setProperty("active", "true");
			getInstance().updateDeviceDetails(deviceDetails);// updating device
																// details and
																// set active as
																// true
		}
		// A device is queued only when it is active and managed. The next run is set one period
		// ahead: with period 300 it is now plus 300 * 1000 = 300000 ms. An existing
		// EventLogRunnable row is updated instead of inserting a duplicate.
		if (getInstance().canBeScheduled(deviceName)) {
			if (getInstance().isInRunnable(deviceName)) {
				getInstance().updateInRunnable(deviceName,
						System.currentTimeMillis() + Integer.parseInt(deviceDetails.getProperty("period")) * 1000);
			} else {
				addIntoRunnable(deviceName, System.currentTimeMillis() + Integer.parseInt(deviceDetails.getProperty("period")) * 1000);
			}
		}
		// The scheduler is switched on even when this device was not queued.
		EventLogScheduler.getInstance().setActive(true);
	}

	/**
	 * Looks up the display name through TopoAPI, which is fetched on first use and kept in
	 * topoApi. Returns "" when the object is not found or the lookup throws.
	 */
	private String getDisplayName(String name) {
		String toReturn = "";
		try {
			if (topoApi == null) {
				topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			}
			ManagedObject mObj = topoApi.getByName(name);
			if (mObj != null) {
				toReturn = mObj.getDisplayName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * Builds a log file name to event ID set map for the device. Rows come sorted, and the linked
	 * map and sets keep that order. Duplicate event IDs from different rules collapse into one
	 * entry. The variable ruleID holds the eventid column here.
	 */
	public Map getMonitoredLogFilesAndEventIDForDevice(String deviceName) {
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToOptimizedPoll);
		ResultSet rs = null;
		Map<String, Set<String>> assocatedLogsAndRules = new LinkedHashMap<String, Set<String>>();
		String logFileName = null;
		String ruleID = null;
		Set<String> assocatedEventIds = null;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, deviceName);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				logFileName = rs.getString(1);
				ruleID = rs.getString(2);
				// A blank eventid becomes "ALL". Rows for Application with 1000, blank and 1000
				// again give Application → {1000, ALL}, in whatever order the database sorted
				// them.
				if ("".equals(ruleID.trim()))
				{
					ruleID ="ALL";
				}
				// Get-or-create for the per-file set, which is stored in the map before the ID is
				// added.
				if (assocatedLogsAndRules.containsKey(logFileName)) {
					assocatedEventIds = assocatedLogsAndRules.get(logFileName);
				} else {
					assocatedEventIds = new LinkedHashSet<String>();
					assocatedLogsAndRules.put(logFileName, assocatedEventIds);
				}

				assocatedEventIds.add(ruleID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return assocatedLogsAndRules;
	}
	
	/**
	 * Checks for the name through a persistence-layer query instead of the prepared statement used
	 * by isEventRulePresent. It is true when any EventLogRule row matches, and false when none
	 * match or the query throws.
	 */
	public boolean checkRuleNameAlreadyExists(String ruleName) {
            try {
        	SelectQuery sq = new SelectQueryImpl(new Table("EventLogRule"));
        	sq.addSelectColumn(new Column("EventLogRule","*"));
        	Criteria selCrit = new Criteria(new Column("EventLogRule","name"),ruleName, 0,false);
        	sq.setCriteria(selCrit);
        	DataObject dobj = DataAccess.get(sq);
        	if(!dobj.isEmpty())
        	    return true;
        	return false;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return false;
	}
}
