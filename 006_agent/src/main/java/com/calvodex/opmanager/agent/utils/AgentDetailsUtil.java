/*
 * Backs the server side of remote monitoring agents: it reads and updates agent rows (AgentObject)
 * and their device mappings (AgentVsMOMappings) through JDBC and the DataAccess query API, returns
 * them as Properties, maps and vectors, and builds the WMI query lists sent to agents. Uploaded
 * archives enter through processData(String), which moves and unpacks them and queues each .txt
 * entry on a FileDumperThread picked per agent key. Each thread parses the UTF-16LE JSON through
 * processData(File), jsonToMap and processJSONString, which routes the data to process, service,
 * file-monitor or WMI handlers. Every upload shares the static maps agentVsThreadNameMapping and
 * dumperThreadCache, the thread-id counter and dataProcessingThreadCount. Most lookups print or
 * log failures and return an empty result, null, false or the text "-1" instead of throwing.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorObject;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorUtil;
import com.adventnet.me.opmanager.server.process.ProcessPoller;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.service.NTServicesPoller;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcher;
import com.adventnet.me.opmanager.wmi.WMIServicesPoller;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.StartupUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentDataProcessor;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.AgentWMIProvider;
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
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mixes static query helpers with instance methods; the instance methods (upload processing, WMI
 * monitor lists) are reached through getInstance, whose private constructor is the only place the
 * dumper-thread limit is read from configuration.
 */
public class AgentDetailsUtil {

    /**
     * Single shared instance, created lazily by the synchronized getInstance so concurrent first
     * callers still end up with one object.
     */
    private static AgentDetailsUtil utilInstance = null;
    PollAPI pollAPI = null;

    /**
     * Shared expression evaluator that getWMIQueriesForDevice and deviceSpecificWMIMonitorList use
     * to turn a stored EXPRESSION into a postfix token vector; the static initializer creates it,
     * so it exists before any static method runs.
     */
    public static ExpressionEvaluator ee = null;

    static {
        ee = new ExpressionEvaluator();
    }

    //AgentKey Vs Thread Map
    public static Map agentVsThreadNameMapping = new LinkedHashMap();

    //Thread Cache
    public static Map dumperThreadCache = new LinkedHashMap();

    /**
     * Upper bound on the number of dumper threads and the wrap-around point of the round-robin
     * thread ids; stays at 10 unless the constructor finds another value in the configuration.
     */
    private static int dataProcessingThreadCount = 10;

    public static synchronized AgentDetailsUtil getInstance() {
        if (utilInstance == null) {
            utilInstance = new AgentDetailsUtil();
        }
        return utilInstance;
    }

    /**
     * A missing DATACOLLECTION_AGENT entry or -1 keeps the default of 10; any other Integer, for
     * example 4, becomes the limit, so at most threads ..._1 to ..._4 are created. The constructor
     * runs on the first getInstance call, and processData(String) is an instance method, so the
     * limit is in place before any thread is created.
     */
    private AgentDetailsUtil() {
        Integer threadCount = (Integer) OpmCommonUtil.getInstance().readTheConfFile().get("DATACOLLECTION_AGENT");
        if (threadCount != null && threadCount != -1) {
            dataProcessingThreadCount = threadCount;
        }
    }

    /**
     * Returns one Properties per joined agent/mapping/device row and pages with startIndex and
     * count in the dialect picked by the database name. For "mysql" and "postgresql" a LIMIT
     * clause does the paging. For "mssql" TOP count is used, and when startIndex is above zero the
     * first startIndex keys in orderBy order are excluded with a NOT IN subquery. Any other
     * database name leaves the query text empty, so execution fails, the error is printed and an
     * empty Vector is returned.
     */
    public static Vector getListOfAgent(String orderBy, int startIndex, int count) {
        Vector output = new Vector();
        ResultSet rs = null;
        // Only plain column lists are allowed in the ORDER BY clause
        if (orderBy != null && !orderBy.matches("[\\w.,\\s]*")) {
            orderBy = null;
        }
        try {
            StringBuffer query = new StringBuffer();
            String dbType = PureServerUtils.getDatabaseName();
            if (dbType.equalsIgnoreCase("mysql") || dbType.equalsIgnoreCase("postgresql")) {
                query.append("select * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID");
            } else if (dbType.equalsIgnoreCase("mssql"))
        {
            if (startIndex == 0) {
                query.append("Select Top ").append(count).append(" * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID");
            } else {
                query.append("Select Top ").append(count).append(" * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID where AgentObject.AGENTKEY NOT IN(Select Top ").append(startIndex).append(" AgentObject.AGENTKEY from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID LEFT JOIN ManagedObject ON AgentVsMOMappings.MOID = ManagedObject.MOID order by " + orderBy + ")");
            }
        }
            // ORDER BY is added only for a non-empty orderBy that passed the column-list check
            // above; a null or empty orderBy leaves row order to the database.
            if ((dbType.equalsIgnoreCase("mysql") || dbType.equalsIgnoreCase("postgresql") || dbType.equalsIgnoreCase("mssql")) && orderBy != null && !orderBy.equals("")) {
                query.append(" order by " + orderBy);
            }
            // A count of 0 means no LIMIT for the first two dialects. Worked example: startIndex
            // 20 and count 10 give "limit 20,10" on mysql and "limit 10 offset 20" on postgresql,
            // both selecting rows 21 to 30.
            if (count != 0) {
                if (dbType.equalsIgnoreCase("mysql")) {
                    query.append(" limit ").append(startIndex).append(",").append(count);
                } else if (dbType.equalsIgnoreCase("postgresql")) {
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
                // An agent with no mapping row yields SQL NULL here, which getLong reads as 0, not
                // -1, so such an agent still goes through the device lookup and keeps empty names
                // when no device has id 0.
                Long moid = rs.getLong("MOID");

                Long defaultMappingId = rs.getLong("DEFAULTMAPPINGID");

                String mappedDeviceName = "";
                String mappedDisplayName = "";
                // -1 is the value removeAgentMapping and removeDeviceMapping write for an unmapped
                // agent, so the lookup is skipped; for any other id the names stay empty strings
                // when getDevicePropsFromMoid finds no row.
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
                // STATUS codes are folded into a coarser severity text: "1" or "2" give "1", "3"
                // gives "2", "4" gives "3", and every other code, including "5" and "6", gives
                // "5". The label of the exact code is kept separately in statusMsg.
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
                agentProps.put("type", rs.getInt("TYPE"));
                agentProps.put("AGENT_VERSION", agentVersion);
                agentProps.put("AGENTUNIQUEID", agentUniqueId);
                agentProps.put("MOID", moid);
                // Prefixing "" turns each value into a String; a null name would be stored as the
                // text "null" instead of being passed as a null value to the Hashtable under
                // Properties, which rejects nulls.
                agentProps.put("mappedDeviceName", "" + mappedDeviceName);
                agentProps.put("mappedDisplayName", "" + mappedDisplayName);
                //Adding default mapping
                agentProps.put("DEFAULTMAPPINGID", "" + defaultMappingId);
                agentProps.put("defaultMappedDeviceName", "" + defaultMappedDeviceName);
                agentProps.put("defaultMappedDeviceDispName", "" + defaultMappedDeviceDispName);
                agentProps.put("statusMsg", "" + statusMsg);
                output.add(agentProps);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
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
     * Maps the numeric STATUS text to its label; codes outside 1 to 7 fall back to "Clear". The
     * text must parse as an int, so null or non-numeric input throws NumberFormatException to the
     * caller.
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
            case 6:
                return "Agent Crashed";
            case 7:
                return "Agent Removal Pending";
            default:
                return "Clear";
        }
    }

    /**
     * Returns the DISPLAYNAME of the first row for the id, with a null column becoming the text
     * "null". It returns "-1" when there is no row, when the query fails, or when the database
     * name is none of the three handled, since the query text then stays empty. Both dialect
     * branches build the same SQL.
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
            while (rs1.next()) {
                return rs1.getString("DISPLAYNAME") + "";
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
     * Looks up the MOID of the device whose NAME equals the argument exactly and returns it as
     * text; "-1" signals no row or a failure, which processJSONString checks for before loading
     * file monitors.
     */
    public static String getMOIDFromDeviceName(String name) {
        ResultSet rs1 = null;
        PreparedStatement stmt = null;
        try {
            StringBuffer query = new StringBuffer();
            query.append("select MOID from ManagedObject WHERE NAME = ?");			
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            stmt.setString(1, name);
            rs1 = stmt.executeQuery();
            while (rs1.next()) {
                return rs1.getString("MOID") + "";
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
			try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "-1";
    }

    /**
     * Fills displayName and deviceName from ManagedObject. With several rows the last one wins;
     * with none the Properties stays empty, which callers test through size() > 0. Errors are
     * printed and also give the empty or partial result.
     */
    public static Properties getDevicePropsFromMoid(Long moid) {
        Properties deviceProps = new Properties();
        ResultSet rs1 = null;
        try {
            StringBuffer query = new StringBuffer();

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
     * Points the agent's mapping row at a new device id, e.g. ("7", "42") sets MOID 42 on the row
     * whose AGENTID is 7. Blank arguments return false at once; a moid that is not a number fails
     * in Long.parseLong, is printed and returns false. True means the update call returned without
     * throwing.
     */
    public static boolean updateAgentMapping(String agentKey, String moid) {
        boolean res = false;
        if (agentKey == null || moid == null || agentKey.equals("") || moid.equals("")) {
            return res;
        }
        try {
            UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentVsMOMappings");
            updateAgentMap.setCriteria(new Criteria(new Column("AgentVsMOMappings", "AGENTID"),
                    agentKey, 0));
            updateAgentMap.setUpdateColumn("MOID", Long.parseLong(moid));
            DataAccess.update(updateAgentMap);
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Removes the agent's AgentObject row, then clears in-memory state keyed by the same text key:
     * session id, availability time and thread-name mapping, and recounts licenses. The dumper
     * thread stays in dumperThreadCache because threads are shared by agents; a later upload for
     * this key gets a thread chosen afresh. A non-numeric key fails in Long.parseLong before
     * anything is deleted and returns false.
     */
    public static boolean deleteAgentDetails(String agentKey) {
        boolean res = false;
        if (agentKey == null || agentKey.equals("")) {
            return res;
        }
        try {
			Long agentKeyLong =  Long.parseLong(agentKey);	
			DataAccess.delete("AgentObject", new Criteria(new Column("AgentObject", "AGENTKEY"), agentKeyLong, 0));	
            res = true;
            AgentConstants.agentKeyVsSessionId.remove(agentKey);
            AgentAvailabilityHandler.agentVsTimeMap.remove(agentKey);
            AgentUtil.updateAgentLicenseCount();
			//Removed from cache
			AgentDetailsUtil.agentVsThreadNameMapping.remove(agentKey);
            AgentLogger.printLog(1, "[AgentDetailsUtil::deleteAgentDetails]- Agent for agentKey:: " + agentKey + " has been deleted Successfully.");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns one agent's details under camel-case keys (agentKey, hostName, status and so on),
     * unlike the upper-case keys of getListOfAgent, and adds isMasterAgent. An empty Properties
     * means a blank key, no row, or an error such as a non-numeric key. The severity folding and
     * the -1 unmapped marker work as in getListOfAgent.
     */
    public static Properties getAgentDetails(String agentKey) {
        Properties outputProps = new Properties();
        if (agentKey == null || agentKey.equals("")) {
            return outputProps;
        }
        ResultSet rs = null;
		PreparedStatement stmt = null;
        try {
			StringBuffer query = new StringBuffer();
            query.append("select * from AgentObject LEFT JOIN AgentVsMOMappings ON AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID WHERE AgentObject.AGENTKEY=?");			

			stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
			stmt.setLong(1, Long.parseLong(agentKey));
			rs = stmt.executeQuery();
            while (rs.next()) {
                // If the join ever yields several rows, each pass overwrites the same keys, so the
                // last row's values are returned.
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
                outputProps.put("statusMsg", "" + getStatusMessage(rs.getString("STATUS")));
                outputProps.put("fullName", rs.getString("FULLNAME"));
                outputProps.put("lastUpdatedTime", rs.getLong("LASTUPDATEDTIME"));
                outputProps.put("lastUpdatedTimeStr", ReportUtil.getInstance().formatDefaultTime(rs.getLong("LASTUPDATEDTIME")));
                outputProps.put("timeDiff", rs.getLong("TIMEDIFF"));
                outputProps.put("isMasterAgent", rs.getString("ISMASTERAGENT"));
                outputProps.put("agentVersion", rs.getString("AGENT_VERSION"));
                outputProps.put("agentUniqueId", rs.getString("AGENTUNIQUEID"));
                outputProps.put("type", rs.getInt("TYPE"));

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
                outputProps.put("moIdDeviceName", "" + moIdDeviceName);
                outputProps.put("moIdDisplayName", "" + moIdDisplayName);
                outputProps.put("defaultMappingId", defaultMappingId);
                outputProps.put("defaultMappingDeviceName", "" + defaultMappingDeviceName);
                outputProps.put("defaultMappingDeviceDispName", "" + defaultMappingDeviceDispName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
			try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return outputProps;
    }

    /**
     * Reads AGENTSESSIONID of the matching AgentObject row through DataAccess; an empty string
     * means no row or a failure.
     */
    public static String getAgentSessionId(String agentKey) {
        String sessionId = "";
        try {
            Criteria criteria = new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0);
            DataObject dObj = DataAccess.get("AgentObject", criteria);
            if (dObj != null && !dObj.isEmpty()) {
                sessionId = (String) dObj.getRow("AgentObject").get("AGENTSESSIONID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionId;
    }

    /**
     * Lists agents whose mapping row holds MOID -1, as AGENTKEY to HOSTNAME in FULLNAME order,
     * which the LinkedHashMap keeps. Agents with no mapping row at all are left out by the inner
     * join.
     */
    public static Map getNotMappedAgentList() {
        Map devicesMap = new LinkedHashMap();
        ResultSet rs = null;
        String wmiDevQry = new String("select * from AgentObject join AgentVsMOMappings on AgentObject.AGENTKEY=AgentVsMOMappings.AGENTID and MOID = -1 ORDER BY FULLNAME");
        // The statement comes from the shared relapi pool by id and must be handed back with
        // returnPreparedStatement, which the finally block does even when the query fails.
        int prepareStmtForWMIDevicesQueryID = NmsUtil.relapi.getPreparedStatementID(wmiDevQry);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForWMIDevicesQueryID);
        try {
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
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return devicesMap;
    }

    /**
     * Lists devices whose vendor row matches the fixed vendor name in the query and whose MOID
     * appears in no mapping with a real id, as MOID to DISPLAYNAME sorted by display name. It uses
     * the same pooled-statement borrow and return pattern as getNotMappedAgentList.
     */
    public static Map getNotMappedDeviceList() {
        Map devicesMap = new LinkedHashMap();
        ResultSet rs = null;
        String wmiDevQry = new String("select MOID,DISPLAYNAME from ManagedObject join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME join VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID and MOID NOT IN (select MOID from AgentVsMOMappings where MOID != -1) where VENDORDETAILS.NAME='Microsoft' order by DISPLAYNAME");
        int prepareStmtForWMIDevicesQueryID = NmsUtil.relapi.getPreparedStatementID(wmiDevQry);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForWMIDevicesQueryID);
        try {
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
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return devicesMap;
    }

    /**
     * Computes pager values for a 1-based page number. With totalCount 25, limit 10 and
     * currentPage 0: page 0 becomes 1; maxPages is 25/10 = 2, plus 1 for the remainder, so 3;
     * nextPage is 2 and rows run 1 to 10. Page 3 gives previousPage 2 and rows 21 to 25, and page
     * 7 is first clamped to 3. A previousPage or nextPage of 0 means there is none.
     */
    public static Properties getPageParameters(int totalCount, int limit, int currentPage) {
        Properties pageParams = new Properties();
        // With no items every value is 0, including currentPage and NoOfPages, so callers cannot
        // tell page 1 from no page here.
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
            int maxPages = 1, previousPage = 0, nextPage = 0;
            if (currentPage == 0) {
                currentPage = 1;
            }
            int startLimit = 0, endLimit = 0;
            // Paging applies only when the items overflow one page. Otherwise, for example 8 items
            // with limit 10, the single page shows rows 1 to 8 whatever page was asked for.
            if (totalCount > limit) {
                maxPages = (int) (totalCount / limit);
                if ((totalCount % limit) != 0) {
                    maxPages = maxPages + 1;
                }
                if (currentPage > maxPages) {
                    currentPage = maxPages;
                }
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
                    startLimit = (previousPage * limit) + 1;
                    endLimit = startLimit + limit - 1;
                }
            } else {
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
    //used for generate FDThread Name
    private static int fDThreadId = 0;

    /**
     * Hands out thread ids 1 to dataProcessingThreadCount in a cycle; with a limit of 3,
     * successive calls give 1, 2, 3, 1, 2. The ids form the FileDumperThread names, so once the
     * limit is reached new agents are bound to names already in dumperThreadCache. The lock is on
     * the singleton, the only instance, so calls are serialised.
     */
    private synchronized int getFDThreadId() {
        if (fDThreadId < dataProcessingThreadCount) {
            fDThreadId++;
        } else {
            fDThreadId = 1;
        }
        return fDThreadId;
    }

    //Extracts the uploaded archive and hands each data file to a per-agent dumper thread
    public void processData(final String fileName) {
        // Holds the archive's location after moveFiles so the error handlers can delete it; it
        // stays null if moveFiles returned null.
        String fileToUnzip = null;
        try {
            // Extracted entries and the moved archive both live in agent/data/extracted under the
            // server root; its canonical form is the prefix that every entry path must start with.
            String filePath = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted";
            String canonicalDestinationFilepath = new File(filePath).getCanonicalPath();
            fileToUnzip = moveFiles(fileName);
            if (fileToUnzip != null) {
                final ZipFile zipfile = new ZipFile(fileToUnzip);
                // Entry names are collected first and then handled one by one; only names ending
                // in .txt are extracted, and all other entries are ignored.
                final Vector archiveContents = new Vector();
                Enumeration en = zipfile.entries();
                while (en.hasMoreElements()) {
                    archiveContents.addElement(((ZipEntry) en.nextElement()).getName());
                }
                for (int i = 0; i < archiveContents.size(); i++) {
                    String fileToLoad = (String) archiveContents.get(i);
                    if (fileToLoad.endsWith(".txt")) { //No I18N
						String filenameWithPath = filePath + File.separator + fileToLoad;
                        File f = new File(filenameWithPath);
						String canonicalDestinationFile = f.getCanonicalPath();
						// An entry name such as ../x.txt resolves outside the extraction directory
						// and throws. The outer catch then stops work on the remaining entries and
						// deletes the archive.
						if ((!canonicalDestinationFile.startsWith(canonicalDestinationFilepath + File.separator))) {
                            throw new Exception("Zip Entry name is outside of the target directory: " + fileToLoad);
                        }
                        // Only the name is carried in the new ZipEntry. unzip writes to the
                        // canonical directory plus that name, the same file f points at, so
                        // f.exists() below tells whether extraction produced the file.
                        unzip(zipfile, new ZipEntry(fileToLoad), canonicalDestinationFilepath);
                        //Dump the data
                        //Name --> AgentKey = fileName.split("_")[1]
                        //Get the thread based on this
                        if (f.exists()) {
                            try {
                                // The agent key is the second underscore-separated part of the
                                // entry name: an entry named data_1234_5.txt gives 1234. A name
                                // without an underscore throws ArrayIndexOutOfBoundsException,
                                // which the catch below handles by deleting the extracted file.
                                String agentKey = fileToLoad.split("_")[1];
                                //AgentKey cannot be null but still
                                if (agentKey != null) {
                                    String threadName = (String) agentVsThreadNameMapping.get(agentKey);
                                    FileDumperThread thread = null;
									//Check here if the cache has already reached it's maxsize
                                    if ((threadName == null) && (dumperThreadCache.size() < dataProcessingThreadCount)) {
                                        thread = new FileDumperThread("OPMAgent_FileDumperThread_" + getFDThreadId());
										thread.addToFilesList(canonicalDestinationFile);
										agentVsThreadNameMapping.put(agentKey, thread.getName());
                                        dumperThreadCache.put(thread.getName(), thread);
                                        thread.start();
                                    } else {
										//This else will be executed when dataprocessingthreadcont reached the dumperthreadcache.size
										//After reach the max we need to find a thread which is mapped to the current agentKey. if it is not present, just take any thread whichever is available based on the threadId.
                                        if (threadName == null) {
                                            threadName = "OPMAgent_FileDumperThread_" + getFDThreadId();
                                            agentVsThreadNameMapping.put(agentKey, threadName);
                                        }
                                        thread = (FileDumperThread) dumperThreadCache.get(threadName);
										thread.addToFilesList(canonicalDestinationFile);
										// notifyAll must hold the monitor the thread waits on; it
										// wakes the thread if it has drained its queue and is
										// waiting.
										synchronized (thread.waitForFilesToAdd) {
                                            thread.waitForFilesToAdd.notifyAll();
                                        }
                                    }
                                } else {
                                    boolean success = getInstance().processData(f);
                                    if (success) {
                                        AgentDataProcessor.processedFileCount++;
                                    } else {
                                        AgentDataProcessor.processingFailedCount++;
                                    }
                                    f.delete();
                                }
                            } catch (Exception ex) {
                                //Remove the extracted file if dumping fails
                                if (f.exists()) {
                                    f.delete();
                                }
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                // The archive is closed and deleted only after every entry has been dispatched;
                // the extracted .txt files are deleted later by whichever thread processes them.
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
     * Moves the uploaded file into agent/data/extracted, creating the directory on first use, and
     * returns the canonical path of the destination; it returns null when building the paths
     * throws.
     */
    private String moveFiles(String fileName) {
        String outputFileName = null;
		String retFile = null;
        try {
            File inputFile = new File(fileName);
            String outputDirName = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted";
            outputFileName = outputDirName + File.separator + inputFile.getName();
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

    //Thread implementation
    static class FileDumperThread extends Thread {

        /**
         * Pending absolute paths of extracted files. processData(String) adds to it on the upload
         * thread while run() polls it, which the concurrent queue allows without locking.
         */
        public ConcurrentLinkedQueue filesList = new ConcurrentLinkedQueue();
        /**
         * Monitor the thread waits on once its queue is empty; processData(String) calls notifyAll
         * on it after queuing a file for an existing thread.
         */
        public Object waitForFilesToAdd = new Object();

        /**
         * The name is the key under which the thread is kept in dumperThreadCache and bound to
         * agents in agentVsThreadNameMapping.
         */
        public FileDumperThread(String threadName) {
            super(threadName);
        }

        public void addToFilesList(String fileName) {
            filesList.add(fileName);
        }

        /**
         * Never returns. It drains the queue: each file that still exists goes through the
         * singleton's processData(File), the success or failure counter is raised, and the file is
         * deleted either way. It then blocks until notified. A path whose file is already gone is
         * dropped without counting.
         */
        @Override
        public void run() {
            while (true) {
                try {
                    while (!filesList.isEmpty()) {
                        String fileName = (String) filesList.poll();
                        File file = new File(fileName);
                        if (file.exists()) {
                            boolean success = AgentDetailsUtil.getInstance().processData(file);
                            if(success){
                                AgentDataProcessor.processedFileCount++;
                            }else{
                               AgentDataProcessor.processingFailedCount++; 
                            }
                            file.delete();
                        }
                    }

                    //This will wait until any data are added to the filesList

                    try {
                        // wait may only be called while holding the monitor, hence the
                        // synchronized block; an interrupt is printed and the loop goes back to
                        // draining.
                        synchronized (waitForFilesToAdd) {
                            waitForFilesToAdd.wait();
                        }
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                } //Surrounded with try-catch inside while true, otherwise an exception would end the loop.
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole file as UTF-16LE text, joins its lines without separators, parses the result
     * as one JSON object and hands the map to processJSONString with no result vector. Returns
     * false when reading or parsing throws, or when the handler reports failure.
     */
    public boolean processData(File file) {
        boolean toReturn = false;
        BufferedReader fis = null;
        final StringBuffer baos = new StringBuffer();
        try {

            fis = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-16LE"));
            String temp = null;
            while ((temp = fis.readLine()) != null) {

                // Each line is encoded to UTF-16LE bytes and decoded again, which gives back the
                // same text for well-formed input; line breaks are lost because readLine strips
                // them.
                baos.append(new String(temp.getBytes("UTF-16LE"), "UTF-16LE")); //No I18N

            }


            final Map map = jsonToMap(baos.toString());
            toReturn = processJSONString(map, null);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (final Exception e) {
                    OpManagerLogger.printErr(4, "Ignore this error", e); // No I18N
                }
            }
        }
        return toReturn;
    }
    //Extracts the entry in a buffered way to avoid running out of memory on large files
    public void unzip(ZipFile zf, ZipEntry entry, String outputDir) {

        BufferedInputStream zip = null;
        FileOutputStream raf = null;

        try {
            byte[] buff = null;
            // A blank outputDir falls back to the two-argument overload, which checks against the
            // fixed extraction directory but opens the output file by the bare entry name.
            if ((outputDir == null) || (outputDir.trim().length() == 0)) //No output directory given, extract to the default location

            {
                unzip(zf, entry);
            } else {
                // Directory entries are skipped, and only files are written. Backslashes in the
                // name become slashes, so sub\a.txt is handled as sub/a.txt.
                if (!entry.isDirectory()) {
                    String name = entry.getName();
                    name = name.replace('\\', '/');
                    String canonicalDestinationFilepath = new File(outputDir + File.separator + name).getCanonicalPath();
                                        // outputDir must already be canonical for this prefix
                                        // test, and processData passes its canonical directory; an
                                        // entry that resolves outside it throws before anything is
                                        // written.
                                        if ((!canonicalDestinationFilepath.startsWith(outputDir + File.separator))) {
                                                throw new Exception("Zip Entry is outside of the target directory: " + entry.getName());
                                        }
                    makeParentDirs(outputDir);
                    makeParentDirs(name);
                    zip = new BufferedInputStream(zf.getInputStream(entry));

                    //zip.available returns the number of bytes that can be read which may not truly be the file size
                    byte[] buffer = new byte[1024];
                    // getByteArr reads the whole entry into memory before the output file is
                    // opened, and the bytes are then written in one call.
                    buff = getByteArr(zip, buffer);
                    zip.close();
                    raf = new FileOutputStream(outputDir + File.separator + name); //No I18N
                    raf.write(buff);
                    raf.close();
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if ((zip != null) || (raf != null)) {
                try {
                    zip.close();
                    raf.close();
                } catch (final Exception ex) {
                    OpManagerLogger.printErr(4, "Ignore this error", ex); // No I18N
                }
            }
        }
    }

    /**
     * Extracts like the three-argument overload and checks bounds against the fixed
     * agent/data/extracted directory, but the output stream is opened by the bare entry name, so
     * the file is placed relative to the process's working directory.
     */
    public void unzip(ZipFile zf, ZipEntry entry) {
        BufferedInputStream zip = null;
        FileOutputStream raf = null;
        String outputDir = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted";
        try {
            byte[] buff = null;
            if (!entry.isDirectory()) {
                String name = entry.getName();
                name = name.replace('\\', '/');
                String canonicalDestinationFilepath = new File(outputDir + File.separator + name).getCanonicalPath();
                if ((!canonicalDestinationFilepath.startsWith(outputDir + File.separator))) {
                    throw new Exception("Zip Entry is outside of the target directory: " + entry.getName());
                }
                makeParentDirs(name);
                zip = new BufferedInputStream(zf.getInputStream(entry));

                //zip.available returns the number of bytes that can be read which may not truly be the file size
                byte[] buffer = new byte[1024];
                buff = getByteArr(zip, buffer);
                zip.close();
                raf = new FileOutputStream(name); //No I18N
                raf.write(buff);
                raf.close();
            }
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if ((zip != null) || (raf != null)) {
                try {
                    zip.close();
                    raf.close();
                } catch (final Exception ex) {
                    OpManagerLogger.printErr(4, "Ignore this error", ex); // No I18N
                }
            }
        }
    }

    /**
     * Reads until read returns a negative count and copies only the len bytes each call filled, so
     * a short final read of 300 bytes adds 300 bytes, not 1024. The returned array holds the
     * entire stream.
     */
    private static byte[] getByteArr(BufferedInputStream zis, byte[] buffer) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String str = "";
        while (true) {
            int len = zis.read(buffer);
            if (len < 0) {
                break;
            }
            str = new String(buffer);
            baos.write(buffer, 0, len);
            buffer = new byte[1024];
        }
        return baos.toByteArray();
    }

    /**
     * Creates the directories named by the part of name before its last forward slash, for
     * sub/a.txt the directory sub, but only when that part resolves inside agent/data/extracted. A
     * name with no slash does nothing. An out-of-bounds path throws inside the method and is
     * printed, so the caller carries on.
     */
    private void makeParentDirs(String name) {
        try {
            String outputDir = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted";
            int index;
            if ((index = name.lastIndexOf("/")) != -1) { //No I18N

                final String dir = name.substring(0, index);
                if (!dir.equals("") && (dir != null)) { //No I18N
					String canonicalDestinationFilepath = new File(outputDir + File.separator + dir).getCanonicalPath();
                    // The double negation reads: proceed only when the resolved path does start
                    // with the extracted directory plus a separator.
                    if (!(!canonicalDestinationFilepath.startsWith(new File(outputDir).getCanonicalPath() + File.separator))) {						
						final File f = new File(dir);
						if (!f.isDirectory()) {
							f.mkdirs();
						}
					}
					else{
						throw new Exception("Zip Entry is outside of the target directory: " + name);
					}
                    
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Parses the text into a JSONObject and converts it to plain Java collections with getMap;
     * malformed JSON throws to the caller, and processData(File) reports that as a failure.
     */
    public static Map<String, Object> jsonToMap(String jsonStr) throws Exception {

        final JSONObject jsonObj = new JSONObject(jsonStr);

        Map<String, Object> map = getMap(jsonObj);

        return map;

    }

    /**
     * Recursively converts nested objects to HashMaps and arrays to Lists through getList, and
     * keeps numbers, booleans and other values as JSONObject.get returns them. A string value that
     * APIUtil's HTML check flags is left out, so its key is missing from the map rather than
     * present with a value.
     */
    private static Map<String, Object> getMap(final JSONObject jsonObj) throws Exception {

        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keysIter = jsonObj.keys();

        while (keysIter.hasNext()) {

            String key = (String) keysIter.next();

            Object value = jsonObj.get(key);

            if (value instanceof JSONObject) {

                value = getMap((JSONObject) (value));

            } else if (value instanceof JSONArray) {

                value = getList((JSONArray) value);

            } else if ((value instanceof String) && APIUtil.getInstance().isHTMLContentPresent(value.toString())) {
                continue;
            }

            map.put(key, value);

        }

        return map;

    }

    /**
     * Routes one decoded upload to the handler for the first marker key present, tested in this
     * order: Process.Info, windows_services, mssql_services, AD_services, exchange_services,
     * FILEMONITOR, otherwise the generic WMI store. It returns true only when a handler ran and,
     * for the WMI branch, reported success. It returns false for a missing device mapping, an
     * error message or a missing file monitor. Control keys are removed from the passed map.
     */
    public boolean processJSONString(final Map map, final Vector result) {
        boolean processResult = false;
        try {
            // An agent with no mapped device gets no deviceName, so its data is dropped here;
            // getDeviceNameForAgentKey also returns null for a missing or non-numeric AGENTKEY.
            final String agentKey = (String) map.remove("AGENTKEY");
            final String deviceName = getDeviceNameForAgentKey(agentKey);
            if (deviceName == null || deviceName.equals("")) {
                AgentLogger.printLog(3, "[AgentDetailsUtil::processJSONString]- returned without updating the Collected data because deviceName is " + deviceName + " for agentKey " + agentKey);
                return processResult;
            }
            AgentLogger.printLog(4, "[AgentDetailsUtil::processJSONString] - Going to Process JsonData for device " + deviceName + " AgentKey::" + agentKey + " Jsondata:: " + map.toString());
            // These keys are removed so they are not passed on as collected values;
            // DATACOLLECTTIME, by contrast, is only read and stays in the map for the handlers.
            final String customerName = (String) map.remove("MSPCUSTOMERID");
            final String wfName = (String) map.remove("wfname");
            final String dataCollectionTime = (String) map.get("DATACOLLECTTIME");
            final String protocol = (String) map.remove("PROTOCOL");
            String windowsServiceStatus = (String) map.remove("WINDOWS_SERVICE_STATUS");     
            map.remove("ACTION_TO_CALL");     
            long collectionTime = System.currentTimeMillis();
            // DATACOLLECTTIME is in seconds and becomes milliseconds, so "90" gives 90000; without
            // it the current time is used. A non-numeric value throws, and the whole upload is
            // reported as failed.
            if (dataCollectionTime != null) {
                collectionTime = Long.parseLong(dataCollectionTime) * 1000;
            }

            // ERRORMSG takes precedence over WMISTATUS. Any value other than "NO ERROR", in any
            // letter case, blocks the process and service branches; a missing value counts as no
            // error. The FILEMONITOR and generic branches do not check this flag.
            Boolean nodataErr = false;
            String errorMsg = (String) map.get("ERRORMSG");
            errorMsg = (errorMsg == null) ? (String) map.get("WMISTATUS") : errorMsg;
            if (errorMsg != null) {
                if (!errorMsg.equalsIgnoreCase("NO ERROR")) {
                    nodataErr = true;
                }
            }

            Map processData = null;
            if (map.containsKey("Process.Info")) {
                if (!nodataErr) {
                    // The process and Windows-service handlers receive a shallow copy with
                    // deviceName added, so the caller's map is not changed; the cast relies on
                    // jsonToMap having produced a HashMap.
                    processData = (HashMap)((HashMap)map).clone();
                    processData.put("deviceName", deviceName);
                    ProcessPoller.getInstance().saveProcessesdataUsingAgent(processData);
                    processResult = true;
                } else {
                    AgentLogger.printLog(1, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : " + deviceName + " Monitor : Process.info Error:: " + errorMsg);
                }
            } else if (map.containsKey("windows_services")) {
                if (!nodataErr) {
                    processData = (HashMap)((HashMap)map).clone();
                    processData.put("deviceName", deviceName);
                    new NTServicesPoller().saveNTpollsUsingAgent(processData);
                    processResult = true;
                } else {
                    AgentLogger.printLog(1, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : " + deviceName + " Monitor : windows_services Error:: " + errorMsg);
                }
            } else if (map.containsKey("mssql_services")) {
                if (!nodataErr) {
                    // The application-service branches pass only the device, the collection time,
                    // an application label and the service list under applicationServices; the
                    // three branches differ only in label and source key.
                    processData = new HashMap();
                    processData.put("deviceName", deviceName);
                    processData.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
                    processData.put("applicationName", "MSSQL");
                    processData.put("applicationServices", map.get("mssql_services"));
                    new WMIServicesPoller().saveServicesPollsUsingAgent(processData);
                    processResult = true;
                } else {
                    AgentLogger.printLog(1, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : " + deviceName + " Monitor : mssql_services Error:: " + errorMsg);
                }
            } else if (map.containsKey("AD_services")) {
                if (!nodataErr) {
                    processData = new HashMap();
                    processData.put("deviceName", deviceName);
                    processData.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
                    processData.put("applicationName", "AD");
                    processData.put("applicationServices", map.get("AD_services"));
                    new WMIServicesPoller().saveServicesPollsUsingAgent(processData);
                    processResult = true;
                } else {
                    AgentLogger.printLog(1, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : " + deviceName + " Monitor : AD_services Error:: " + errorMsg);
                }
            } else if (map.containsKey("exchange_services")) {
                if (!nodataErr) {
                    processData = new HashMap();
                    processData.put("deviceName", deviceName);
                    processData.put("DATACOLLECTTIME", map.get("DATACOLLECTTIME"));
                    processData.put("applicationName", "Exchange");
                    processData.put("applicationServices", map.get("exchange_services"));
                    new WMIServicesPoller().saveServicesPollsUsingAgent(processData);
                    processResult = true;
                } else {
                    AgentLogger.printLog(1, "[ProcessJsonString]-Error Occured on executing the WMI Query for device : " + deviceName + " Monitor : exchange_services Error:: " + errorMsg);
                }
            } else if (map.containsKey("FILEMONITOR")) {
                // File monitors are cached per device name in AgentConstants.fileMonitorCache. On
                // a miss the device's monitors are loaded by MOID, and only a non-empty result is
                // cached, so a device with none is looked up again on every upload.
                Map fileAttrData = (Map) map.get("FILEMONITOR");
                String monId = (String) map.get("MONITORID");
                Map fileMonMap = (Map) AgentConstants.fileMonitorCache.get(deviceName);
                if (fileMonMap == null) {
                    String devMoid = getMOIDFromDeviceName(deviceName);
                    if (devMoid != null && !devMoid.equals("-1")) {
                        fileMonMap = FileMonitorDBUtil.getAllFileMonitorsForDevice(Long.parseLong(devMoid));
                        if (!fileMonMap.isEmpty()) {
                            AgentConstants.fileMonitorCache.put(deviceName, fileMonMap);
                        }
                    }
                }
                if (monId != null && fileMonMap != null && !fileMonMap.isEmpty()) {
                    // Monitors are keyed by Long id, so MONITORID text such as "17" is parsed
                    // before the lookup; an id the cached map does not know returns false without
                    // reloading the cache.
                    FileMonitorObject fileObj = (FileMonitorObject) fileMonMap.get(Long.parseLong(monId));
					if(fileObj == null){
						AgentLogger.printLog(1, "[AgentDetailsUtil::processJSONString]-FileMonitor-Unable to process dataCollection since fileMonitor's cache is Missing");
						return processResult;
					}
                    fileObj.setLastPolledTime(collectionTime);
                    FileMonitorUtil.saveFileMonDataUsingAgent(fileObj, fileAttrData);
                    processResult = true;
                } else {
                    AgentLogger.printLog(1, "[AgentDetailsUtil::processJSONString]-FileMonitor-Unable to process dataCollection since fileMonitor's deviceCache or MonitorId is Missing");
                }
            } else {

                // Any other payload is treated as WMI counter data and stored with the collection
                // time; result is passed through unchanged, and processData(File) passes null.
                processResult = AgentWMIProvider.getInstance().storeDataForWMIImproved(deviceName, map, collectionTime, result);
            }
        } catch (Exception e) {
            // Any exception, including a parse failure or a ClassCastException from an unexpected
            // value type, is logged with the whole map. The result stays false because every
            // branch sets it only after its handler returns.
            AgentLogger.printErr(1, "[AgentDetailsUtil::processJSONString] - Error has Occured by ModuleWise Proccessing the JsonData for Data::" + map.toString(), e);
        }
        return processResult;
    }

    /**
     * Array counterpart of getMap: nested arrays and objects are converted recursively and flagged
     * strings are skipped, so the list can be shorter than the array; three elements with one
     * flagged string give two.
     */
    private static List getList(final JSONArray jsonArr) throws Exception {

        List list = new ArrayList();

        int len = jsonArr.length();

        for (int i = 0; i < len; i++) {

            Object value = jsonArr.get(i);

            if (value instanceof JSONArray) {

                value = getList((JSONArray) value);

            } else if (value instanceof JSONObject) {

                value = getMap((JSONObject) value);

            } else if ((value instanceof String) && APIUtil.getInstance().isHTMLContentPresent(value.toString())) {
                continue;
            }

            list.add(value);

        }

        return list;

    }

    /**
     * Maps each column name in lower case to its spelling as given; when two names differ only in
     * case the later one wins, so [Name, NAME] yields name to NAME.
     */
    private Hashtable getVariableColumnsInLowerCase(final ArrayList variableColumns) {
        final Hashtable toReturn = new Hashtable();
        final Iterator itr = variableColumns.iterator();
        while (itr.hasNext()) {
            final String key = (String) itr.next();
            toReturn.put(key.toLowerCase(), key);
        }
        return toReturn;
    }

    /**
     * Returns the NAME of the device mapped to the agent, or null when the agent has no mapped
     * device, the key is null or not a number, or the query fails. Only the first row is read.
     */
    public static String getDeviceNameForAgentKey(String agentKey) {
        String toReturn = null;
        ResultSet rs = null;
		PreparedStatement stmt = null;
        try {
            String query = "SELECT NAME from ManagedObject join AgentVsMOMappings on AgentVsMOMappings.MOID=ManagedObject.MOID where AgentVsMOMappings.AGENTID=?";			
			stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
			stmt.setLong(1, Long.valueOf(agentKey));	
			rs = stmt.executeQuery();           
            if (rs.next()) {
                toReturn = rs.getString(1);
            }
        } catch (final Exception e) {
            AgentLogger.printErr(1, "Error Occured on Fetching deviceMoName for AgentKey: " + agentKey, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
			try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
        }
        return toReturn;
    }

    /**
     * Builds one query description per requested collector name by scanning every WMIPolledData
     * row joined to its WMIClass, ordered by class and instance. A matched name is removed from
     * oids, so the caller's vector ends up holding only names that had no row, and a later row
     * with the same name is ignored. Each description carries Name, wmiQuery, nameSpace and oid.
     */
    public static List getWMIQueriesForDevice(String deviceName, Vector oids, Map oidIntervalMap) {
        List queries = new LinkedList();
        ResultSet rs = null;
		Statement stmt = null;
        try {
            String nameSpace = "ROOT\\CIMV2";
            String tableName = null;
            String query = "select wp.*, wc.* from WMIPolledData wp " //No i18n
                    + " left  join WMIClass wc on wp.CLASSID=wc.CLASSID order by  wp.CLASSID, wp.INSTANCE";
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            Hashtable resultSets = new Hashtable();
            while (rs.next()) {
                String wmiColletorName = rs.getString("COLLECTDATANAME");
                if (oids.contains(wmiColletorName)) {
                    oids.remove(wmiColletorName);
                    String expression = rs.getString("EXPRESSION");
                    // The stored expression becomes postfix tokens, and its variable names become
                    // the selected columns; variables from the INSTANCE expression are merged in
                    // so the instance columns are selected too.
                    Vector expressionPostFix = (Vector) ee.convert_toPostFix(expression);
                    ArrayList variableColumns = new WMIDataHandler().getVariables(expressionPostFix);

                    AgentLogger.printLog(4, "MonitoringAgentUtil: VariableColumns = " + variableColumns); // No I18N

                    String criteria = rs.getString("CRITERIA");

                    AgentLogger.printLog(4, "MonitoringAgentUtil: Criteria = " + criteria); // No I18N
                    nameSpace = rs.getString("NAMESPACE");
                    tableName = rs.getString("CLASSNAME");
                    String instance = rs.getString("INSTANCE");
                    ArrayList instanceExpr = null;
                    if (instance != null) {
                        instanceExpr = new WMIDataHandler().getStringExpressionAsArrayList(instance);
                        new WMIDataHandler().mergeVariablesAlone(variableColumns, instanceExpr);
                    }
                    // With class X and criteria A=1, the query text ends in "FROM X WHERE A=1"; a
                    // null criteria leaves no WHERE clause at all.
                    criteria = criteria == null ? "" : " WHERE " + criteria;
                    Map map = new LinkedHashMap();
                    map.put("Name", rs.getString("COLLECTDATANAME"));
                    map.put("wmiQuery", "SELECT " + new WMIDataFetcher().getColumnsAsCommaSeparated(variableColumns) + " FROM " + rs.getString("CLASSNAME") + criteria);
                    map.put("nameSpace", nameSpace);
                    map.put("oid", wmiColletorName);
                    queries.add(map);
                }
            }

            if (!oids.isEmpty()) {
                Iterator it = oids.iterator();
                while (it.hasNext()) {
                    String s = (String) it.next();

                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
			try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
        }
        AgentLogger.printLog(4, "MonitoringAgentUtil: WMI Queries to return = " + queries);
        return queries;
    }

    /**
     * True only when exactly one mapping row joins to a device of this name; zero rows, two or
     * more agents mapped to the same device, or a query error give false.
     */
    public static boolean isAgentDevice(String deviceName) {
        boolean toReturn = false;
        ResultSet rs = null;
		PreparedStatement ps = null;
        try {
            String query = "select count(*) from AgentVsMOMappings avsmom join ManagedObject mo on avsmom.moid = mo.moid where mo.name=?";			
			ps = ConnectionPool.getInstance().getPreparedStatement(query);
			ps.setString(1, deviceName);
            rs = ps.executeQuery();
            if (rs.next()) {
                int count = rs.getInt(1);
                if (count == 1) {
                    toReturn = true;
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
			try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
        }
        return toReturn;
    }

    /**
     * Splits a comma-separated key list into a map whose keys and values are the same strings, so
     * it works as a set: "3,5,5" gives {3=3, 5=5}. StringTokenizer skips empty pieces, so "3,,5"
     * yields two entries; null or empty input returns null, not an empty map.
     */
    public static HashMap getResourceIDForAgents(final String agentKeysAsCSV) {
        if ((agentKeysAsCSV == null) || (agentKeysAsCSV.length() == 0)) {
            return null;
        }
        HashMap toReturn = new HashMap();
        if (agentKeysAsCSV.indexOf(",") != -1) {
            StringTokenizer st1 = new StringTokenizer(agentKeysAsCSV, ",");
            String tmpString = null;
            while (st1.hasMoreTokens()) {
                tmpString = st1.nextToken();
                toReturn.put(tmpString, tmpString);
            }
        } else {
            toReturn.put(agentKeysAsCSV, agentKeysAsCSV);
        }
        return toReturn;
    }

    /**
     * Returns the AGENTID of the first mapping whose device has exactly this NAME, or null when
     * there is none or the query fails; handleAgentDeletion and getLastUpdatetimeforAgent use that
     * null to detect a device without an agent.
     */
    public static String getAgentIDForDeviceName(String deviceName) {
        String toReturn = null;
        ResultSet rs = null;
		PreparedStatement stmt = null;
        try {
            String query = "SELECT avsmom.AGENTID as AGENTID from ManagedObject mo join AgentVsMOMappings avsmom on mo.moid = avsmom.moid where mo.NAME=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
			stmt.setString(1, deviceName);
			rs = stmt.executeQuery();
            if (rs.next()) {
                toReturn = rs.getString("AGENTID");
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
			try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
        }
        return toReturn;
    }

    /**
     * Reads AgentVersion from the agent version properties file once and caches it in
     * upgradeVersion. A failure returns null and leaves the cache unset, so the next call reads
     * the file again; a file without the key also caches nothing, because the value is null.
     */
    public static String getUpgradeVersion() {
        if (upgradeVersion == null) {
            FileInputStream fis = null;
            try {
                Properties prop = new Properties();
                fis = new FileInputStream(new File(FileConstants.AGENTVERSION_PROPERTIES));
                prop.load(fis);
                AgentLogger.printLog(3, "AgentVersion.properties:" + prop);
                upgradeVersion = prop.getProperty("AgentVersion");
                AgentLogger.printLog(3, "[AgentDetailsUtil]::upgradeVersion:" + upgradeVersion);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception ex) {
                    OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
                }
            }
        }
        return upgradeVersion;
    }
    /**
     * Cache for getUpgradeVersion; null means the file has not been read successfully yet.
     */
    private static String upgradeVersion = null;

    /**
     * Lists the keys of agents whose AGENT_VERSION differs from the version in the properties
     * file. If that version is null, a SQL comparison with != NULL is never true, so the list is
     * empty; rows whose own version is NULL are never listed either. Returns null only if
     * preparing or running the statement throws, since the Vector is created after execution.
     */
    public static Vector getNotUpgradeAgents() {
        String version = null;
        String agentKey = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Vector toRet = null;
        try {
            version = getUpgradeVersion();
            String query = "select AGENTKEY from AgentObject where AGENT_VERSION!=?";
            AgentLogger.printLog(4, "query:" + query);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setString(1, version);
            rs = stmt.executeQuery();
            toRet = new Vector();
            while (rs.next()) {
                agentKey = rs.getString(1);
                toRet.add(agentKey);
            }
            AgentLogger.printLog(3, "[AgentDetailsUtil.java]::NotUpgradeAgents:" + toRet);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
        }
        return toRet;
    }

    /**
     * Uses the cutoff now minus period, so period 600000 puts it 600000 ms before now. It returns
     * two groups: agents with status 5 ("Clear") that last updated before the cutoff, and agents
     * with status 4 ("Agent Not Communicating") that updated after it. The inner join drops agents
     * without a mapping row, and DEVICENAME is set only when the mapped device exists.
     */
    public static Vector getLastStatusUpdateTimeForAllAgentDevices(final long period) {
        Vector toReturn = new Vector();
        ResultSet rs = null;
		Statement stmt = null;
        try {
            final long time = System.currentTimeMillis() - period;
            final String query = "Select AGENTKEY, LASTUPDATEDTIME, AgentObject.STATUS as AGENTSTATUS, NAME FROM AgentObject join AgentVsMOMappings on AgentObject.AGENTKEY = AgentVsMOMappings.AGENTID left join ManagedObject on AgentVsMOMappings.moid=ManagedObject.moid where (AgentObject.status=5 AND LASTUPDATEDTIME < " + time + ") or  (AgentObject.STATUS=4 AND LASTUPDATEDTIME > " + time + ")"; 
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                final Properties prop = new Properties();
                prop.setProperty("AGENTKEY", rs.getString("AGENTKEY"));
                prop.setProperty("LASTUPDATEDTIME", rs.getString("LASTUPDATEDTIME"));
                prop.setProperty("STATUS", rs.getString("AGENTSTATUS"));
                if (rs.getString("NAME") != null) {
                    prop.setProperty("DEVICENAME", rs.getString("NAME"));
                }
                toReturn.add(prop);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
			try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
        }
        return toReturn;
    }

    /**
     * Writes STATUS for the agent, using the codes getStatusMessage labels, e.g. 3 for "Agent
     * Down"; true means the update call returned without throwing.
     */
    public static boolean updateAgentObjectStatus(String agentKey, final int status) {
        boolean res = false;
        if (agentKey == null || agentKey.equals("")) {
            return res;
        }
        try {
            UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentObject");
            updateAgentMap.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"),
                    agentKey, 0));
            updateAgentMap.setUpdateColumn("STATUS", status);
            DataAccess.update(updateAgentMap);
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns the AGENTKEY of the first agent whose HOSTNAME equals monagentID exactly, or null
     * when there is none or the query fails.
     */
    public static String getAgentKeyForHostName(String monagentID) {

        String query = "select AGENTKEY from AgentObject where HOSTNAME =?";
        PreparedStatement psquery = null;
        ResultSet rs = null;
        String key = null;
        try {
            psquery = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            psquery.setString(1, monagentID);
            rs = psquery.executeQuery();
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
                if (psquery != null) {
                    psquery.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }

        }
        return key;
    }

    /**
     * Unmaps an agent by setting its mapping MOID to -1. When deleteAlarms is true, the
     * file-monitor alarms of the mapped device are cleared first, because
     * getAllFileMonitorDetailsOfAgent finds monitors through the mapping and would find none
     * afterwards. A failure there skips the unmapping and returns false.
     */
    public static boolean removeAgentMapping(String agentKey, boolean deleteAlarms) {
        boolean res = false;
        if (agentKey == null || agentKey.equals("")) {
            return res;
        }
        try {
            if(deleteAlarms){
                Vector monitorList = getAllFileMonitorDetailsOfAgent(agentKey);
                if(monitorList !=null && monitorList.size() > 0){
                    deleteAlarmsRelatedToFileMonitor(agentKey, monitorList);
                }
            }
            Long agentKeyLong = Long.parseLong(agentKey);
            UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentVsMOMappings");
            updateAgentMap.setCriteria(new Criteria(new Column("AgentVsMOMappings", "AGENTID"),
                    agentKeyLong, 0));
            updateAgentMap.setUpdateColumn("MOID", -1);
            DataAccess.update(updateAgentMap);
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Unmaps every agent mapped to this device id by setting its MOID to -1; blank or non-numeric
     * ids return false.
     */
    public static boolean removeDeviceMapping(String moid) {
        boolean res = false;
        if (moid == null || moid.equals("")) {
            return res;
        }
        try {
			Long moidLong = Long.parseLong(moid);
            UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentVsMOMappings");
            updateAgentMap.setCriteria(new Criteria(new Column("AgentVsMOMappings", "MOID"),moidLong, 0));
            updateAgentMap.setUpdateColumn("MOID", -1);
            DataAccess.update(updateAgentMap);
            return Boolean.TRUE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * For each monitor, deletes the alert whose entity is FileMonitor_FileContains_ plus the
     * monitor id (id 42 gives FileMonitor_FileContains_42) if one can be checked out, then sends a
     * file-folder alarm notice for that monitor and device. A failure getting the API or deleting
     * is rethrown wrapped and stops the remaining monitors.
     */
    public static void deleteAlarmsRelatedToFileMonitor(String agentKey, Vector monitorList) throws Exception {
        if (agentKey != null && !agentKey.equals("") && monitorList != null && monitorList.size() > 0) {
            for (int i = 0; i < monitorList.size(); i++) {
                Properties monitorDetails = (Properties) monitorList.get(i);
                if (monitorDetails != null && monitorDetails.size() > 0) {
                    Long monitorId = (Long) monitorDetails.get("monitorId");
                    Long deviceId = (Long) monitorDetails.get("deviceId");
                    String entity = "FileMonitor_FileContains_" + monitorId.toString();
                    AlertAPI api = null;
                    try {
                        api = (AlertAPI) NmsWrapperUtil.getAPI("AlertAPI");
                    } catch (Exception e) {
                        throw new Exception(e);
                    }
                    Alert alert = null;
                    try {
                        alert = api.checkOutIfAvailable(entity);
                        if(alert != null){
                            api.deleteAlert(alert, true);
                        }
                    } catch (Exception e) {
                        throw new Exception(e);
                    }
                    MonitorNotifier.sendFileFolderAlarm(monitorId, deviceId, 335);
                }
            }
        }
    }
	
	public static void deleteAlarmsRelatedToAgentStatus(String agentKey){
		//Not implemented
	}

    /**
     * Lists monitorId and deviceId pairs, both stored as Long, for the file monitors on the
     * agent's mapped device; deleteAlarmsRelatedToFileMonitor casts them back to Long. A blank or
     * non-numeric id gives an empty Vector.
     */
    public static Vector getAllFileMonitorDetailsOfAgent(String agentId) {
        Vector toReturn = new Vector();
        if (agentId == null || agentId.equals("")) {
            return toReturn;
        }
        ResultSet rs = null;
		PreparedStatement stmt = null;
        try {
            String query = "select filemonitors.FILEMONITORID,filemonitorsvsmoid.DEVICEID from filemonitors join filemonitorsvsmoid on filemonitors.FILEMONITORID = filemonitorsvsmoid.FILEFOLDERMONITORID join AgentVsMOMappings on AgentVsMOMappings.MOID = filemonitorsvsmoid.DEVICEID where AgentVsMOMappings.AGENTID = ?";
			stmt = ConnectionPool.getInstance().getPreparedStatement(query);
			stmt.setLong(1, Long.parseLong(agentId));
			rs = stmt.executeQuery();
            while (rs.next()) {
                Properties monitorDetails = new Properties();
                monitorDetails.put("monitorId", rs.getLong(1));
                monitorDetails.put("deviceId", rs.getLong(2));
                toReturn.add(monitorDetails);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
			try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }

        }
        return toReturn;
    }

    /**
     * Sends SEC_SERVER_INFO to every agent whose STATUS is not 1 ("Agent Uninstalled"), naming the
     * host that made this request, then passes the same name to AgentUtil.updateAgentMSI. The host
     * is taken from the request, with the remote address used when the host is blank.
     */
    public static void updateStandByServerDetails(final HttpServletRequest request) {
        ResultSet rs = null;
        try {
            AgentLogger.printLog(3, "StandBy Server Registration Triggered, Going to update StandBy details in All Agents");
            String remoteIPAddress = request.getRemoteHost();

            if (remoteIPAddress == null || remoteIPAddress.trim().equals("")) {
                remoteIPAddress = request.getRemoteAddr();
            }

            // A request from localhost or from this server's own configured web-client address
            // cannot name another server, so nothing is sent.
            if (remoteIPAddress.equalsIgnoreCase("localhost") || remoteIPAddress.equalsIgnoreCase(NmsUtil.GetString("webclient.standard.ipaddress"))) {
                AgentLogger.printLog(1, "Unable to get the StandBy Server IpAddress during StandBy Registration/ Startup");
                return;
            }

            // The address is resolved to a canonical host name and a leading slash is stripped;
            // the resolved name is sent in both the name and the address fields, together with
            // this server's port and protocol.
            String remoteHostName = InetAddress.getByName(remoteIPAddress).getCanonicalHostName();
            if (remoteHostName == null) {
                remoteHostName = remoteIPAddress;
            }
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
                reqDetails.put("SEC_SERVER_NAME", remoteHostName);
                reqDetails.put("SEC_SERVER_IPADDRESS", remoteHostName);
                String serverPort = StartupUtil.getServerPort(".");
                String strProtocol = NmsUtil.getProtocolName();
                reqDetails.put("SEC_SERVER_PORT", serverPort);
                reqDetails.put("SEC_SERVER_PROTOCOL", strProtocol);
                AgentRequestHandler.getInstance().sendRequest(reqDetails);
            }
            AgentUtil.updateAgentMSI(remoteHostName);
            AgentLogger.printLog(3, "StandBy Server details Updation triggered for All Agents successfully.");

        } catch (Exception ex) {
            ex.printStackTrace();
            AgentLogger.printErr(3, "Exception while updating the Standalone Server Details to Agents", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
        }
    }

    /**
     * Fetches the PolledData objects that match the given properties from the poll API; null
     * signals a failure, not an empty result.
     */
    public static Vector<PolledData> getDeviceSpecificPolledData(Properties match) {
        com.adventnet.nms.poll.PollAPI pollAPI = (com.adventnet.nms.poll.PollAPI) NmsUtil.getAPI("PollAPI");
        try {
            return pollAPI.getObjects("PolledData", match);
        } catch (Exception ex) {
            AgentLogger.printErr(1, "[AgentUtil:] couldn't get polleddata for " + match + " : error : ", ex);
            return null;
        }
    }

    /**
     * Loads the WMIClass and WMIPolledData rows for one collector name into a single DataObject;
     * returns null on failure.
     */
    public static DataObject getWMIPolledData(final String oid) {
        try {
            List<String> tableList = new ArrayList<String>(2);
            tableList.add("WMIClass");
            tableList.add("WMIPolledData");
            DataObject wmiPolledDataDO = DataAccess.get(tableList, new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), oid, 0));
            return wmiPolledDataDO;
        } catch (Exception ex) {
            AgentLogger.printErr(1, "Exception while getting WMIPolledData for::::" + oid, ex);
        }
        return null;
    }

    /**
     * Builds the WMI monitor descriptions for the device mapped to agentKey: one map per active
     * PolledData row whose OID names a WMI collector, or only the one named by graphOID. Each map
     * carries the query text, namespace, interval, delta settings and the multiple-node flag. A
     * row that fails is logged and skipped; a failure before the rows are read returns an empty
     * list.
     */
    public List deviceSpecificWMIMonitorList(String agentKey, String graphOID) {
        List monitorList = new LinkedList();
        String deviceMoName = getDeviceNameForAgentKey(agentKey);
        // Disk and partition policies among the multiple-node graphs are narrowed to one instance
        // by a Name filter; other multiple-node policies are flagged instead.
        List wmiMultipleNodeDiskGraphs = new ArrayList();
        wmiMultipleNodeDiskGraphs.add("WMI-FreeDiskSpaceInMB");
        wmiMultipleNodeDiskGraphs.add("WMI-FreeDiskSpaceInGB");
        wmiMultipleNodeDiskGraphs.add("WMI-UsedDiskSpaceInMB");
        wmiMultipleNodeDiskGraphs.add("WMI-UsedDiskSpaceInGB");
        wmiMultipleNodeDiskGraphs.add("WMI-PartitionDetails");
        wmiMultipleNodeDiskGraphs.add("WMI-MountedPartition");
        wmiMultipleNodeDiskGraphs.add("WMI-UsedMountedPartitionSpaceInGB");
        wmiMultipleNodeDiskGraphs.add("WMI-FreeMountedPartitionSpaceInGB");
        StringBuffer monQuery = new StringBuffer();
        monQuery.append("SELECT wp.COLLECTDATANAME, wc.NAMESPACE, wc.CLASSNAME, pd.PERIOD, wp.EXPRESSION, wp.CRITERIA, wp.INSTANCE, pd.POLICYNAME, pd.NAME from WMIPolledData wp join WMIClass wc on wp.CLASSID=wc.CLASSID join PolledData pd on wp.COLLECTDATANAME=pd.OID where pd.PARENTOBJ=? and pd.ACTIVE=?");
        // graphOID joins the OID and the PolledData NAME around the marker _PDNAME_, and both
        // parts become extra query parameters.
        if (graphOID != null) {
            monQuery.append(" and pd.OID=?");
            monQuery.append(" and pd.NAME=?");
        }
        ResultSet rs = null;
		PreparedStatement stmt = null;
        try {
			stmt = ConnectionPool.getInstance().getPreparedStatement(monQuery.toString());
			stmt.setString(1, deviceMoName);
			stmt.setString(2, "true");
            if (graphOID != null) {
                // For graphOID abc_PDNAME_def the OID is abc and the name def. Without the marker
                // indexOf returns -1, substring throws, and the method returns an empty list.
                int keyIndex = graphOID.indexOf("_PDNAME_");
                stmt.setString(3, graphOID.substring(0, keyIndex));
                stmt.setString(4, graphOID.substring(keyIndex + "_PDNAME_".length()));
            }
			rs = stmt.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    try {
						String oid = rs.getString(1);
                        String nameSpace = rs.getString(2);
                        String className = rs.getString(3);
                        // PERIOD is divided by 60 in integer arithmetic: 300 gives 5 and 90 gives
                        // 1.
                        Integer pollInterval = rs.getInt(4) / 60;
                        String expression = rs.getString(5);
                        String criteria = rs.getString(6);
                        String instance = rs.getString(7);
                        String policyName = rs.getString(8);
                        String pdName = rs.getString(9);
                        Boolean isMultipleTypeNode = Boolean.FALSE;
                        Vector expPostFix = (Vector) ee.convert_toPostFix(expression);
                        ArrayList variableColumns = new WMIDataHandler().getVariables(expPostFix);
                        AgentLogger.printLog(4, "MonitoringAgentUtil: MonitorName::" + oid + " VariableColumns = " + variableColumns);
                        ArrayList instanceExpr = null;
                        if (instance != null) {
                            instanceExpr = new WMIDataHandler().getStringExpressionAsArrayList(instance);
                            new WMIDataHandler().mergeVariablesAlone(variableColumns, instanceExpr);
                        }
                        // The AD substitution runs before the select-query expansion, and WHERE is
                        // prefixed only afterwards, so both helpers see the bare criteria.
                        criteria = processCriteriaForAD(oid, criteria, deviceMoName);
                        criteria = processCriteriaForSQ(criteria, deviceMoName, oid);
                        criteria = criteria == null ? "" : " WHERE " + criteria;
                        if (AgentRequestHandler.defaultWMIMultipleNodeGraphs.contains(policyName)) {
                            if (wmiMultipleNodeDiskGraphs.contains(policyName)) {
                                // The pdName, passed through appendSlash, is added as an extra
                                // Name condition after the existing criteria.
                                criteria = criteria + " and Name=\'" + DataCollectionForDevice.getInstance().appendSlash(pdName) + "'"; //No I18N
                            }
                            else {
                                isMultipleTypeNode = Boolean.TRUE;
                            }
                        }
                        Map map = new LinkedHashMap();
                        // Name joins the PolledData name, the device and the OID with tab
                        // characters, so the agent's reply can be tied back to one PolledData row.
                        map.put("Name", pdName + "\t" + deviceMoName + "\t" + oid);
                        //Check Delta TimeVariables
                            
                            if(expPostFix.contains("$DELTA")){
                                    Boolean isDeltACOL = false;
                                    List delTAVariables = new ArrayList();
                                    Enumeration enu = expPostFix.elements();
                                    while(enu.hasMoreElements()){
                                        String token = (String) enu.nextElement();                                                    
                                        if(token.equals("$DELTA")){
                                            isDeltACOL = true;
                                        }else{
                                            if(isDeltACOL){
                                                delTAVariables.add(token);
                                                isDeltACOL = false;
                                            }
                                        }
                                    }
                                    if(delTAVariables.size() > 0){
                                        map.put("delTAVariables", delTAVariables);
                                        if(instanceExpr != null && !instanceExpr.isEmpty()){
                                            //If one more instanceCOlumn devices appear this has to be changed
                                            String varTok = (String)instanceExpr.get(0);
                                            varTok = varTok.charAt(0) == '$' ? varTok.substring(1, varTok.length()): varTok;
                                            map.put("Instance", varTok);
                                        }
                                    }
                            }
                        map.put("WMIQUERY", "SELECT " + new WMIDataFetcher().getColumnsAsCommaSeparated(variableColumns) + " FROM " + className + criteria);
                        map.put("NAMESPACE", nameSpace);
                        map.put("interval", pollInterval);
                        // $DELTA_TIME is a different token from $DELTA, so its presence sets
                        // deltaTimeNeeded independently of the delta variables above.
                        map.put("deltaTimeNeeded",expPostFix.contains("$DELTA_TIME")); //No I18N
                        map.put("isMultipleTypeNode", isMultipleTypeNode.toString());
                        monitorList.add(map);
                    } catch (Exception ex) {
                        AgentLogger.printErr(1, "Exception occurred while adding the monitor to WMIMonitorList:::", ex);
                    }
                }
            }
        } catch (Exception ex) {
            AgentLogger.printErr(1, "Exception while getting WMIMonitorList for device " + deviceMoName, ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
			try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
        }
        return monitorList;
    }

    /**
     * Returns the agent's LASTUPDATEDTIME through the device-to-agent mapping; null when the
     * device has no agent or the agent row is missing, and -1 when the lookup throws.
     */
    public static Long getLastUpdatetimeforAgent(String moName) {
        Long lastUpdTime = -1l;
        try {
            String agentKey = getAgentIDForDeviceName(moName);
            if (agentKey == null) {
                return null;
            }
            SelectQuery selQ = new SelectQueryImpl(new Table("AgentObject")); //No I18N
            selQ.addSelectColumn(new Column("AgentObject", "*")); //No I18N
            Criteria selCrit = new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0); //No I18N
            selQ.setCriteria(selCrit);
            DataObject dObj = DataAccess.get(selQ);
            if (dObj != null && !dObj.isEmpty()) {
                // Should several rows come back, the time of the last one is kept.
                for (Iterator agntIter = dObj.getRows("AgentObject"); agntIter.hasNext();) { //No I18N
                    Row agentRow = (Row) agntIter.next();
                    lastUpdTime = (Long)agentRow.get("LASTUPDATEDTIME");
                }
            } else {
                return null;
            }
        } catch (final Exception e) {
            return lastUpdTime;
        }

        return lastUpdTime;
    }

    /**
     * Builds one map per file monitor on the device, with id, the fixed name "File Monitoring",
     * path and interval, plus the search settings of the first FILECONTAINSVALUES row linked
     * through FILECONTAINSASSOCIATION. A failure is logged, and the maps built so far are
     * returned.
     */
    public static List getAllLogFileMonitorsForDevice(Long moId) {
        List logFileMonitorList = new LinkedList();
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("filemonitors")); //No I18N
            sqi.addSelectColumn(new Column("filemonitors", "*")); //No I18N
            sqi.addSelectColumn(new Column("FILECONTAINSASSOCIATION", "*")); //No I18N
            sqi.addSelectColumn(new Column("FILECONTAINSVALUES", "*")); //No I18N
            sqi.addSelectColumn(new Column("filemonitorsvsmoid", "*")); //No I18N

            sqi.addJoin(new Join("filemonitors", "FILECONTAINSASSOCIATION", new String[]{"filemonitorid"}, new String[]{"COMMONPOLLID"}, 1)); //No I18N
            sqi.addJoin(new Join("FILECONTAINSASSOCIATION", "filemonitorsvsmoid", new String[]{"COMMONPOLLID"}, new String[]{"filefoldermonitorid"}, 1)); //No I18N
            sqi.addJoin(new Join("FILECONTAINSASSOCIATION", "FILECONTAINSVALUES", new String[]{"FILEASSOCIATIONID"}, new String[]{"FILECONTAINSID"}, 1)); //No I18N
            Criteria keyCrit = new Criteria(new Column("filemonitorsvsmoid", "deviceid"), moId, 0); //No I18N
            sqi.setCriteria(keyCrit);
            DataObject dobj = DataAccess.get(sqi);
            Map map = null;
            Iterator fileMonRows = dobj.getRows("filemonitors"); //No I18N
            while (fileMonRows.hasNext()) {
                map = new LinkedHashMap();
                Row fileMonList = (Row) fileMonRows.next();
                map.put("MonitorId", "" + (Long) fileMonList.get("filemonitorid")); //No I18N
                map.put("Name", "File Monitoring"); //No I18N
                map.put("filePath", (String) fileMonList.get("filepath")); //No I18N
                map.put("interval", (Integer) fileMonList.get("pollinterval"));
                // Within the fetched DataObject, association rows are matched where COMMONPOLLID
                // equals the monitor id, and value rows where FILECONTAINSID equals
                // FILEASSOCIATIONID; only the first of each is used.
                Iterator fileContainsAssociationRows = dobj.getRows("FILECONTAINSASSOCIATION", new Criteria(new Column("FILECONTAINSASSOCIATION", "COMMONPOLLID"), fileMonList.get("filemonitorid"), 0));
                Row fileContainsAssoicationRow = null;
                if (fileContainsAssociationRows != null && fileContainsAssociationRows.hasNext()) {
                    fileContainsAssoicationRow = (Row) fileContainsAssociationRows.next();
                }
                Iterator fileContainsRows = dobj.getRows("FILECONTAINSVALUES", new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"), fileContainsAssoicationRow.get("FILEASSOCIATIONID"), 0));
                Row fileContainsRow = null;
                if (fileContainsRows != null && fileContainsRows.hasNext()) {
                    fileContainsRow = (Row) fileContainsRows.next();
                    Boolean matchCaseBool = (Boolean)fileContainsRow.get("MATCHCASE");
                    Boolean useRegExpBool = (Boolean)fileContainsRow.get("USEREGEXP");
                    map.put("searchString", (String) fileContainsRow.get("STRINGVALUE"));
                    // The Boolean and Integer settings are sent as text, so a false MATCHCASE
                    // becomes "false" and a SEVERITY of 2 becomes "2".
                    map.put("matchCase", "" + matchCaseBool.toString());
                    map.put("useRegExp", "" + useRegExpBool.toString());
                    map.put("alarm_severity", "" + (Integer) fileContainsRow.get("SEVERITY")); //No I18N
                    map.put("consecutive_times", "" + (Integer) fileContainsRow.get("FAILURETHRESHOLD")); //No I18N
                }
                logFileMonitorList.add(map);
            }
        } catch (Exception ex) {
            AgentLogger.printErr(1, "Excpetion has occured while getting Logfile Monitors List from DB", ex);
        }
        return logFileMonitorList;
    }

    /**
     * Only for collector AD.DB.FileSize with a non-null criteria: the stored criteria is replaced
     * entirely by a Name filter on the device's AD store file path after appendSlash. Every other
     * collector gets its criteria back unchanged.
     */
    private String processCriteriaForAD(String wmiColletorName, String criteria, String collectMachineName) {
        String fp = null;
        if(criteria != null && wmiColletorName.equals("AD.DB.FileSize")){ //No I18N
            fp = DataCollectionForDevice.getInstance().getADStoreFilePath(collectMachineName);
            fp = DataCollectionForDevice.getInstance().appendSlash(fp);
            criteria = "Name=\'" + fp + "'"; //No I18N
        }
        return criteria;
    }

    /**
     * Expands a ${SelectQuery.Query.Column} placeholder into OR-ed alternatives, one per value the
     * named saved query returns for that column. For criteria Name='${SelectQuery.Q.C}' with
     * values v1 and v2 the result is Name='' OR Name='v1' OR Name='v2', where the first
     * alternative is the criteria with the placeholder removed. An unknown query, a column not in
     * its select list, or any exception leaves the criteria as given.
     */
    private String processCriteriaForSQ(String criteria, String deviceName, String collectDataName) {
        if (criteria != null) {
            // Criteria may hold a ${SelectQuery...} placeholder naming a select query and one of its columns
            int sqIndex = criteria.indexOf("${SelectQuery"); //No I18N 
            if (sqIndex != -1) {
                try {
                    //SelectQueryName.SelectColumn
                    String selectQueryAndSelectColumnName = criteria.substring((sqIndex + 14), criteria.indexOf("}")); //No I18N 
                    String selectQueryName = selectQueryAndSelectColumnName.substring(0, selectQueryAndSelectColumnName.indexOf("."));//No I18N 
                    String selectColumnName = selectQueryAndSelectColumnName.substring(selectQueryAndSelectColumnName.indexOf(".") + 1, selectQueryAndSelectColumnName.length());//No I18N 
                    HashMap criteriaReplaceProps = new HashMap();
                    criteriaReplaceProps.put("DEVICENAME", deviceName);
                    // The collector's instance name has each $ escaped with a backslash before it
                    // goes into the template replacement alongside the device name.
                    criteriaReplaceProps.put("INSTANCENAME", getInstanceName(collectDataName).replace("$", "\\$")); //No I18N 
                    SelectQuery criSQ = getSelectQuery(selectQueryName, criteriaReplaceProps);
                    if (criSQ == null) {
                        return criteria;
                    }
                    DataObject criDO = DataAccess.get(criSQ);
                    //SelectColumn getting                    
                    List selColList = criSQ.getSelectColumns();
                    Iterator selColListIte = selColList.iterator();
                    Column selCol = null;
                    String tableAlias = null;
                    String colName = null;
                    String tableName = null;
                    // When no column matches, colName ends as the last column examined, so the
                    // check after the loop compares the name again instead of trusting the loop.
                    while (selColListIte.hasNext()) {
                        selCol = (Column) selColListIte.next();
                        colName = selCol.getColumnName();
                        if (colName.equals(selectColumnName)) {
                            tableAlias = selCol.getTableAlias();
                            break;
                        }
                    }
                    if (colName == null || !colName.equals(selectColumnName)) {
                        return criteria;
                    }
                    // The DataObject is read by table name, so the column's alias is resolved
                    // through the query's table list; if no table has that alias, the alias itself
                    // is used as the name.
                    tableName = getTableName(criSQ, tableAlias);
                    if (tableName == null) {
                        tableName = tableAlias;
                    }
                    //Splitting criteria
                    String beforeStr = criteria.substring(0, sqIndex);
                    String afterStr = criteria.substring(criteria.indexOf("}") + 1, criteria.length());//No I18N
                    //Getting criteria values
                    String variableReplaceCriteria = beforeStr +  afterStr;
                                        
                    Iterator selectedValuesIte = criDO.get(tableName, colName);
                    while (selectedValuesIte.hasNext()) {
                        String selValue = selectedValuesIte.next().toString();
                        variableReplaceCriteria = variableReplaceCriteria + " OR " + beforeStr + selValue + afterStr; //No I18N 
                    }
                    return variableReplaceCriteria;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return criteria;
    }

    /**
     * Returns the fourth dot-separated token of the collector name: A.B.C.D.E gives D, while A.B.C
     * has only three tokens and gives DEFAULT.
     */
    private String getInstanceName(String collectDataName) {
        String instanceName = "DEFAULT";
        StringTokenizer stTo = new StringTokenizer(collectDataName, "."); //No I18N 
        if (stTo.hasMoreTokens()) {
            stTo.nextToken();//First token
            if (stTo.hasMoreTokens()) {
                stTo.nextToken();//Second token
                if (stTo.hasMoreTokens()) {
                    stTo.nextToken();//Third token;
                    if (stTo.hasMoreTokens()) {
                        instanceName = stTo.nextToken();//Fourth token
                    }
                }
            }
        }
        return instanceName;
    }

    /**
     * Looks up a saved select query by name in SelectQueryProps, loads it by QUERYID and
     * substitutes the DEVICENAME and INSTANCENAME template values into its criteria. Any failure,
     * such as an unknown name, is printed and returns null, which processCriteriaForSQ treats as
     * nothing to expand.
     */
    private SelectQuery getSelectQuery(String selectQueryName, HashMap criteriaReplaceProps) {
        try {
            DataObject selectQueryPropsDO = DataAccess.get("SelectQueryProps", new Criteria(new Column("SelectQueryProps", "QUERYNAME"), selectQueryName, 0));
            Long selQueryID = (Long) selectQueryPropsDO.getFirstValue("SelectQueryProps", "QUERYID");
            SelectQuery sq = QueryUtil.getSelectQuery(selQueryID);
            Criteria cri = sq.getCriteria();
            cri = QueryUtil.getTemplateReplacedCriteria(cri, criteriaReplaceProps);
            sq.setCriteria(cri);
            return sq;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the table name of the first table whose alias equals the given alias, or null when
     * none does.
     */
    private String getTableName(SelectQuery sq, String tableAlias) {
        Iterator tableListIte = sq.getTableList().iterator();
        while (tableListIte.hasNext()) {
            Table selTable = (Table) tableListIte.next();
            if (selTable.getTableAlias().equals(tableAlias)) {
                return selTable.getTableName();
            }
        }
        return null;
    }

    /**
     * Reads AGENTTYPE for the device with this MOID through a join on NAME; returns null when
     * there is no row or the query fails.
     */
    public static String getAgentTypeByMoid(long moid) {
        String agentType = null;
        ResultSet rs = null;
		PreparedStatement stmt = null;
        try {
            String query = "SELECT AGENTTYPE from OpManagerObject inner join ManagedObject on OpManagerObject.NAME=ManagedObject.NAME where MOID=?";			
			stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
			stmt.setLong(1, moid);
            rs = stmt.executeQuery();          
            if (rs.next()) {
                agentType = rs.getString(1);                
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
			try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "Ignore this error", ex); //No I18N
            }
        }
        return agentType;
    }

    /**
     * Asks the device's agent for the partition list of the given collector and returns each value
     * as a two-element Vector of an empty string and the value. For each WMIClass row joined to
     * the collector, a PROPERTY_UPDATE request selecting one expression column is sent; a reply
     * with ErrMsg or no reply is logged and adds nothing.
     */
    public static Vector getPartitions(String oid, String deviceName) {
        Vector toRet = new Vector();
        Map partitionData = null;
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("WMIClass")); //No I18N
            sqi.addSelectColumn(new Column("WMIClass", "*")); //No I18N

            sqi.addSelectColumn(new Column("WMIPolledData", "COLLECTDATAID")); //No I18N
            sqi.addSelectColumn(new Column("WMIPolledData", "EXPRESSION")); //No I18N
            sqi.addSelectColumn(new Column("WMIPolledData", "CRITERIA")); //No I18N
            sqi.addSelectColumn(new Column("WMIPolledData", "CLASSID")); //No I18N
            sqi.addJoin(new Join("WMIClass", "WMIPolledData", new String[]{"CLASSID"}, new String[]{"CLASSID"}, 2)); //No I18N
            Criteria keyCrit = new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), oid, 0); //No I18N
            sqi.setCriteria(keyCrit);
            DataObject dobj = DataAccess.get(sqi);
            Iterator wcRows = dobj.getRows("WMIClass"); //No I18N
            while (wcRows.hasNext()) {
                Row wclassRow = (Row) wcRows.next();
                String nameSpace = (String) wclassRow.get("NAMESPACE"); //No I18N
                String wmiClass = (String) wclassRow.get("CLASSNAME"); //No I18N
                Row wpRow = dobj.getRow("WMIPolledData", wclassRow);
                String expression = (String) wpRow.get("EXPRESSION"); //No I18N
                String criteria = (String) wpRow.get("CRITERIA"); //No I18N
                //expression
                int index = expression.indexOf(",");
                expression = index == -1 ? "Name" : expression.substring(0, index); //No I18N
                criteria = criteria == null ? "" : " WHERE " + criteria; //No I18N
                // When the criteria filters on DriveType, DriveType=4 is added as an OR
                // alternative to that filter.
                if (criteria.contains("DriveType")) //No I18N
                {
                    criteria = criteria + " or DriveType=4"; //No I18N
                }
                String wmiQuery = "SELECT " + expression + " FROM " + wmiClass + criteria; //No I18N
                Properties requestDetails = new Properties();
                requestDetails.setProperty("REQUEST_TYPE", "PROPERTY_UPDATE"); //No I18N
                requestDetails.setProperty("NAMESPACE", nameSpace); //No I18N
                requestDetails.setProperty("WMIQUERY", wmiQuery); //No I18N
                requestDetails.setProperty("MONITOR_NAME", "DISK_PARTITION"); //No I18N
                partitionData = (Map) AgentUtil.getDataforRequestViaAgent(requestDetails, deviceName, Boolean.TRUE);
                if (partitionData != null && !partitionData.isEmpty() && !partitionData.containsKey("ErrMsg")) {
                    // For collectors whose name contains Mounted Partition, values of exactly
                    // three characters and values starting with \\?\ are skipped; every other
                    // non-null value is kept.
                    boolean isMountedGrph = oid.contains("Mounted Partition");
                    List data = (List) partitionData.get("DISK_PARTITION");
                    if (data != null && !data.isEmpty()) {
                        String dataVal = null;
                        Iterator itr = data.iterator();
                        while (itr.hasNext()) {
                            Map dataMap = (Map) itr.next();
                            dataVal = (String) dataMap.get(expression);
                            if (dataVal != null && !(isMountedGrph && (dataVal.length() == 3 || dataVal.startsWith("\\\\?\\")))) {
                                Vector vec = new Vector();
                                vec.addElement("");
                                vec.addElement(dataVal);
                                toRet.add(vec);
                            }
                        }
                    }
                } else {
                    AgentLogger.printLog(1, "Unable to Fetch PartitionList properties Using Agent for device " + deviceName);
                }
            }
        } catch (Exception ex) {
            AgentLogger.printErr(1, "Exception while getting PartitionList-MultipleNode Graphs for device " + deviceName, ex);
        }
        return toRet;
    }

    /**
     * Writes TYPE, whose codes 1, 2 and 3 are labelled by getAgentTypeDetail; returns true once
     * the update call returns without throwing.
     */
    public static boolean updateAgentType(String agentKey, final int typeID) {
        if (agentKey == null || agentKey.equals("")) {
            return Boolean.FALSE;
        }
        try {
            UpdateQuery updateAgentMap = new UpdateQueryImpl("AgentObject");
            updateAgentMap.setCriteria(new Criteria(new Column("AgentObject", "AGENTKEY"),
                    agentKey, 0));
            updateAgentMap.setUpdateColumn("TYPE", typeID);
            DataAccess.update(updateAgentMap);
            return Boolean.TRUE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Tears down the agent side of a deleted device: drops its file-monitor cache, and if an agent
     * is found it is told to delete the device and marked type 1 ("Idle Agent") with status
     * UNINSTALL. Finally the device's mapping is set to -1. devMoid may be null, in which case it
     * is looked up from the name.
     */
    public static void handleAgentDeletion(final String agentDevName, String devMoid) {
        try {
            //Agent FileMonitorCache Deletion
            if (agentDevName != null) {
                AgentConstants.fileMonitorCache.remove(agentDevName);
            }
            // The agent is found through the device mapping, which must still exist at this point;
            // this is why removeDeviceMapping comes last.
            String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(agentDevName);
            if (agentKey == null) {
                //Avoid using this method subsequently. Whenever you are deleting a device please get the agentKey and the operation on the agentKey, So there won't be any issues for multiple devices associate with a same agent.
                AgentLogger.printLog(1, "[DELETE-AGENTDEVICE]:: Unable to update Agent Type for Device::" + agentDevName);
            } else {
                //For Purging the Agents below sequential activities has to be done.
                //1. Send Command Delete Device.
                //2. Update the Agent Type and mark the agent status as "Uninstall".
                //If in case the Agent unable to respond while sending the Delete_Device command at-least we can clear the record from the database. But remote agent will not be deleted from the HOst device.
                AgentUtil.sendRequestType(agentKey, "DELETE_DEVICE");
                AgentDetailsUtil.updateAgentType(agentKey, 1);
                AgentStatusHandler.updateAgentStatus(agentKey, "UNINSTALL", null);
            }
            // The lookup returns the text "-1" when no device has this name; removeDeviceMapping
            // then targets rows that already hold -1.
            if(devMoid == null){
                devMoid = AgentDetailsUtil.getMOIDFromDeviceName(agentDevName);
            }
            AgentDetailsUtil.removeDeviceMapping(devMoid);
            
            AgentLogger.printLog(4, "[handleAgentDeletion::] Agent deletion Operation has done Successfully for Agent MappedDevice:" + agentDevName);
        } catch (Exception ex) {
            AgentLogger.printErr(1, "[handleAgentDeletion::] Error has Occured during Agent deletion Operation for Agent MappedDevice:" + agentDevName, ex);
        }

    }
    
    /**
     * Returns one map per agent with name, key, status and its label, type label and formatted
     * last update, plus the mapped device name, MOID and IP address when a device is mapped.
     * MAPPED_IPADDRESS is present in every map and is empty without a device or topology row.
     * LASTUPDATEDTIME here holds the formatted text, not the number.
     */
    public static List getAgentList(){
        List toRet = new ArrayList();
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject")); //No I18N
            sqi.addSelectColumn(new Column("AgentObject", "*")); //No I18N
            sqi.addSelectColumn(new Column("AgentVsMOMappings", "*"));
            sqi.addSelectColumn(new Column("ManagedObject", "NAME")); //No I18N
            sqi.addSelectColumn(new Column("ManagedObject", "OWNERNAME")); //No I18N
            sqi.addSelectColumn(new Column("ManagedObject", "MOID")); //No I18N
            sqi.addSelectColumn(new Column("TopoObject", "NAME")); //No I18N
            sqi.addSelectColumn(new Column("TopoObject", "OWNERNAME")); //No I18N
            sqi.addSelectColumn(new Column("TopoObject", "IPADDRESS")); //No I18N
                        
            sqi.addJoin(new Join("AgentObject", "AgentVsMOMappings", new String[]{"AGENTKEY"}, new String[]{"AGENTID"}, 1)); //No I18N
            sqi.addJoin(new Join("AgentVsMOMappings", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 1)); //No I18N
            sqi.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 1)); //No I18N
            DataObject dobj = DataAccess.get(sqi);
            Iterator agentItr = dobj.getRows("AgentObject");
            while(agentItr.hasNext()){
                Map agentMap = new HashMap();
                Row agentRow = (Row)agentItr.next();
                agentMap.put("AGENT_NAME", (String)agentRow.get("HOSTNAME"));
                agentMap.put("AGENTKEY", ((Long) agentRow.get("AGENTKEY")).toString());
                // Rows are chained through the DataObject along the join definitions, agent to
                // mapping to device, so moRow is null when the agent has no mapping or its MOID
                // matches no device.
                Row moRow = dobj.getRow("ManagedObject", dobj.getRow("AgentVsMOMappings", agentRow));                
                if(moRow != null){
                    agentMap.put("AGENT_MONAME", (String) moRow.get("NAME"));
                    agentMap.put("MOID", ((Long) moRow.get("MOID")).toString());
                    Row agentIPRow = dobj.getRow("TopoObject", moRow);
                    if (agentIPRow != null) {
                        agentMap.put("MAPPED_IPADDRESS", (String) agentIPRow.get("IPADDRESS"));
                    } else {
                        agentMap.put("MAPPED_IPADDRESS", "");
                    }
                }else{
                    agentMap.put("MAPPED_IPADDRESS", "");
                }
                String status = ((Integer) agentRow.get("STATUS")).toString();
                agentMap.put("STATUS", status);
                agentMap.put("STATUSMSG", getStatusMessage(status));
                int type = (Integer) agentRow.get("TYPE");
                agentMap.put("AGENTTYPE", getAgentTypeDetail(type));
                Long lastUpdatedTime = (Long) agentRow.get("LASTUPDATEDTIME");
                String lastUpdatedTimeStr = ReportUtil.getInstance().formatDefaultTime(lastUpdatedTime);
                agentMap.put("LASTUPDATEDTIME", lastUpdatedTimeStr);
                toRet.add(agentMap);                
            }            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }
   
    /**
     * Labels TYPE codes 1 to 3; any other code gives an empty string.
     */
    public static String getAgentTypeDetail(int type) {
        String agentType = "";
        if(type == 1){
            agentType = "Idle Agent";
        }else if(type == 2){
            agentType = "Log File Agent";
        }else if(type == 3){
            agentType = "Monitoring Agent";
        }
        return agentType;
    }

    /**
     * Lists agentKey and deviceName, the agent's HOSTNAME, for each agent whose STATUS is not 1
     * ("Agent Uninstalled").
     */
    public static List getAllAgentHostNames() {
        List toRet = new ArrayList();
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject")); //No I18N
            sqi.addSelectColumn(new Column("AgentObject", "AGENTKEY"));
            sqi.addSelectColumn(new Column("AgentObject", "STATUS"));
            sqi.addSelectColumn(new Column("AgentObject", "HOSTNAME"));            
            DataObject dobj = DataAccess.get(sqi);
            Iterator agentItr = dobj.getRows("AgentObject");
            while (agentItr.hasNext()) {
                Row agentRow = (Row) agentItr.next();
                int status = (Integer) agentRow.get("STATUS");
                if (status != 1) {
                    Map agentMap = new HashMap();
                    String agentKey = ((Long) agentRow.get("AGENTKEY")).toString();
                    String hostName = (String) agentRow.get("HOSTNAME");
                    agentMap.put("agentKey", agentKey);
                    agentMap.put("deviceName", hostName);
                    toRet.add(agentMap);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return toRet;
    }
    
    /**
     * Returns false for a blank name or address and true when no existing node matches. When a
     * node matches, it returns true only if that node's AGENTTYPE is MON-AGENT. Errors during the
     * lookup give false.
     */
    public static boolean allowAgentDevDiscovery(String deviceName, String ipaddress, String displayName){
        if(deviceName == null || deviceName.equals("") || ipaddress == null || ipaddress.equals("")){
            return Boolean.FALSE;
        }        
        boolean canProceedDiscover = Boolean.TRUE;
        //First get the device details assuming deviceName and displayName are same        
        Properties deviceProps = DiscoveryUtil.getInstance().getDeviceNameAndDisplayNameVIAAgent(displayName, deviceName);
        deviceName = deviceProps.getProperty("DeviceName", deviceName);
        displayName = deviceProps.getProperty("DisplayName", displayName);
        //deviceName will be FQDN
        String domainName = NetWatchUtil.getDomainName("");
        String opmObjName = NetWatchUtil.getRealName(deviceName, domainName).toLowerCase().trim(); //No I18N
        //Getting ipaddr
        String ipAddrName = "";
        ResultSet rs = null;
		PreparedStatement stmt = null;
		int queryIndex = 0;
        try {
            // Parameters are bound in the order the OR clauses are appended: name, then address
            // and resolved address, then the display name when unique system names are on, then
            // the DNS name. Adding or removing a clause means moving its setString too. Because
            // AND binds tighter than OR, ISNODE='true' applies only to the DNSNAME alternative.
            String query = "Select AGENTTYPE from TopoObject INNER JOIN ManagedObject ON TopoObject.NAME = ManagedObject.NAME INNER JOIN OpManagerObject ON ManagedObject.NAME = OpManagerObject.NAME INNER JOIN Node ON ManagedObject.NAME=Node.NAME where ManagedObject.NAME like ?"; // No I18N
            if (ipaddress != null && !ipaddress.equals("")) {
                query = query + " OR IPADDRESS like ? OR ManagedObject.NAME = ?"; //No I18N
                ipAddrName = NetWatchUtil.getRealName(ipaddress, domainName).toLowerCase().trim(); //No I18N
            }
            if (DiscoveryUtil.uniqueSysName && !displayName.equals("")) {
                query = query + " OR ManagedObject.DISPLAYNAME = ?"; //No I18N
            }
            query = query + " OR Node.DNSNAME = ?"; //No I18N
            query = query + "  AND ISNODE='true'"; //No I18N            
			
			stmt = ConnectionPool.getInstance().getPreparedStatement(query);
			
			queryIndex++;
			stmt.setString(queryIndex, opmObjName);

            if (ipaddress != null && !ipaddress.equals("")) {
				queryIndex++;
				stmt.setString(queryIndex, ipaddress);

				queryIndex++;
				stmt.setString(queryIndex, ipAddrName);
            }
            if (DiscoveryUtil.uniqueSysName && !displayName.equals("")) {
				queryIndex++;
				stmt.setString(queryIndex, displayName);
            }
			queryIndex++;
            stmt.setString(queryIndex, deviceName);
			
            rs = stmt.executeQuery();
            // Only the first matching row's AGENTTYPE decides the outcome.
            if (rs.next()) {
                canProceedDiscover = Boolean.FALSE;
                //Check here if Agent Exists only then Proceed Discovery, else Currently existing device wil be replaced with new agent device
                String agentType = rs.getString("AGENTTYPE");
                if (agentType != null && agentType.equals("MON-AGENT")) {
                    canProceedDiscover = Boolean.TRUE;
                    AgentLogger.printLog(1, "OPMAGENT-DEVICE DISCOVERY::ReInstall-Agent Case - Going to trigger Network Discovery for Already Existing Agent Monitored Device " + deviceName);
                }
            }
        } catch (Exception e) {
            canProceedDiscover = Boolean.FALSE;
            AgentLogger.printErr(1, "OPMAGENT-DEVICE DISCOVERY:: Error Occured on identifying whether the agent device is Already exists in OpManager: device :" + deviceName, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception re) {
                re.printStackTrace();
            }
			try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception se) {
                se.printStackTrace();
            }
        }       
        return canProceedDiscover;
    }
    
    /**
     * Returns, as strings, the keys of all agents whose STATUS is not 1 ("Agent Uninstalled").
     */
    public static List getAllAgentKeys() {
        List<String> toRet = new ArrayList<String>();
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject")); //No I18N
            sqi.addSelectColumn(new Column("AgentObject", "AGENTKEY"));
            sqi.addSelectColumn(new Column("AgentObject", "STATUS"));
            DataObject dobj = DataAccess.get(sqi);
            Iterator agentItr = dobj.getRows("AgentObject");
            while (agentItr.hasNext()) {
                Row agentRow = (Row) agentItr.next();
                int status = (Integer) agentRow.get("STATUS");
                if (status != 1) {
                    String agentKey = ((Long) agentRow.get("AGENTKEY")).toString();
                    toRet.add(agentKey);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return toRet;
    }

    /**
     * Maps the agent to the device first and only then sets TYPE 3 ("Monitoring Agent"); a failed
     * mapping leaves the type unchanged and returns false.
     */
    public static boolean updateAgentTypeAndMoMapping(String agentKey, final String mappedDevMoid) {
        if (updateAgentMapping(agentKey, mappedDevMoid)) {
            return updateAgentType(agentKey, 3);
        }
        return Boolean.FALSE;

    }

    /**
     * Reads whether the device's SPOLL PolledData row for the fixed OID is active, and its PERIOD.
     * ACTIVE is parsed with Boolean.parseBoolean, so only "true" in any letter case gives true. An
     * empty map means a blank name, no row, or a failure.
     */
    public static Map getSPollInfo(String devMoName) {
        Map spollInfo = new HashMap();
        if(devMoName == null || devMoName.equals("")){
            return spollInfo;
        }
        ResultSet rs = null;
		PreparedStatement stmt = null;
        try {
            String query = "Select ACTIVE,PERIOD from PolledData where AGENT=? AND PROTOCOL='SPOLL' AND OID='2.2.1.16'"; // No I18N            
			
			stmt = ConnectionPool.getInstance().getPreparedStatement(query);
			stmt.setString(1, devMoName);
			rs = stmt.executeQuery();            
            if (rs.next()) {
                spollInfo.put("pollEnabled", Boolean.parseBoolean(rs.getString("ACTIVE")));
                spollInfo.put("pollPeriod", rs.getInt("PERIOD"));                
            }             
        } catch (Exception e) {
            AgentLogger.printErr(1, "getSPollInfo:: Error Occured on getting statusPoll Info for device: " + devMoName, e); //No I18N
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception re) {
                re.printStackTrace();
            }
			try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception se) {
                se.printStackTrace();
            }            
        }
        return spollInfo;
    }
}
