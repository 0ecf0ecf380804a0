/*
 * Keeps syslog rules, collector ports, facility names and forwarding destinations in the database,
 * and mirrors the rules in a static in-memory cache. A lazily created singleton fills the cache
 * when it is built: getSysLogRulesObject reads the rule table with its rearm and advanced tables
 * joined, sorted by alert severity, and cacheRules turns each row into a SysLogObject in
 * arrListRules. The rule write methods change the database and notify GetModuleListener. The
 * delete and update methods remove the cached entry in place, while addSysLogObjectIntoList swaps
 * in a severity-ordered copy from binarySearchAndAdd. The forwarding and status methods edit
 * FORWARDDETAILS and STATUSDEFINITION and then pass the change to SysLogProcessUtil. Most failures
 * are printed and turned into null, empty, default or false results.
 */
package com.adventnet.me.opmanager.server.syslog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The raw collections hold SysLogObject, Properties, Hashtable and String values, so every read
 * from them is an unchecked cast.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SysLogDBUtil {
	// Shared rule cache. It is replaced wholesale by updateSyslogRulesCache, initializeRules and
	// addSysLogObjectIntoList, but edited in place by the delete and update methods. A reference
	// taken earlier therefore sees the in-place removals but not the replacements.
	public static ArrayList arrListRules = new ArrayList();
	// The single instance, created on first use by getInstance.
	private static SysLogDBUtil handle = null;
	// Ids of statements registered with NmsUtil.relapi. Of these, only prepareStmtForGetEntityID
	// is assigned, in initialize, and CheckAlertTable reads it.
	private static int prepareStmtForGetSysLogRules, prepareStmtForGetFacilities, prepareStmtForGetPort,
			prepareStmtForGetEntityID;
	// Obtained when the instance is built. getSysLogPort and addSysLogPortInDB go through it,
	// while most other methods use the static DataAccess calls.
	Persistence persistence = (Persistence) NCMLookupUtil.getInstance().getPersistence();

	// Registers the entity lookup statement, then loads the rule cache. The constructor only runs
	// from getInstance, so both happen once.
	private SysLogDBUtil() {
		initialize();
		initializeRules();
	}
	
	// The list must be reset first because cacheRules appends to arrListRules rather than to a
	// fresh list. Without the reset, every reload would duplicate each rule.
	public void updateSyslogRulesCache() {
		arrListRules = new ArrayList();
		initializeRules();
	}

	private void initialize() {
		String sqlStringForGetEntity = new String("select ENTITY from Alert where ENTITY=?");
		this.prepareStmtForGetEntityID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetEntity);
	}

	// Synchronized so that concurrent first calls build only one instance. The first caller pays
	// for the database read of all rules.
	public static synchronized SysLogDBUtil getInstance() {
		if (handle == null) {
			handle = new SysLogDBUtil();
		}
		return (handle);
	}

	// Returns all columns of the rules whose RULENAME matches the argument, or null if the query
	// throws.
	public DataObject CheckForRuleNames(String ruleNameFromClient) {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("SYSLOGRULESLIST"));
		selectQuery.addSelectColumn(new Column("SYSLOGRULESLIST", "*"));
		Criteria crit = new Criteria(new Column("SYSLOGRULESLIST", "RULENAME"), ruleNameFromClient, 0, false);
		selectQuery.setCriteria(crit);
		DataObject ruleName = null;
		try {
			ruleName = DataAccess.get(selectQuery);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return (ruleName);
	}

	// Builds one Properties per rule, ordered by rule name ascending. If a row fails, the rules
	// read so far are returned.
	public ArrayList getSYSLogRules() {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("SYSLOGRULESLIST"));
		selectQuery.addSelectColumn(new Column("SYSLOGRULESLIST", "RULEID"));
		selectQuery.addSelectColumn(new Column("SYSLOGRULESLIST", "RULENAME"));
		selectQuery.addSortColumn(new SortColumn("SYSLOGRULESLIST", "RULENAME", true));
		ArrayList toRet = new ArrayList();
		try {
			DataObject ruledo = DataAccess.get(selectQuery);
			Row rulerow;
			Properties prop;
			// The add sits in the loop's update clause, so it runs after the body has filled prop
			// for the row just read.
			for (Iterator itr = ruledo.getRows("SYSLOGRULESLIST"); itr.hasNext(); toRet.add(prop)) {
				rulerow = (Row) itr.next();
				prop = new Properties();
				// Concatenating with "" turns a null id into the text "null". The name's toString,
				// by contrast, throws on null and ends the loop with the rules read so far.
				prop.setProperty("RuleId", rulerow.get(1) + "");
				prop.setProperty("RuleName", rulerow.get(2).toString());
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return (toRet);
	}

	// Replaces the shared list with a new copy that has the rule inserted. A list already handed
	// out by getRulesInArray is left unchanged.
	public void addSysLogObjectIntoList(SysLogObject ruleObj) {
		arrListRules = binarySearchAndAdd(arrListRules, ruleObj);
	}

	// Inserts the rule into a copy of the list, keeping it ordered by alert severity.
	public static ArrayList binarySearchAndAdd(ArrayList arrListRules, SysLogObject ruleObj) {
		// Works on a shallow clone, and an empty list simply receives the rule. Example: inserting
		// severity 4 into [1, 3, 5] gives mid 1 holding 3 < 4, so low becomes 2. Then mid 2 holds
		// 5 > 4, so high becomes 1. Now low - high is 1, and the rule goes in at index 2, giving
		// [1, 3, 4, 5].
		ArrayList tempList = (ArrayList) arrListRules.clone();
		int ruleArraySize = tempList.size();
		if (ruleArraySize <= 0) {
			tempList.add(ruleObj);
			return (tempList);
		}
		int low = 0;
		int high = ruleArraySize - 1;
		while (low <= high) {
			int current = (low + high) / 2;
			Integer value = new Integer(((SysLogObject)tempList.get(current)).getAlertSeverity());
			if (value.compareTo(new Integer(ruleObj.getAlertSeverity())) < 0) {
				low = current + 1;
			} else {
				// This branch is reached with value >= new severity, so it handles the equal case.
				// The rule goes in at the midpoint, ahead of the equal entry found there. Example:
				// inserting 3 into [1, 3, 5] lands at index 1.
				if (value.compareTo(new Integer(ruleObj.getAlertSeverity())) <= 0) {
					tempList.add(current, ruleObj);
					return (tempList);
				}

				high = current - 1;
			}
			// Once the window closes, low is the first index whose severity is above the new one.
			// Example: inserting 9 into [1, 3, 5] ends with low at 3, so the rule is appended.
			if (low > high && low - high == 1) {
				tempList.add(low, ruleObj);
				return (tempList);
			}
			if (high < 0) {
				tempList.add(0, ruleObj);
				return (tempList);
			}
			if (low > high) {
				tempList.add(ruleObj);
				return (tempList);
			}
		}
		return (tempList);
	}

	// Reads one rule by id, with its optional advanced and rearm rows joined. On failure it
	// returns the empty WritableDataObject created here, not null.
	public DataObject getSysLogRuleObjectToModify(long ruleid) {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("SYSLOGRULESLIST"));
		selectQuery.addSelectColumn(new Column("SYSLOGRULESLIST", "*"));
		selectQuery.addSelectColumn(new Column("SYSLOGREARMRULES", "*"));
		selectQuery.addSelectColumn(new Column("SYSLOGADVANCERULES", "*"));
		Join join = new Join("SYSLOGRULESLIST", "SYSLOGADVANCERULES", new String[] { "RULEID" },
				new String[] { "RULEID" }, 1);
		Join join1 = new Join("SYSLOGRULESLIST", "SYSLOGREARMRULES", new String[] { "RULEID" },
				new String[] { "RULEID" }, 1);
		Criteria crit = new Criteria(new Column("SYSLOGRULESLIST", "RULEID"), new Long(ruleid), 0, false);
		selectQuery.addJoin(join);
		selectQuery.addJoin(join1);
		selectQuery.setCriteria(crit);
		SysLogObject ruleObj = new SysLogObject();
		DataObject ruleDO = new WritableDataObject();
		try {
			ruleDO = DataAccess.get(selectQuery);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return (ruleDO);
	}

	// Deletes the rule rows by id, notifies GetModuleListener with the same criteria, then drops
	// the cached entry. An exception at any step is printed, and the later steps are skipped.
	public void deleteSysLogObject(Long ruleid) {
		Criteria crit = new Criteria(new Column("SYSLOGRULESLIST", "RULEID"), ruleid, 0);
		try {
			DataAccess.delete(crit);
			GetModuleListener.getInstance().sendData("delete", crit, 322, null);
			SysLogObject ruleObj = new SysLogObject();
			ruleObj.setRuleID(ruleid);
			// ArrayList.remove(Object) matches through SysLogObject.equals against a probe that
			// carries only the rule id. It edits the shared list in place.
			if (arrListRules.remove(ruleObj)) {
				System.out.println("RuleObject of Ruleid" + ruleid + "is successfully removed");
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	// Returns the facility id and name rows as a DataObject, or null when the query fails.
	public DataObject getSysLogFacilitiesDO() {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("SYSLOGFACILITIES"));
		selectQuery.addSelectColumn(new Column("SYSLOGFACILITIES", "FACILITYID"));
		selectQuery.addSelectColumn(new Column("SYSLOGFACILITIES", "FACILITYNAME"));
		try {
			DataObject facilitydo = DataAccess.get(selectQuery);
			return (facilitydo);
		} catch (Exception ee) {
			ee.printStackTrace();
			return (null);
		}
	}

	// Maps the string form of each facility id to its name, in the order the rows come back. The
	// put runs in the loop's update clause, after each row is read.
	public Map getFacilities() {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("SYSLOGFACILITIES"));
		selectQuery.addSelectColumn(new Column("SYSLOGFACILITIES", "FACILITYID"));
		selectQuery.addSelectColumn(new Column("SYSLOGFACILITIES", "FACILITYNAME"));
		Map facilityMap = new LinkedHashMap();
		try {
			DataObject facilitydo = DataAccess.get(selectQuery);
			Row facilityrow;
			for (Iterator itr = facilitydo.getRows("SYSLOGFACILITIES"); itr
					.hasNext(); facilityMap.put(facilityrow.get(1).toString(), (String) facilityrow.get(2))) {
				facilityrow = (Row) itr.next();
			}

		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return (facilityMap);
	}

	// Lists the configured collector ports as strings. When NmsUtil.getServerRole() returns 1, an
	// empty array is returned without a query.
	public String[] getSysLogPort() {
		if (NmsUtil.getServerRole() == 1) {
			return new String[0];
		}
		try {
			DataObject syslogPortDO = (DataObject) persistence.get("SyslogCollectors", (Criteria) null);

			// A size of -1 is treated as no rows, giving an empty array.
			int size = syslogPortDO.size("SyslogCollectors");
			String[] portArr = new String[size == -1 ? 0 : size];
			int i = 0;
			Row portrow;
			for (Iterator itr = syslogPortDO.getRows("SyslogCollectors"); itr
					.hasNext(); portArr[(i++)] = ((Long) portrow.get("PORT")).toString()) {
				portrow = (Row) itr.next();
			}

			return portArr;
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		// Reached only when reading the ports throws. It falls back to 514, the standard syslog
		// port.
		return new String[] { "514" };
	}

	// Replaces all collector rows with one row per entry. Example: {"514", "1514"} yields
	// SysLogServer-0 on 514 and SysLogServer-1 on 1514, both marked UP.
	public void addSysLogPortInDB(String[] portArr) {
		DataObject portdo = null;
		TreeSet set = new TreeSet();
		boolean status = true;
		Row syslogParamRow = null;
		try {
			// The old rows are removed before any entry is parsed. A non-numeric port therefore
			// throws before persistence.add and leaves the table with no collector rows.
			deletePortsFromTable();
			portdo = new WritableDataObject();
			DataObject SyslogParamsDO = new WritableDataObject();
			for (int i = 0; i < portArr.length; i++) {
				// A repeated port still gets its own row, because the set does not filter entries.
				status = set.add(portArr[i]);
				syslogParamRow = new Row("SyslogCollectors");
				syslogParamRow.set("SYSLOGSERVERNAME", "SysLogServer-" + i);
				syslogParamRow.set("PORT", Long.valueOf(Long.parseLong(portArr[i])));
				syslogParamRow.set("STATUS", "UP");

				SyslogParamsDO.addRow(syslogParamRow);
			}

			persistence.add(SyslogParamsDO);
			// Firewall exceptions for the new ports are requested only when neither NmsUtil.isFWA
			// nor NmsUtil.isFWADistributed is set.
			if (!NmsUtil.isFWA && !NmsUtil.isFWADistributed) {
				RESTApiQueryUtil.getInstance().addFirewallExceptionForSyslogServerPorts();
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	// Clears every row with a plain SQL delete through NmsUtil.relapi. Failures are printed and
	// not rethrown, so addSysLogPortInDB carries on regardless.
	public void deletePortsFromTable() {
		String sqlStringForGetCategory = new String("delete from SYSLOGCOLLECTORS");
		try {
			NmsUtil.relapi.execute(sqlStringForGetCategory);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Sorted ascending by alert severity, so the cache built from it starts in the order
	// binarySearchAndAdd keeps. Returns null on failure.
	public DataObject getSysLogRulesObject() {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("SYSLOGRULESLIST"));
			selectQuery.addSelectColumn(new Column("SYSLOGRULESLIST", "*"));
			selectQuery.addSelectColumn(new Column("SYSLOGREARMRULES", "*"));
			selectQuery.addSelectColumn(new Column("SYSLOGADVANCERULES", "*"));
			selectQuery.addSortColumn(new SortColumn("SYSLOGRULESLIST", "ALERTSEVERITY", true));
			Join join = new Join("SYSLOGRULESLIST", "SYSLOGADVANCERULES", new String[] { "RULEID" },
					new String[] { "RULEID" }, 1);
			Join join1 = new Join("SYSLOGRULESLIST", "SYSLOGREARMRULES", new String[] { "RULEID" },
					new String[] { "RULEID" }, 1);
			selectQuery.addJoin(join);
			selectQuery.addJoin(join1);
			return DataAccess.get(selectQuery);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return (null);
	}

	// If getSysLogRulesObject returns null, cacheRules fails on its first call and returns the
	// list unchanged.
	private void initializeRules() {
		try {
			DataObject sysDataObj = getSysLogRulesObject();
			arrListRules = cacheRules(sysDataObj);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	// Hands out the live shared list, not a copy.
	public ArrayList getRulesInArray() {
		return (arrListRules);
	}

	// Appends to the static arrListRules and returns it, so the caller must have emptied the list
	// beforehand. The first row that throws, for example through a null flag column, stops the
	// loop, and the rules already added remain.
	private ArrayList cacheRules(DataObject sysDO) {
		SysLogObject ruleObj = null;
		try {
			Iterator baseIt = sysDO.getRows("SYSLOGRULESLIST");
			while (baseIt.hasNext()) {
				ruleObj = new SysLogObject();
				ArrayList severityList = new ArrayList();
				ArrayList rearmSeverityList = new ArrayList();
				Row baseRow = (Row) baseIt.next();
				ruleObj.setRuleID((Long) baseRow.get("RULEID"));
				ruleObj.setRuleName(baseRow.get("RULENAME").toString());
				ruleObj.setDescription(baseRow.get("DESCRIPTION").toString());

				ruleObj.setFacilityID(baseRow.get("FACILITYID").toString());
				// Each true flag adds its column name, always in order from EMERGENCY to DEBUG.
				// addSysLogRuleIntoTable writes these names back upper-cased as column names, so
				// the two must stay in step.
				if (((Boolean) baseRow.get("EMERGENCY")).booleanValue()) {
					severityList.add("EMERGENCY");
				}
				if (((Boolean) baseRow.get("ALERT")).booleanValue()) {
					severityList.add("ALERT");
				}
				if (((Boolean) baseRow.get("CRITICAL")).booleanValue()) {
					severityList.add("CRITICAL");
				}
				if (((Boolean) baseRow.get("ERROR")).booleanValue()) {
					severityList.add("ERROR");
				}
				if (((Boolean) baseRow.get("WARNING")).booleanValue()) {
					severityList.add("WARNING");
				}
				if (((Boolean) baseRow.get("NOTICE")).booleanValue()) {
					severityList.add("NOTICE");
				}
				if (((Boolean) baseRow.get("INFORMATION")).booleanValue()) {
					severityList.add("INFORMATION");
				}
				if (((Boolean) baseRow.get("DEBUG")).booleanValue()) {
					severityList.add("DEBUG");
				}
				ruleObj.setMatchString(baseRow.get("MATCHSTRING").toString());

				ruleObj.setAlertSeverity(Integer.parseInt(baseRow.get("ALERTSEVERITY").toString()));
				ruleObj.setAlarmMessage(baseRow.get("ALARMMESSAGE").toString());

				ruleObj.setSeverityList(severityList);

				Row tempRow;
				// Rearm data is set only when a joined rearm row exists for this rule. Otherwise
				// the rearm fields keep whatever a new SysLogObject holds.
				if ((tempRow = sysDO.getRow("SYSLOGREARMRULES", baseRow)) != null) {
					ruleObj.setRearmFacilityID(tempRow.get("REARMFACILITYID").toString());
					if (((Boolean) tempRow.get("REARMEMERGENCY")).booleanValue()) {
						rearmSeverityList.add("EMERGENCY");
					}
					if (((Boolean) tempRow.get("REARMALERT")).booleanValue()) {
						rearmSeverityList.add("ALERT");
					}
					if (((Boolean) tempRow.get("REARMCRITICAL")).booleanValue()) {
						rearmSeverityList.add("CRITICAL");
					}
					if (((Boolean) tempRow.get("REARMERROR")).booleanValue()) {
						rearmSeverityList.add("ERROR");
					}
					if (((Boolean) tempRow.get("REARMWARNING")).booleanValue()) {
						rearmSeverityList.add("WARNING");
					}
					if (((Boolean) tempRow.get("REARMNOTICE")).booleanValue()) {
						rearmSeverityList.add("NOTICE");
					}
					if (((Boolean) tempRow.get("REARMINFORMATION")).booleanValue()) {
						rearmSeverityList.add("INFORMATION");
					}
					if (((Boolean) tempRow.get("REARMDEBUG")).booleanValue()) {
						rearmSeverityList.add("DEBUG");
					}
					ruleObj.setRearmMatchString(tempRow.get("REARMMATCHSTRING").toString());
					ruleObj.setRearmSeverityList(rearmSeverityList);
				}
				// Time interval and consecutive time come only from an advanced row. Rules without
				// one keep the object's initial values.
				if ((tempRow = sysDO.getRow("SYSLOGADVANCERULES", baseRow)) != null) {
					ruleObj.setTimeInterval(Integer.parseInt(tempRow.get("TIMEINTERVAL").toString()));
					ruleObj.setConsecutiveTime(Integer.parseInt(tempRow.get("CONSECUTIVETIME").toString()));
				}
				arrListRules.add(ruleObj);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return (arrListRules);
	}

	// True when at least one Alert row has this ENTITY. The pooled statement is returned in
	// finally, so it goes back even when the query fails, and a close error on the result set is
	// ignored.
	public boolean CheckAlertTable(String entity) {
		boolean toRet = false;

		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetEntityID);
		ResultSet rs = null;
		PreparedStatement preparedStmt = ps.getPreparedStatement();
		try {
			preparedStmt.setString(1, entity);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			toRet = rs.next();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception localException1) {
				}
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return (toRet);
	}

	// Builds the base row and the optional child rows in one DataObject, adds them together, then
	// notifies GetModuleListener. Example: a severity list of "error" and "warning" sets the ERROR
	// and WARNING columns true; the other flags are not set here.
	public Long addSysLogRuleIntoTable(SysLogObject ruleObj) {
		DataObject ruleDO = new WritableDataObject();
		Row rulerow = new Row("SYSLOGRULESLIST");
		try {
			rulerow.set("RULENAME", ruleObj.getRuleName());
			rulerow.set("DESCRIPTION", ruleObj.getDescription());
			rulerow.set("FACILITYID", Integer.valueOf(Integer.parseInt(ruleObj.getFacilityID())));
			Iterator itr = ruleObj.getSeverityList().iterator();
			while (itr.hasNext()) {
				String severityStr = (String) itr.next();
				rulerow.set(severityStr.toUpperCase(), Boolean.valueOf(true));
			}
			rulerow.set("MATCHSTRING", ruleObj.getMatchString());
			rulerow.set("ALERTSEVERITY", new Integer(ruleObj.getAlertSeverity()));
			rulerow.set("ALARMMESSAGE", ruleObj.getAlarmMessage());

			ruleDO.addRow(rulerow);
			// An advanced row is written only for a nonzero consecutive time, and a rearm row only
			// when a rearm severity list is present. A non-numeric rearm facility id throws before
			// DataAccess.add, so nothing is added.
			if (ruleObj.getConsecutiveTime() != 0) {
				Row advanceRule = new Row("SYSLOGADVANCERULES");
				// Child rows copy RULEID from the new base row, so all three rows refer to the
				// same rule within this DataObject.
				advanceRule.set("RULEID", rulerow.get("RULEID"));
				advanceRule.set("CONSECUTIVETIME", new Integer(ruleObj.getConsecutiveTime()));
				advanceRule.set("TIMEINTERVAL", new Integer(ruleObj.getTimeInterval()));
				ruleDO.addRow(advanceRule);
			}
			if (ruleObj.getRearmSeverityList() != null) {
				Row rearmRule = new Row("SYSLOGREARMRULES");
				rearmRule.set("RULEID", rulerow.get("RULEID"));
				rearmRule.set("REARMFACILITYID", Integer.valueOf(Integer.parseInt(ruleObj.getRearmFacilityID())));
				Iterator itr1 = ruleObj.getRearmSeverityList().iterator();
				while (itr1.hasNext()) {
					String rearmSeverityStr = (String) itr1.next();
					rearmRule.set("REARM" + rearmSeverityStr.toUpperCase(), Boolean.valueOf(true));
				}
				rearmRule.set("REARMMATCHSTRING", ruleObj.getRearmMatchString());
				ruleDO.addRow(rearmRule);
			}
			DataAccess.add(ruleDO);

			GetModuleListener.getInstance().sendData("add", ruleDO, 322, null);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		// Also reached after a failure, in which case it returns whatever RULEID the row holds at
		// that point.
		return ((Long) rulerow.get("RULEID"));
	}

	// Drops the cached copy, then rewrites the rule's rows in the database. It returns false only
	// if the database step throws. The updated rule is not added back to arrListRules here.
	public boolean updateSysLogRuleIntoTable(Long ruleid, SysLogObject ruleObj) {
		boolean ruleUpdated = true;
		Iterator itr = arrListRules.iterator();
		while (itr.hasNext()) {
			SysLogObject ruleObjInList = (SysLogObject) itr.next();
			if (ruleObjInList.equals(ruleObj)) {
				arrListRules.remove(ruleObjInList);
				System.out.println(
						"Successfully removed the rule object from the arraylist" + ruleObjInList.toString());
				// Leaving the loop right after remove keeps the iterator from touching the
				// modified list, which would throw ConcurrentModificationException.
				break;
			}
		}
		SelectQuery selectQuery = new SelectQueryImpl(new Table("SYSLOGRULESLIST"));
		selectQuery.addSelectColumn(new Column("SYSLOGRULESLIST", "*"));
		selectQuery.addSelectColumn(new Column("SYSLOGREARMRULES", "*"));
		selectQuery.addSelectColumn(new Column("SYSLOGADVANCERULES", "*"));
		Join join = new Join("SYSLOGRULESLIST", "SYSLOGADVANCERULES", new String[] { "RULEID" },
				new String[] { "RULEID" }, 1);
		Join join1 = new Join("SYSLOGRULESLIST", "SYSLOGREARMRULES", new String[] { "RULEID" },
				new String[] { "RULEID" }, 1);
		Criteria crit = new Criteria(new Column("SYSLOGRULESLIST", "RULEID"), ruleid, 0);
		selectQuery.addJoin(join);
		selectQuery.addJoin(join1);
		selectQuery.setCriteria(crit);
		try {
			DataObject ruleDO = DataAccess.get(selectQuery);
			// A fresh row keyed by ruleid replaces the fetched base row through updateRow. An
			// unparseable facility id throws here, and nothing is written.
			Row rulerow = new Row("SYSLOGRULESLIST");
			rulerow.set("RULEID", ruleid);
			rulerow.set("RULENAME", ruleObj.getRuleName());
			rulerow.set("DESCRIPTION", ruleObj.getDescription());
			rulerow.set("FACILITYID", Integer.valueOf(Integer.parseInt(ruleObj.getFacilityID())));
			Iterator itr1 = ruleObj.getSeverityList().iterator();
			while (itr1.hasNext()) {
				String severityStr = (String) itr1.next();
				rulerow.set(severityStr.toUpperCase(), Boolean.valueOf(true));
			}
			rulerow.set("MATCHSTRING", ruleObj.getMatchString());
			rulerow.set("ALERTSEVERITY", new Integer(ruleObj.getAlertSeverity()));
			rulerow.set("ALARMMESSAGE", ruleObj.getAlarmMessage());

			ruleDO.updateRow(rulerow);
			// The advanced row is updated if present, added if missing, or deleted when the
			// consecutive time is 0. The rearm block below follows the same pattern, keyed on the
			// rearm list being non-null.
			if (ruleObj.getConsecutiveTime() != 0) {
				Row advanceRule = new Row("SYSLOGADVANCERULES");
				advanceRule.set("RULEID", rulerow.get("RULEID"));
				advanceRule.set("CONSECUTIVETIME", new Integer(ruleObj.getConsecutiveTime()));
				advanceRule.set("TIMEINTERVAL", new Integer(ruleObj.getTimeInterval()));
				Row tempRow;
				if ((tempRow = ruleDO.getRow("SYSLOGADVANCERULES", rulerow)) != null)
					ruleDO.updateRow(advanceRule);
				else {
					ruleDO.addRow(advanceRule);
				}
			} else if (ruleDO.getRow("SYSLOGADVANCERULES") != null) {
				ruleDO.deleteRow(ruleDO.getRow("SYSLOGADVANCERULES"));
			}
			if (ruleObj.getRearmSeverityList() != null) {
				Row rearmRule = new Row("SYSLOGREARMRULES");
				rearmRule.set("RULEID", rulerow.get("RULEID"));
				rearmRule.set("REARMFACILITYID", Integer.valueOf(Integer.parseInt(ruleObj.getRearmFacilityID())));
				Iterator itr2 = ruleObj.getRearmSeverityList().iterator();
				while (itr2.hasNext()) {
					String rearmSeverityStr = (String) itr2.next();
					rearmRule.set("REARM" + rearmSeverityStr.toUpperCase(), Boolean.valueOf(true));
				}
				rearmRule.set("REARMMATCHSTRING", ruleObj.getRearmMatchString());
				Row tempRow;
				if ((tempRow = ruleDO.getRow("SYSLOGREARMRULES", rulerow)) != null)
					ruleDO.updateRow(rearmRule);
				else {
					ruleDO.addRow(rearmRule);
				}
			} else if (ruleDO.getRow("SYSLOGREARMRULES") != null) {
				ruleDO.deleteRow(ruleDO.getRow("SYSLOGREARMRULES"));
			}

			// The clone is taken before DataAccess.update, and it is the clone that
			// GetModuleListener receives.
			DataObject cloneDO = (DataObject) ruleDO.clone();
			DataAccess.update(ruleDO);

			GetModuleListener.getInstance().sendData("update", cloneDO, 220, null);
		} catch (Exception ee) {
			ruleUpdated = false;
			ee.printStackTrace();
		}
		return (ruleUpdated);
	}

	// Returns all rule ids as strings. A null id becomes "null" through the concatenation.
	public Vector getSysLogRuleID() {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("SYSLOGRULESLIST"));
		selectQuery.addSelectColumn(new Column("SYSLOGRULESLIST", "*"));
		Vector toReturn = new Vector();
		try {
			DataObject ruleDO = DataAccess.get(selectQuery);
			Row rulerow;
			for (Iterator itr = ruleDO.getRows("SYSLOGRULESLIST"); itr.hasNext(); toReturn
					.add(rulerow.get("RULEID") + "")) {
				rulerow = (Row) itr.next();
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return (toReturn);
	}

	// Removes the destinations matching host and port, whatever their TYPE, then calls
	// SysLogProcessUtil.setSysLogForwarderDetails. Returns true only when both steps finish
	// without exception.
	public boolean deleteSysLogForward(String destHost, Long destPort) {
		try {
			Criteria delCrit = new Criteria(new Column("FORWARDDETAILS", "DESTINATIONHOST"), destHost, 0)
					.and(new Criteria(new Column("FORWARDDETAILS", "DESTINATIONPORT"), destPort, 0));
			DataAccess.delete(delCrit);
			SysLogProcessUtil.getInstance().setSysLogForwarderDetails();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// Adds one SYSLOG destination, then calls SysLogProcessUtil.setSysLogForwarderDetails. A
	// failed add returns false and skips that call.
	public boolean addSysLogForward(String destHost, Long destPort) {
		DataObject dObj = new WritableDataObject();
		try {
			Row sysLogRow = new Row("FORWARDDETAILS");
			sysLogRow.set("DESTINATIONHOST", destHost);
			sysLogRow.set("DESTINATIONPORT", destPort);
			sysLogRow.set("TYPE", "SYSLOG");
			dObj.addRow(sysLogRow);
			DataAccess.add(dObj);
			SysLogProcessUtil.getInstance().setSysLogForwarderDetails();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// editDestHost and editDestPort select the existing SYSLOG row, while destHost and destPort
	// give its new values. A missing or non-numeric destPort makes Integer.parseInt throw, so
	// nothing is updated and false is returned.
	public boolean updateSysLogForward(Properties destProps) {
		try {
			Criteria crit = new Criteria(new Column("FORWARDDETAILS", "DESTINATIONHOST"),
					destProps.getProperty("editDestHost"), 0)
							.and(new Column("FORWARDDETAILS", "DESTINATIONPORT"),
									destProps.getProperty("editDestPort"), 0)
							.and(new Column("FORWARDDETAILS", "TYPE"), "SYSLOG", 0);

			UpdateQuery updateQuery = new UpdateQueryImpl("FORWARDDETAILS");
			updateQuery.setCriteria(crit);
			updateQuery.setUpdateColumn("DESTINATIONHOST", destProps.getProperty("destHost"));
			updateQuery.setUpdateColumn("DESTINATIONPORT", Integer.parseInt(destProps.getProperty("destPort")));

			DataAccess.update(updateQuery);
			SysLogProcessUtil.getInstance().setSysLogForwarderDetails();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// Works like getSysLogForwardUIDetails, but drops a destination on a local host whose port is
	// one of this server's own collector ports. Example: a local destination on port 514 is left
	// out while getSysLogPort returns {"514"}.
	public Vector getSysLogForwarderDetails() {
		Vector mgrList = new Vector();
		try {
			Criteria crit = new Criteria(new Column("FORWARDDETAILS", "TYPE"), "SYSLOG", 0);
			DataObject dObj = DataAccess.get("FORWARDDETAILS", crit);
			Row sysLogFwdRow = null;
			Hashtable destMap = null;
			Iterator ite = dObj.getRows("FORWARDDETAILS");
			while (ite.hasNext()) {
				boolean portExists = false;
				destMap = new Hashtable();
				sysLogFwdRow = (Row) ite.next();
				String hostName = (String) sysLogFwdRow.get("DESTINATIONHOST");
				String portNum = String.valueOf(sysLogFwdRow.get("DESTINATIONPORT"));
				boolean isLocalHost = OpmCommonUtil.isResourceLocalHost(hostName);
				if (isLocalHost) {
					String[] ports = getSysLogPort();
					// Both sides of the comparison are strings, since the port was turned into
					// text with String.valueOf.
					portExists = Arrays.asList(ports).contains(portNum);
				}
				if (!portExists) {
					destMap.put("Dest_Addr", hostName);
					destMap.put("Dest_Port", portNum);
					mgrList.add(destMap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mgrList;
	}

	// Returns every SYSLOG destination with its host and port, without local-port filtering.
	public Vector getSysLogForwardUIDetails() {
		Vector mgrList = new Vector();
		try {
			Criteria crit = new Criteria(new Column("FORWARDDETAILS", "TYPE"), "SYSLOG", 0);
			DataObject dObj = DataAccess.get("FORWARDDETAILS", crit);
			Row sysLogFwdRow = null;
			Hashtable destMap = null;
			Iterator ite = dObj.getRows("FORWARDDETAILS");
			while (ite.hasNext()) {
				sysLogFwdRow = (Row) ite.next();
				destMap = new Hashtable();
				destMap.put("Dest_Addr", (String) sysLogFwdRow.get("DESTINATIONHOST"));
				destMap.put("Dest_Port", String.valueOf(sysLogFwdRow.get("DESTINATIONPORT")));
				mgrList.add(destMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mgrList;
	}

	// Boolean.parseBoolean stores true only for "true" in any letter case; any other text stores
	// false. The raw string is still passed to SysLogProcessUtil. Example: "yes" stores false but
	// passes "yes" on.
	public boolean changeForwardStatus(String status) {
		try {
			Criteria crit = new Criteria(new Column("STATUSDEFINITION", "NAME"), "SYSLOG", 0);
			UpdateQuery updateQuery = new UpdateQueryImpl("STATUSDEFINITION");
			updateQuery.setCriteria(crit);
			updateQuery.setUpdateColumn("STATUS", Boolean.parseBoolean(status));
			DataAccess.update(updateQuery);
			SysLogProcessUtil.getInstance().setSysLogForwardStatus(status);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// Null when no SYSLOG status row exists or the read fails. "false" when the row's STATUS is
	// null.
	public String getSysLogForwardStatus() {
		String status = null;
		try {
			Criteria crit = new Criteria(new Column("STATUSDEFINITION", "NAME"), "SYSLOG", 0);
			DataObject dObj = DataAccess.get("STATUSDEFINITION", crit);
			if (dObj.isEmpty()) {
				return status;
			}
			Row sdRow = dObj.getRow("STATUSDEFINITION");
			Boolean filterStatus = (Boolean) sdRow.get("STATUS");
			status = filterStatus != null ? filterStatus.toString() : "false";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	// Unlike getFacilities, the keys are Integer ids and the rows are sorted by id ascending. A
	// non-Integer id stops the loop, and the entries read so far are returned.
	public Map getSysLogFacilitiesMap() {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("SYSLOGFACILITIES"));
		selectQuery.addSelectColumn(new Column("SYSLOGFACILITIES", "FACILITYID"));
		selectQuery.addSelectColumn(new Column("SYSLOGFACILITIES", "FACILITYNAME"));
		selectQuery.addSortColumn(new SortColumn("SYSLOGFACILITIES", "FACILITYID", true));
		Map facilityMap = new LinkedHashMap();
		try {
			DataObject facilitydo = DataAccess.get(selectQuery);
			Row facilityrow;
			for (Iterator itr = facilitydo.getRows("SYSLOGFACILITIES"); itr
					.hasNext(); facilityMap.put((Integer) facilityrow.get(1), (String) facilityrow.get(2))) {
				facilityrow = (Row) itr.next();
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return facilityMap;
	}
	
	// The name is trimmed before the lookup, and a lookup failure is thrown to the caller, whereas
	// a delete failure returns false. When several rows share the name, only the first row's id is
	// deleted.
	public boolean deleteSysLogRule(String ruleName) throws DataAccessException {
		Criteria ruleCrit = new Criteria(new Column("SYSLOGRULESLIST", "RULENAME"), ruleName.trim(), 0);
		DataObject dObj = DataAccess.get("SYSLOGRULESLIST", ruleCrit);
		if (dObj == null || dObj.isEmpty()) {
			return false;
		}
		Long ruleid = (Long) dObj.getRow("SYSLOGRULESLIST").get("RULEID");
		Criteria crit = new Criteria(new Column("SYSLOGRULESLIST", "RULEID"), ruleid, 0);
		try {
			DataAccess.delete(crit);
			GetModuleListener.getInstance().sendData("delete", crit, 322, null);
			SysLogObject ruleObj = new SysLogObject();
			ruleObj.setRuleID(ruleid);
			arrListRules.remove(ruleObj);
			return true;
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return false;
	}
	
	// Performs the same joined read as getSysLogRuleObjectToModify, but selects by name without
	// trimming it. Returns null when the query throws.
	public DataObject getSysLogRuleObject(String ruleName) {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("SYSLOGRULESLIST"));
		selectQuery.addSelectColumn(new Column("SYSLOGRULESLIST", "*"));
		selectQuery.addSelectColumn(new Column("SYSLOGREARMRULES", "*"));
		selectQuery.addSelectColumn(new Column("SYSLOGADVANCERULES", "*"));
		selectQuery.addJoin(
				new Join("SYSLOGRULESLIST", "SYSLOGADVANCERULES", new String[] { "RULEID" }, new String[] { "RULEID" }, 1));
		selectQuery.addJoin(
				new Join("SYSLOGRULESLIST", "SYSLOGREARMRULES", new String[] { "RULEID" }, new String[] { "RULEID" }, 1));
		selectQuery.setCriteria(new Criteria(new Column("SYSLOGRULESLIST", "RULENAME"), ruleName, 0, false));
		DataObject ruleDO = null;
		try {
			ruleDO = DataAccess.get(selectQuery);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ruleDO;
	}
}
