/*
 * Supports the server side of the agent subsystem. It reads agent HTTP requests, writes response
 * headers and converts JSON text to and from nested maps and lists. It builds each agent's query
 * configuration and request list files under agent/conf/<agentKey>, and sends requests to one
 * agent or to all agents through AgentRequestHandler. It rebuilds the agent installer by running
 * an external helper with the server's names, addresses, protocol, port and encoded auth key, then
 * stores the installer's new MD5 under a read/write lock that deployment also takes when it checks
 * that hash. Other methods convert devices to and from agent-based monitoring by editing polled
 * data, topology objects and mappings, keep agent license limits in static fields, and delete
 * agents for an authorized user while writing audit entries.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorObject;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.service.NTService;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.service.WinServicesDBUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.wmi.DCUtil;
import com.adventnet.me.opmanager.topodb.DCObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIServicesPoller;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.tools.utils.ZipTool;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentRemInstaller;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.server.re.discovery.DiscoveryActionTopoListener;
import com.calvodex.opmanager.server.re.rules.RuleAPI;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Nearly all methods are static. The lazily created singleton matters only for the instance
 * methods, such as checkMD5CheckSums, initDeployAgent, updateAgentDetails and deleteAgentDetails,
 * because they share the instance's MSI checksum lock.
 */
public class AgentUtil
{
    private static AgentUtil utilInstance = null;
    private static Properties implClassesList = null;
    private static RelationalAPI relAPI = RelationalAPI.getInstance();
    /**
     * Set to true when the installer rebuild runs on Linux and the helper prints any line other
     * than SUCCESS. No method shown here resets it.
     */
    public static boolean showLinuxErrMessage = false;
    /**
     * Written by checkLicenseForAgents and cleared by updateAgentLicenseCount. It is true while
     * the number of agents whose STATUS is not 1 is above currentLicenseCount.
     */
    public static boolean isLicenseLimitExceeds = false;
    /**
     * The agent limit from the license module. -1 stands for an unlimited license, and 5 is used
     * when no Agents module is present.
     */
    public static int currentLicenseCount = 0;
    /**
     * Holds the last port that updateWebPortToAgents accepted as numeric. It is stored before the
     * WEBPORT_UPDATE request goes out to every agent.
     */
    public static String webPort = "";
    /**
     * Holds the last non-empty address given to updateVitualIPToAgents. It is stored before the
     * SERVER_VIP_UPDATE broadcast.
     */
    public static String virtualIP = null;

    /**
     * The method is synchronized so that two threads calling it at the same time cannot each
     * create an instance.
     */
    public static synchronized AgentUtil getInstance()
    {
        if (utilInstance == null)
        {
            utilInstance = new AgentUtil();
        }
        return utilInstance;
    }

    private AgentUtil()
    {
    }

    /**
     * Copies each request parameter into a Properties object. getParameter returns only the first
     * value, so the later values of a repeated parameter are dropped.
     */
    public static Properties getRequestParameters(HttpServletRequest req)
    {
        Properties reqProps = new Properties();
        Enumeration en = req.getParameterNames();
        while (en.hasMoreElements())
        {
            // Concatenating with an empty string turns each enumeration element into a String key.
            String paramName = "" + en.nextElement();
            reqProps.setProperty(paramName, req.getParameter(paramName));
        }
        return reqProps;
    }

    /**
     * Agent timestamps are in whole seconds, so server milliseconds are divided by 1000 first.
     * Example: server time 1000500 ms gives 1000, and agent stamp "990" gives "10". A negative
     * result means the agent clock is ahead. A null or non-numeric stamp is caught and gives "0".
     */
    public static String calculateTimeDiff(String timeStamp)
    {
        try
        {
            long serverTime = System.currentTimeMillis() / 1000;
            long agentTime = Long.parseLong(timeStamp);
            long diff = serverTime - agentTime;
            return String.valueOf(diff);
        } catch (Exception e)
        {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Turns the response Properties into headers. Missing keys fall back to defaults: empty
     * session id, time difference 0, AGENT_UPGRADE FALSE, NSPORT 8330 and SNMPTimeout 5. agentKey,
     * status and errorCode have no default.
     */
    public static void flushResponse(HttpServletResponse response, Properties resProps)
    {
        response.setHeader("AGENT_SESSIONID", resProps.getProperty("AGENT_SESSIONID", ""));
        response.setHeader("agentKey", resProps.getProperty("AGENT_KEY"));
        
        response.setHeader("timeDiff", resProps.getProperty("TIMEDIFF", "0"));
        response.setHeader("status", resProps.getProperty("STATUS"));
        response.setHeader("errorCode", resProps.getProperty("ERROR_CODE"));
        response.setHeader("AGENT_UPGRADE", resProps.getProperty("INITIATE_AGENT_UPGRADE", "FALSE"));
        response.setHeader("NSPORT", resProps.getProperty("NSPORT", "8330"));
        response.setHeader("SNMPTimeout", resProps.getProperty("SNMP_TIMEOUT", "5"));
    }

    /**
     * Parses the text as one JSON object and converts it recursively through getMap. Text that is
     * not a JSON object makes the JSONObject constructor throw, and the exception reaches the
     * caller.
     */
    public static Map<String, Object> jsonToMap(String jsonStr) throws Exception
    {
        JSONObject jsonObj = new JSONObject(jsonStr);
        Map<String, Object> map = getMap(jsonObj);
        return map;
    }

    /**
     * Nested objects become maps and nested arrays become lists, so the result holds only
     * java.util collections and leaf values. Leaf values are kept exactly as the JSON library
     * returns them. Key order is lost because the result is a HashMap.
     */
    private static Map<String, Object> getMap(JSONObject jsonObj) throws Exception
    {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator keysIter = jsonObj.keys();
        while (keysIter.hasNext())
        {
            String key = (String) keysIter.next();
            Object value = jsonObj.get(key);
            if (value instanceof JSONObject)
            {
                value = getMap((JSONObject) value);
            } else if (value instanceof JSONArray)
            {
                value = getList((JSONArray) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * This is the array counterpart of jsonToMap. The text must be a JSON array or the constructor
     * throws.
     */
    public static List jsonToList(String jsonStr) throws Exception
    {
        JSONArray jsonArr = new JSONArray(jsonStr);
        List list = getList(jsonArr);
        return list;
    }

    /**
     * Keeps the array order, and turns nested arrays and objects into lists and maps through
     * mutual recursion with getMap.
     */
    private static List getList(JSONArray jsonArr) throws Exception
    {
        List list = new ArrayList();
        int len = jsonArr.length();
        for (int i = 0; i < len; i++)
        {
            Object value = jsonArr.get(i);
            if (value instanceof JSONArray)
            {
                value = getList((JSONArray) value);
            } else if (value instanceof JSONObject)
            {
                value = getMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Reverses jsonToMap. Nested Map and List values are turned back into JSON types before
     * serializing.
     */
    public static String mapToJSON(Map<String, Object> map) throws Exception
    {
        JSONObject jsonObj = mapToJSONObject(map);
        return jsonObj.toString();
    }

    /**
     * Any Map or List value is converted recursively before put, so the JSON library receives only
     * its own object and array types. Other values go in unchanged.
     */
    private static JSONObject mapToJSONObject(Map<String, Object> map) throws Exception
    {
        JSONObject jsonObj = new JSONObject();

        int size = map.size();
        for (String key: map.keySet())
        {
            Object value = map.get(key);
            if (value instanceof Map)
            {
                value = mapToJSONObject((Map) value);
            } else if (value instanceof List)
            {
                value = listToJSONArray((List) value);
            }
            jsonObj.put(key, value);
        }
        return jsonObj;
    }

    public static String listToJSON(List list) throws Exception
    {
        JSONArray jsonArr = listToJSONArray(list);
        return jsonArr.toString();
    }

    /**
     * Works like mapToJSONObject but keeps list order. Every leaf (non-collection) element is also
     * logged at level 3 before it is added.
     */
    private static JSONArray listToJSONArray(List list) throws Exception
    {
        JSONArray jsonArr = new JSONArray();
        int size = list.size();
        for (int i = 0; i < size; i++)
        {
            Object value = list.get(i);
            if (value instanceof List)
            {
                value = listToJSONArray((List) value);
            } else if (value instanceof Map)
            {
                value = mapToJSONObject((Map) value);
            } else
            {
                AgentLogger.printLog(3, "else in listToJSONArray :: value" + value);
            }
            jsonArr.put(value);
        }
        return jsonArr;
    }

    /**
     * Writes queryconf.zip into the same directory as the given file and adds that one file to it.
     * Returns the zip's full path, or null if any zip step throws.
     */
    private static String addToZip(String filePath, String fileName)
    {
        try
        {
            String zipFileName = filePath + File.separator + "queryconf.zip";
            ZipTool zipFile = new ZipTool(zipFileName, "zip");
            zipFile.addFile(filePath + File.separator + fileName, "");
            zipFile.stopZipProcess();
            return zipFileName;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the agent's monitor configuration as JSON in agent/conf/<agentKey>/queryconf.txt,
     * zips it, and returns the zip path. The returned value follows the last step that succeeded:
     * the zip path, the text file path if writing fails before zipping, or null if zipping fails.
     * The first block reads the shared template; an exception there skips building WorkFlows, so
     * an empty JSON object is still written.
     */
    public static String createJsonFile(String agentKey)
    {
        String fileUrl = null;
        String fileName = "queryconf.txt";
        try
        {
            Map jsonMap = new LinkedHashMap();
            fileUrl = PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator + fileName;
            ByteArrayOutputStream baos = null;
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(fileUrl);
                baos = new ByteArrayOutputStream();
                int length = -1;
                while ((length = fis.read()) != -1)
                {
                    baos.write(length);
                }

                List workFlows = new LinkedList();
                //Get all monitors for single device
                List queries = getAllMonitorsforDevice(agentKey);
                // Each monitor map from getAllMonitorsforDevice becomes its own workflow. A device
                // without monitors still gets a WorkFlows key holding an empty list.
                Iterator it = queries.iterator();

                // Every workflow wraps a one-element list holding the monitor, is named default
                // with order 600, and copies the monitor's interval. Example: two monitors with
                // intervals 5 and 10 give two WorkFlows entries, with interval 5 and 10.
                while (it.hasNext())
                {
                    List wfList = new LinkedList();
                    Map recordSetInfo = new LinkedHashMap();
                    Map newRecordSet = (Map) it.next();
                    wfList.add(newRecordSet);
                    recordSetInfo.put("wfname", "default");
                    recordSetInfo.put("interval", (Integer) newRecordSet.get("interval"));
                    recordSetInfo.put("recordSetName", wfList);
                    recordSetInfo.put("order", 600);
                    workFlows.add(recordSetInfo);
                }
                jsonMap.put("WorkFlows", workFlows);
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally
            {
                if (fis != null)
                {
                    fis.close();
                }
                if (baos != null)
                {
                    baos.close();
                }
            }


            //create new agent json file
            String filePathToSave = ("agent" + File.separator + "conf" + File.separator + agentKey);
            // Each agent gets its own directory under agent/conf. createRequestList and
            // sendDownLoadRequestForAgentKey address the same directory by agent key.
            String rootPath = PureUtils.rootDir + filePathToSave;
            fileUrl = rootPath + File.separator + fileName;
            AgentLogger.printLog(4, "CreateJsonFile::FileURL is :: " + fileUrl);

            FileOutputStream fos = null;
            OutputStreamWriter osw = null;
            try
            {
                // mkdirs also creates any missing parent directories, so the first configuration
                // for a new agent key can be written.
                if (!new File(rootPath).exists())
                {
                    new File(rootPath).mkdirs();
                }

                fos = new FileOutputStream(new File(fileUrl));

                // The writer encodes as UTF-16LE, the same encoding getAgentData uses to decode
                // agent request bodies. Java's UTF-16LE charset writes no byte-order mark.
                Charset charset = Charset.forName("UTF-16LE");
                osw = new OutputStreamWriter(fos, charset);
                String jsonString = new String(mapToJSON(jsonMap).getBytes("UTF-16LE"), "UTF-16LE");
                osw.write(jsonString);
                osw.flush();

                // Zipping happens after flush so the archive gets the complete text. The zip path
                // then replaces the text file path as the return value.
                fileUrl = addToZip(rootPath, fileName);
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally
            {
                if (osw != null)
                {
                    osw.close();
                }
                if (fos != null)
                {
                    fos.close();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return fileUrl;
    }

    /**
     * Deletes the whole agent/conf/<name> directory, including any queryconf and RequestList files
     * in it. Nothing happens if the directory does not exist, and errors are only printed.
     */
    public static void deleteJsonFile(String deviceName)
    {
        try
        {
            String fileName = PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator + deviceName;
            File file = new File(fileName);
            if (file.exists())
            {
                OpManagerUtil.getInstance().deleteDirectory(fileName);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads AgentVsMOMappings by AGENTID and returns the MOID of the first matching row. Returns
     * null when there is no mapping or the query fails, and agentTONormalDevConversion relies on
     * that null.
     */
    public static Long getMOIDForAgent(String agentKey)
    {
        try
        {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentVsMOMappings"));
            sqi.addSelectColumn(new Column("AgentVsMOMappings", "*"));
            Criteria keyCrit = new Criteria(new Column("AgentVsMOMappings", "AGENTID"), agentKey, 0);
            sqi.setCriteria(keyCrit);
            DataObject dobj = DataAccess.get(sqi);

            Iterator agentMappingRows = dobj.getRows("AgentVsMOMappings");

            if (!agentMappingRows.hasNext())
            {
                return null;
            }
            Row rowElement = (Row) agentMappingRows.next();
            return (Long) rowElement.get("MOID");
        } catch (Exception e1)
        {
            e1.printStackTrace();
            return null;
        }
    }

    /**
     * The reverse lookup of getMOIDForAgent. Returns the mapped AGENTID as a string, or "-1" when
     * there is no row or an error occurs; sendRequest and createRequestList check for that "-1".
     */
    private static String getAgentKey(String moId)
    {
        try
        {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentVsMOMappings"));
            sqi.addSelectColumn(new Column("AgentVsMOMappings", "*"));
            Criteria keyCrit = new Criteria(new Column("AgentVsMOMappings", "MOID"), moId, 0);
            sqi.setCriteria(keyCrit);
            DataObject dobj = DataAccess.get(sqi);

            Iterator agentMappingRows = dobj.getRows("AgentVsMOMappings");

            if (!agentMappingRows.hasNext())
            {
                return "-1";
            }
            Row rowElement = (Row) agentMappingRows.next();
            return "" + (Long) rowElement.get("AGENTID");
        } catch (Exception e1)
        {
            e1.printStackTrace();
            return "-1";
        }
    }

    /**
     * True only when an AgentObject row has AGENTKEY equal to the given string. Query errors give
     * false.
     */
    public static boolean isAgentDevice(String deviceName)
    {
        try
        {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
            sqi.addSelectColumn(new Column("AgentObject", "*"));
            Criteria keyCrit = new Criteria(new Column("AgentObject", "AGENTKEY"), deviceName, 0);
            sqi.setCriteria(keyCrit);
            DataObject dobj = DataAccess.get(sqi);
            if (dobj == null || dobj.isEmpty())
            {
                return false;
            }
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    //Send Request for Updating the QUERYCONF.ZIP
    public static boolean sendRequestToAgentDevice(String deviceMoName)
    {
        // Returns false without sending anything when the device has no agent id (null).
        String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(deviceMoName);
        if (agentKey == null)
        {
            return false;
        }
        return sendDownLoadRequestForAgentKey(agentKey);
    }

    /**
     * Resolves the agent key from a managed-object id, then sends the queryconf download request.
     * The "-1" result of getAgentKey stops it early.
     */
    public static boolean sendRequest(String moId)
    {
        String agentKey = getAgentKey(moId);
        if (agentKey.equals("-1"))
        {
            return false;
        }
        return sendDownLoadRequestForAgentKey(agentKey);
    }

    /**
     * Sends DOWNLOAD_QUERYCONF pointing at the queryconf.zip that createJsonFile writes. Returns
     * true once sendRequest returns without throwing, and false if it throws.
     */
    public static boolean sendDownLoadRequestForAgentKey(String agentKey)
    {
        try
        {
            String qcFilePath = File.separator + "agent" + File.separator + "conf" + File.separator + agentKey + File.separator + "queryconf.zip";
            Properties requestDetails = new Properties();

            requestDetails.put("REQUEST_TYPE", "DOWNLOAD_QUERYCONF");
            requestDetails.put("agentKey", agentKey);
            requestDetails.put("DOWNLOAD_URL", qcFilePath);
            if (requestDetails != null)
            {
                AgentRequestHandler.getInstance().sendRequest(requestDetails);
            }
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends a request that has only a type and an agent key. Returns false only if sendRequest
     * throws.
     */
    public static boolean sendRequestType(String agentKey, String reqType)
    {
        try
        {
            Properties requestDetails = new Properties();
            requestDetails.put("REQUEST_TYPE", reqType);
            requestDetails.put("agentKey", agentKey);
            AgentRequestHandler.getInstance().sendRequest(requestDetails);
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    //Just returns the data retrieved by the Agent Device
    public static Object getDataforRequestViaAgent(Properties requestDetails, String deviceMoName, boolean isneededImmediate)
    {
        // Puts agentKey into the caller's Properties, so that object is changed. With
        // isneededImmediate true it returns the agent's reply. Otherwise it only queues the
        // request and returns null. It also returns null when the request is null or empty, the
        // device has no agent, or sending throws.
        Object toRet = null;
        String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(deviceMoName);
        if (requestDetails != null && !requestDetails.isEmpty() && agentKey != null)
        {
            requestDetails.put("agentKey", agentKey);
            try
            {
                if (isneededImmediate)
                {
                    toRet = AgentRequestHandler.getInstance().sendRequestAndFetchResponseFromAgent(requestDetails);
                } else
                {
                    AgentRequestHandler.getInstance().sendRequest(requestDetails);
                }
            } catch (Exception ex)
            {
                AgentLogger.printErr(4,"Error Occured while sending request: " + requestDetails.getProperty("REQUEST_TYPE") + " for Device " + deviceMoName ,ex);
            }
            return toRet;
        }

        AgentLogger.printLog(4, "getDataforRequestViaAgent: requesting details are invalid for device " + deviceMoName);
        return null;
    }

    /**
     * Generates RequestList, which made up of all request which will be sent throught the Agent .
     */
    public static boolean createRequestList(String moId)
    {
        // Writes agent/conf/<agentKey>/RequestList.xml with one REQUEST (id 1) telling the agent
        // to download its queryconf.zip and reply. Returns false when the agent has no mapping or
        // any XML or file step fails.
        String xmlFilePath = null;
        String xmlFolderPath = null;

        Writer writer = null;
        try
        {
            String agentKey = getAgentKey(moId);
            if (agentKey.equals("-1"))
            {
                return false;
            }

            xmlFolderPath = PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator + agentKey;
            xmlFilePath = xmlFolderPath + File.separator + "RequestList.xml";

            try
            {
                // Creating the folder is wrapped separately, so a failure here is only printed.
                // The file write below then fails and the method returns false.
                if (!new File(xmlFolderPath).exists())
                {
                    new File(xmlFolderPath).mkdirs();
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document xmlDoc = docBuilder.newDocument();

            Element newNode = xmlDoc.createElement("AGENT_REQUESTS");
            xmlDoc.appendChild(newNode);
            Element newReport = xmlDoc.createElement("REQUEST");
            newReport.setAttribute("REQ_ID","1");
            newReport.setAttribute("AGENT_ID",agentKey);
            newReport.setAttribute("REQ_TYPE","DOWNLOAD_QUERYCONF");
            newReport.setAttribute("DOWNLOAD_URL","/agent/conf/"+agentKey+"/queryconf.zip");
            newReport.setAttribute("RESPONSE_NEEDED","YES");
            newNode.appendChild(newReport);


            // No charset is given, so the XML text is encoded with the platform default.
            writer = new OutputStreamWriter(new FileOutputStream(xmlFilePath));
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");

            // Only the root element is passed to the transformer. The output is the AGENT_REQUESTS
            // element with its single REQUEST child.
            DOMSource domSource = new DOMSource(xmlDoc.getDocumentElement());
            StreamResult streamResult = new StreamResult(writer);
            trans.transform(domSource, streamResult);
            writer.flush();
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        } finally
        {
            try
            {
                if (writer != null)
                {
                    // Closing is done in finally so the file handle is released even when the
                    // transform throws. A close failure is only logged.
                    writer.close();
                }
            } catch (IOException ex)
            {
                AgentLogger.printErr(4, "Ignore this error", ex);
            }
        }
        return true;
    }

	/**
	 * Returns the element children of the first MONITORS element in MonitorList.xml under the conf
	 * directory. Text and comment nodes are skipped. The result is an empty Vector if the file is
	 * missing, has no MONITORS element, or fails to parse.
	 */
	public static Vector parseAndGetMonitorList()
    {
        Vector monitorsVec = new Vector();
        Document doc = null;
        NodeList rootNode = null;
        Node parentNode = null;
        NodeList childList = null;
        try
        {
            String xmlPath = FileConstants.CONF_DIR + "MonitorList.xml";
            if (new File(xmlPath).exists())
            {

                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                // Comments are also dropped by the parser. The loop still filters #comment nodes
                // as a second check.
                docFactory.setIgnoringComments(true);
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                doc = docBuilder.parse(xmlPath);
                rootNode = doc.getElementsByTagName("MONITORS");
                parentNode = rootNode.item(0);
                childList = parentNode.getChildNodes();
                for (int i = 0; i < childList.getLength(); i++)
                {
                    if (childList.item(i).getNodeName().equals("#text") || childList.item(i).getNodeName().equals("#comment"))
                    {
                        continue;
                    }

                    monitorsVec.add(childList.item(i));
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return monitorsVec;
    }

    /**
     * Loads the database server's configuration file as key=value Properties. The .ini name is
     * used by default and the .cnf name when os.name contains linux. Any failure returns the
     * Properties loaded so far, possibly empty.
     */
    private static Properties populateRemoteServerDetails()
    {
        BufferedReader bReader = null;
        FileInputStream fis = null;
        Properties remoteDBServerDetails = new Properties();
        try
        {
            String osName = System.getProperties().getProperty("os.name");
            String mysqlConfFileName = FileConstants.MYSQL_DIR + "my-huge.ini";
            if (osName.toLowerCase().indexOf("linux") > -1)
            {
               mysqlConfFileName = FileConstants.MYSQL_DIR + "my-huge.cnf";
            }
            remoteDBServerDetails.load(new FileInputStream(new File(mysqlConfFileName)));

        } catch (Exception ee)
        {
            ee.printStackTrace();
        } finally
        {
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
            } catch (Exception ex)
            {
                AgentLogger.printErr(4, "Ignore this error", ex);
            }
            try
            {
                if (bReader != null)
                {
                    bReader.close();
                }
            } catch (Exception ex)
            {
                AgentLogger.printErr(4, "Ignore this error", ex);
            }
        }
        return remoteDBServerDetails;
    }

    /**
     * Returns hostName, count, port, protocol and serverRole from the first BEFailOver row for the
     * role, or empty Properties when there is no row or an error. Column names are mapped through
     * RelationalUtil.getAlias. A null column value makes setProperty throw, leaving only the keys
     * set before it.
     */
    public static Properties getBEFailoverFromDB(String role)
    {
        Properties entries = new Properties();
        String query = null;
        Statement stm = null;
        ResultSet rs = null;
        try
        {
            stm = FailOverUtil.getDBStatement();
            // Quotes in the role are doubled so the value stays a single SQL literal
            String safeRole = role == null ? null : role.replace("'", "''");
            query = "select * from BEFailOver where SERVERROLE = '" + safeRole + "';";
            // The statement comes from FailOverUtil and is closed in finally together with the
            // result set. A close error is only logged.
            rs = stm.executeQuery(query);
            if (rs.next())
            {
                entries.setProperty("hostName", rs.getString(RelationalUtil.getAlias("HOSTADDRESS")));
                entries.setProperty("count", rs.getString(RelationalUtil.getAlias("LASTCOUNT")));
                entries.setProperty("port", rs.getString(RelationalUtil.getAlias("WEBSERVERPORT")));
                entries.setProperty("protocol", rs.getString(RelationalUtil.getAlias("WEBPROTOCOL")));
                entries.setProperty("serverRole", rs.getString(RelationalUtil.getAlias("SERVERROLE")));
            }
        } catch (Exception ex)
        {
            AgentLogger.printErr(4, "Exception while checking lastcount of BEFAILOVER : ", ex);
        } finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stm != null)
                {
                    stm.close();
                }
            } catch (Exception e)
            {
                AgentLogger.printErr(4, "Ignore this error ", e);
            }
        }
        return entries;
    }

    /**
     * Returns the first IPv4 address, on any interface, that is neither loopback nor equal to the
     * failover virtual IP; the result is null if none is found. When getVirtualIP returns null,
     * the equals call throws inside the try and the method also returns null.
     */
    private static String getLocalServerIPAddress()
    {
        try
        {
            String virtualIP = ITOMFosUtil.getInstance().getVirtualIP();

            NetworkInterface nic = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());

            Enumeration en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements())
            {
                NetworkInterface nic1 = (NetworkInterface) en.nextElement();
                Enumeration en1 = nic1.getInetAddresses();
                while (en1.hasMoreElements())
                {
                    InetAddress inet1 = (InetAddress) en1.nextElement();
                    if (inet1 instanceof Inet4Address && !inet1.isLoopbackAddress() && !virtualIP.equals(inet1.getHostAddress()))
                    {
                        return inet1.getHostAddress();
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds the installer with the secondary server found automatically. It sends
     * SERVER_CONFIG_UPDATE when the settings cache holds anything, which the rebuild usually
     * ensures by storing addresses. DOWNLOAD_QUERYCONF goes to every agent whatever the rebuild
     * result.
     */
    public static boolean updateAgentMSI()
    {
        boolean status = false;
        try
        {
            status = updateAgentMSI(null);
            if(!AgentRequestHandler.agentSettingsCache.isEmpty())
            {
                sendRequestToAllAgents("SERVER_CONFIG_UPDATE");
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        sendDownLoadRequestToAllAgents();
        return status;
    }

    /**
     * Works out the primary and secondary server names and addresses for this node's role, stores
     * them in agentSettingsCache, then runs MSIHandler.exe on OpManagerAgent.msi with name/value
     * argument pairs. Returns true only if every output line is exactly SUCCESS. Exceptions and
     * errors are caught as Throwable and leave the result false.
     */
    public static boolean updateAgentMSI(String secServerName)
    {
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        boolean flag = false;
        FileInputStream fin = null;
        String serverName = null;
        String ipAddress = null;
        String srcFile = PureUtils.rootDir + "OpManagerAgent.msi";
        String msiFile = PureUtils.rootDir + "MSIHandler.exe";
        String agentAuthKey = "";
        String serverSecIPAddress = null;
        String virtualIp = null;
        
        List<String> command = new ArrayList<String>();
        Process process = null;
        try
        {
            // getFailoverDetails is read as a map of role name to Properties. It is used only when
            // it has more than one entry.
            Properties failoverProps= FailOverUtil.getFailoverDetails();

            ITOMFosUtil fosUtil = ITOMFosUtil.getInstance();
            // When FOS failover is enabled, the virtual IP becomes the server's flat name and is
            // kept out of the real local address.
            boolean isMickeyFosEnabled = fosUtil.isMickeyFosEnabled();
            if(isMickeyFosEnabled) {
                virtualIp = fosUtil.getVirtualIP();
            }

            String localServerName = InetAddress.getLocalHost().getCanonicalHostName();
            String localIpAddress = InetAddress.getLocalHost().getHostAddress();
            // The local address is kept unless it is localhost or equals
            // webclient.standard.ipaddress; in those cases the canonical host name replaces it.
            // Example: if the host resolves to the FOS virtual IP, getLocalServerIPAddress
            // replaces it with a real interface address, and the host name is used if none is
            // found.
            if (localIpAddress != null && !localIpAddress.equalsIgnoreCase("localhost")
                    && !localIpAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))
            {
                if(virtualIp != null && virtualIp.equals(localIpAddress)) {
                    localIpAddress = getLocalServerIPAddress();
                }

            } else
            {
                localIpAddress = localServerName;
            }
            if (localIpAddress == null)
            {
                localIpAddress = localServerName;
            }
            // On the primary node, this host is the primary. The secondary comes from the
            // argument, else from the failover Properties, else from the FOS peer name
            // (getFosHostName(false)).
            if (StartupHandlerUtil.getInstance().isPrimaryServer())
            {
                serverName = localServerName;
                ipAddress = localIpAddress;
                if (secServerName == null)
                {
                    if(failoverProps != null && failoverProps.size() > 1) {
                        Properties secServerDetails = (Properties) failoverProps.get("Secondary Server");
                        if(secServerDetails != null){
                            secServerName = secServerDetails.getProperty("Host");
                        }
                    } else if (isMickeyFosEnabled) {
                        secServerName = fosUtil.getFosHostName(false);
                    }
                }

                if (secServerName != null)
                {
                	// Resolves the secondary name to an address. If that address is localhost or
                	// the standard web address, the name itself is sent instead.
                	serverSecIPAddress = InetAddress.getByName(secServerName).getHostAddress();
                    if (serverSecIPAddress == null || serverSecIPAddress.equalsIgnoreCase("localhost")
                            || serverSecIPAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))
                    {
                    	serverSecIPAddress = secServerName;
                    }
                }
            } else
            {
                // On a secondary node the roles are swapped: this host is the secondary, and the
                // primary name comes from failover Properties or getFosHostName(true). serverName
                // stays null if neither source applies.
                secServerName = localServerName;
                serverSecIPAddress = localIpAddress;
                if(failoverProps != null && failoverProps.size() > 1) {
                    Properties primaryServerDetails = (Properties) failoverProps.get("Primary Server");
                    if(primaryServerDetails != null) {
                        serverName = primaryServerDetails.getProperty("Host");
                    }
                } else if (isMickeyFosEnabled) {
                    serverName = fosUtil.getFosHostName(true);
                }
                if (serverName != null)
                {
                    ipAddress = InetAddress.getByName(serverName).getHostAddress();
                    if (ipAddress == null || ipAddress.equalsIgnoreCase("localhost")
                            || ipAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress")))
                    {
                        ipAddress = serverName;
                    }

                }
            }
            // Agents get the FOS virtual IP as the flat name when it is known, otherwise the
            // primary server name.
            String serverFlatName = serverName;
            if(virtualIp != null) {
                    serverFlatName = virtualIp;
            }

            if (ipAddress != null)
            {
                // SERVER_IPADDRESS is stored only if it is missing, so the first address ever
                // stored is kept. The secondary address and NAT name below are overwritten on
                // every call.
                if (!AgentRequestHandler.agentSettingsCache.containsKey("SERVER_IPADDRESS"))
                {
                    AgentRequestHandler.agentSettingsCache.put("SERVER_IPADDRESS", ipAddress);
                }
            }
            if (serverSecIPAddress != null)
            {
                AgentRequestHandler.agentSettingsCache.put("SEC_SERVER_IPADDRESS", serverSecIPAddress);
            }
            
            if (serverFlatName != null)
            {
            	AgentRequestHandler.agentSettingsCache.put("NAT_SERVER_NAME", serverFlatName);
            }
            
            String strProtocol = NmsUtil.getProtocolName();
            String serverPort = NmsUtil.getWebServerPort();
            // If no AGENT communication key exists yet, a default one is added and read back. If
            // adding fails, the empty key is passed on.
            agentAuthKey = PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT");
            if(agentAuthKey.isEmpty() || "".equals(agentAuthKey))
            {
            	boolean updresult = false;
            	updresult = PluginFrameworkUtil.getInstance().addCommunicationKey("AGENT");
            	if(updresult)
            	{
            		agentAuthKey = PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT");
            		AgentLogger.printLog(2,"Agent Default Authkey added into DB successfully");
            	}
            	else
            	{
            		AgentLogger.printLog(2,"Unable to update Agent Default Authkey in DB");
            	}
            }
            //:::: - Getting Encoded AgentAuthkey string from Native Code
            try
            {
            	// The key is encoded by native code before it goes into the installer. If encoding
            	// throws, the key as read is used.
            	agentAuthKey = AgentRemInstaller.getInstance().pocoEncryptString(agentAuthKey);
            }
            catch(Exception jniEx)
            {
            	AgentLogger.printErr(4,"[UPDATEMSI::] Error occured on enoding the string using Native code.",jniEx);
            }
            // On Linux, the primary address sent is the first site-local, non-loopback,
            // non-link-local address on any interface. The labeled break leaves both loops once
            // one is found.
            String osType = System.getProperty("os.name").toLowerCase();
            if(osType.indexOf("linux")!=-1)
            {
                ipAddress = null;
            	Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                ipScan: while(en.hasMoreElements())
                {
                	NetworkInterface netInterface = en.nextElement();
                	Enumeration<InetAddress> IpAddr = netInterface.getInetAddresses();
                    while(IpAddr.hasMoreElements())
                    {
                    	InetAddress inetAddress = IpAddr.nextElement();
                        if(inetAddress.isLoopbackAddress()|| inetAddress.isLinkLocalAddress() ||!inetAddress.isSiteLocalAddress())
                          continue;
                        ipAddress =  inetAddress.getHostAddress().toString();
                        break;
                      }
                     if(ipAddress!=null)
                     { 
                       break ipScan;
                     }
                }
                if(ipAddress == null){
                   ipAddress = serverName;
                }
                // On Linux the Windows helper is started through wine, so wine is put first in the
                // command.
                command.add("wine");
            }
            // After the helper and installer paths, every setting is passed as a name followed by
            // its value. A null value in the list makes pb.start throw, which the Throwable catch
            // turns into a false result.
            command.add(msiFile);
            command.add(srcFile);
            command.add("ServerName");
            command.add(serverName);
            command.add("ServerFlatName");
            command.add(serverFlatName);
            command.add("ServerIPAddress");
            command.add(ipAddress);
            command.add("ServerProtocol");
            command.add(strProtocol);
            command.add("AgentAuthKey");
            command.add(agentAuthKey);
            command.add("RequestFlowType");
            command.add("PULL_MODEL");
            
            // The secure port pair is added only when the web server port is known. Otherwise the
            // installer keeps its own value.
            if (serverPort != null)
            {
                command.add("ServerSecurePort");
                command.add(serverPort);
            } else
            {
                AgentLogger.printLog(4, "OpManagerAgent MSI Updation:: Unable to get WebServer port, hence skipping it!!!!!!!!");
            }
            // Secondary server arguments are passed only when a secondary name was found, so
            // single-server installs leave them out.
            if (secServerName != null)
            {
                command.add("SecondaryServerName");
                command.add(secServerName);
                command.add("ServerSecIPAddress");
                command.add(serverSecIPAddress);
            }
            // Each proxy setting found in agentSettingsCache is appended as its own pair. The
            // values are cast to String.
            if(AgentRequestHandler.agentSettingsCache != null && !AgentRequestHandler.agentSettingsCache.isEmpty())
            {
            	if(AgentRequestHandler.agentSettingsCache.get("PROXY_BYPASS")!=null)
                {
            		command.add("ProxyByPass");
                    command.add((String)AgentRequestHandler.agentSettingsCache.get("PROXY_BYPASS"));
                }
            	if(AgentRequestHandler.agentSettingsCache.get("PROXY_ENABLED")!=null)
                {
            		command.add("ProxyEnabled");
                    command.add((String)AgentRequestHandler.agentSettingsCache.get("PROXY_ENABLED"));
                }
            	if(AgentRequestHandler.agentSettingsCache.get("PROXY_SERVERNAME")!=null)
                {
            		command.add("ProxyServerName");
                    command.add((String)AgentRequestHandler.agentSettingsCache.get("PROXY_SERVERNAME"));
                }
            	if(AgentRequestHandler.agentSettingsCache.get("PROXY_USERNAME")!=null)
                {
            		command.add("ProxyUserName");
                    command.add((String)AgentRequestHandler.agentSettingsCache.get("PROXY_USERNAME"));
                }
            	if(AgentRequestHandler.agentSettingsCache.get("PROXY_PWD")!=null)
                {
            		command.add("ProxyPassword");
                    command.add((String)AgentRequestHandler.agentSettingsCache.get("PROXY_PWD"));
                }
            	
            }
            
            // stderr is merged into stdout, so error text reaches the SUCCESS check below. The
            // helper is waited on, then its output is read.
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(true);
            process = pb.start();
            process.waitFor();
            is = process.getInputStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null)
            {
                // Each SUCCESS line sets the result and refreshes the stored installer MD5 under
                // the write lock. The first line that differs returns false at once, even if
                // SUCCESS lines came before it.
                if (line.equals("SUCCESS"))
                {
                    AgentLogger.printLog(4, "OpManagerAgent MSI Updation successful!!!!!!!!");
                    flag = true;
                    getInstance().updateAgentMSIMD5();
                } else
                {
                    // Only Linux failures set the shared flag. Windows failures are only logged.
                    if(osType.indexOf("linux")!=-1)
                    {
                    	showLinuxErrMessage = true;                   	
                    }
                    AgentLogger.printLog(4, "::Failed to update the OpManagerAgent MSI!!!!!!!!");

                    flag = false;
                    return flag;

                }
            }
            // A non-zero exit code is only logged and does not change the result already taken
            // from the output.
            if (process.exitValue() != 0)
            {
                AgentLogger.printLog(4, "Problem in updating OpManagerAgent MSI..");
            }
        } catch (Throwable t)
        {
            t.printStackTrace();
        } finally
        {
            // Cleanup runs on every path, including the early return on a failure line. The
            // process is destroyed and each stream is closed separately so one close error does
            // not skip the rest.
            if (process != null)
            {
                try
                {
                    process.destroy();
                } catch (Exception ex)
                {
                    AgentLogger.printErr(4, "Ignore this error ", ex);
                }
            }
            if (br != null)
            {
                try
                {
                    br.close();
                } catch (Exception e)
                {
                    AgentLogger.printErr(4, "Ignore this error ", e);
                }
            }
            if (isr != null)
            {
                try
                {
                    isr.close();
                } catch (Exception e)
                {
                    AgentLogger.printErr(4, "Ignore this error ", e);
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (Exception e)
                {
                    AgentLogger.printErr(4, "Ignore this error ", e);
                }
            }
            if (fin != null)
            {
                try
                {
                    fin.close();
                } catch (Exception e)
                {
                    AgentLogger.printErr(4, "Ignore this error ", e);
                }
            }
        }
        return flag;
    }

    /**
     * Sets currentLicenseCount and isLicenseLimitExceeds. Example: a module with NumberOfAgents 10
     * and 12 counted agents gives limit 10 and exceeded true. "unlimited" gives -1 and false. With
     * no module the limit is 5, so 6 agents count as exceeded. A missing or non-numeric count
     * throws and leaves both fields as they were.
     */
    public static void checkLicenseForAgents()
    {
        try
        {
            boolean licensePresent = Wield.getInstance().isModulePresent("Agents");
            if (licensePresent)
            {
                Properties licenseProps = Wield.getInstance().getModuleProperties("Agents");
                if (licenseProps != null)
                {
                    String licenseCount = licenseProps.getProperty("NumberOfAgents");
                    if (licenseCount.equalsIgnoreCase("unlimited"))
                    {
                        isLicenseLimitExceeds = false;
                        currentLicenseCount = -1;
                    } else
                    {
                        currentLicenseCount = Integer.parseInt(licenseCount);
                        int agentsCount = Integer.parseInt(getAgentsCount());
                        if (agentsCount > currentLicenseCount)
                        {
                            isLicenseLimitExceeds = true;
                        } else
                        {
                            isLicenseLimitExceeds = false;
                        }
                    }

                }
            } else
            {
                currentLicenseCount = 5;
                int agentsCount = Integer.parseInt(getAgentsCount());
                if (agentsCount > currentLicenseCount)
                {
                    isLicenseLimitExceeds = true;
                } else
                {
                    isLicenseLimitExceeds = false;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Counts AgentObject rows whose STATUS is not 1 and returns the count as a string. Query
     * failures return "0".
     */
    public static String getAgentsCount()
    {
        ResultSet rs = null;
        String count = "0";
        try
        {


            String query = "Select count(*) from AgentObject where STATUS!=1";
            rs = NmsUtil.relapi.query(query);
            if (rs.next())
            {
                count = String.valueOf(rs.getInt(1));
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return count;
    }

    public static boolean checkIfSessionIdExists(String curSessionId,String agentKey)
    {
        // The cached session id is tried first, and the database is read only on a cache miss. The
        // comparison is exact and case-sensitive.
        String sessionId = AgentConstants.agentKeyVsSessionId.get(agentKey);
        if(sessionId == null)
        {
            sessionId = AgentDetailsUtil.getAgentSessionId(agentKey);
        }
        if(sessionId.equals(curSessionId))
        {
            return true;
        }
        return false;

    }
    //:::: - Random AgentAuthkey Generation
    public static String generateAgentAuthkey()
    {
    	// Returns a random key from the plugin framework, or an empty string if generating it
    	// throws.
    	String commKey = "";
    	try 
    	{
    	commKey = PluginFrameworkUtil.getInstance().getRandomKey();
        }catch(Exception e) 
        {
        	e.printStackTrace();
        }
        return commKey;
    }
    //:::: - Fetching data from HttpRequest obj
    public static String getAgentData(HttpServletRequest req) throws IOException
    {
        // Reads the raw request body byte by byte and decodes it as UTF-16LE, matching how
        // queryconf.txt is written. An IOException while reading is printed and gives an empty
        // string.
        String jsonString = "";
        try
        {
            req.setCharacterEncoding("UTF-16LE");
            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            ServletInputStream inputStream = req.getInputStream();
            int k;
            while( (k = inputStream.read()) != - 1 ){
            boas.write(k);
            }
            inputStream.close();
            jsonString = boas.toString("UTF-16LE");
            
        } catch (IOException e)
        {
            e.printStackTrace();            
        }
        return jsonString;
    }
    
    public static boolean getAgentAvailProps(String agentMoName)
    {
    	// True only when the agent's last contact is at most 12 seconds old. The in-memory
    	// millisecond timestamp is used first, then the database value. Example: last contact
    	// 1000000 ms with current time 1011500 ms gives 11 s, so true; at 1013000 ms it gives 13
    	// s, so false. An unknown agent or missing time gives false.
    	boolean isCommunicable = Boolean.FALSE;
    	try
    	{
    		Long agentLastComInterval = Long.valueOf(-1);
    		String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(agentMoName);
    		if(agentKey == null)
    		{
    			return Boolean.FALSE;
    		}
    		String comIntvl = (String) AgentAvailabilityHandler.agentVsTimeMap.get(agentKey);
    		if(comIntvl == null)
    		{
    			agentLastComInterval = AgentDetailsUtil.getLastUpdatetimeforAgent(agentMoName);
    			if(agentLastComInterval == null || agentLastComInterval == -1)
        		{
        			return Boolean.FALSE;
        		}
    		}
    		else
    		{
    			agentLastComInterval = Long.parseLong(comIntvl);
    		}
			long currentTime = System.currentTimeMillis();
			long monCommunicationInterval = (currentTime-agentLastComInterval)/1000;
			if(monCommunicationInterval <= 12L)
			{
				isCommunicable = Boolean.TRUE;
			}
    	}
    	catch(Exception ex)
    	{
    		AgentLogger.printErr(1, "[Availability-Agent device]:- Error occured on processing availability data for device:" + agentMoName ,ex);
    	}
    	return isCommunicable;
    }
    
    public static DefaultTableModel getAgentDataAsTableModel(List resList, TreeSet<String> tableColumns)
    {
    	// Columns appear in the TreeSet's sorted order, and each result map fills one row in that
    	// order. Keys missing from a map become null cells. A non-String value throws
    	// ClassCastException.
    	DefaultTableModel wmiOpTableModel = new DefaultTableModel(tableColumns.toArray(), 0);
        Iterator itr = resList.iterator();
        while (itr.hasNext())
        {
            Vector values = new Vector();
            Map dataMap = (Map) itr.next();
            for (String col : tableColumns)
            {
                values.add((String) dataMap.get(col));
            }
            wmiOpTableModel.addRow(values);
        }
        return wmiOpTableModel;
    }
    
    /**
     * Collects the monitor definitions that createJsonFile turns into workflows. For an
     * agent-monitored device these are WMI monitors and, when status polling is on, queries for
     * Windows services, processes and MSSQL, AD and Exchange services, followed by file monitors.
     * Log file monitors are added in every case, using moId 0 when the device is not
     * agent-monitored. An unknown agent gives an empty list.
     */
    public static List getAllMonitorsforDevice(String agentKey)
    {
        List queries = new LinkedList();
        String deviceType = "";
        Long moId = Long.valueOf(0);
        // pollPeriod is in seconds and is turned into minutes by integer division. Example: 300
        // gives 5 and 90 gives 1; the default 5 applies when no period is stored.
        Integer pollInterval = 5;
        String devName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
        if(devName == null){
            AgentLogger.printLog(4, "getAllMonitorsforDevice:: Error Occured on getting DeviceMoid for Specified Agent:" + agentKey );
            return queries;
        }
        OpManagerObject opmObj = null;
        if(APIUtil.getInstance().isAgentMonitoredDevice(devName))
        {
            boolean statusPollEnabled = false;
            opmObj = APIUtil.getInstance().getMO(devName);
            if(opmObj != null)
            {
                moId = opmObj.getMoID();
                deviceType = opmObj.getType();
            }
            Map statusPollInfo = AgentDetailsUtil.getSPollInfo(devName);
            if(!statusPollInfo.isEmpty()){
                if(statusPollInfo.containsKey("pollEnabled")){
                    statusPollEnabled = (Boolean)statusPollInfo.get("pollEnabled");
                }
                if(statusPollInfo.containsKey("pollPeriod")){
                    pollInterval = (((Integer)statusPollInfo.get("pollPeriod")).intValue() / 60);
                }
            }
            //Condition for WMI Monitors
            List wmiMonitorsList = AgentDetailsUtil.getInstance().deviceSpecificWMIMonitorList(agentKey, null);
            if(!wmiMonitorsList.isEmpty()){
                queries.addAll(wmiMonitorsList);
            }

            // These queries are built only when status polling is enabled and the device's state
            // is not 3. WMI, file and log file monitors do not depend on this check.
            if(statusPollEnabled && opmObj.getState() != 3)
            {
                //Condition for Windows Services Monitor
                if(NTServicesDBUtil.getInstance().getDevNTServicesCount(moId) > 0)
                {
                    Vector serviceObjects = WinServicesDBUtil.getInstance().getServices(devName);
                    if(serviceObjects != null && !serviceObjects.isEmpty())
                    {
                        // The running-state query is limited to the monitored services. Example:
                        // services A and B give "... WHERE State = 'Running' AND ( Name='A' OR
                        // Name='B' )". condition starts empty so the first name has no OR before
                        // it.
                        String wmiQuery = "Select Name,DisplayName from Win32_Service WHERE State = 'Running'";
                        String criteria = " AND ( ";
                        String condition = "";
                        Iterator svcItr = serviceObjects.iterator();
                        while(svcItr.hasNext())
                        {
                            NTService serObj = (NTService)svcItr.next();
                            criteria += condition + "Name='" + serObj.getServiceName() + "'";
                            condition = " OR ";
                        }
                        wmiQuery += criteria + " )";

                        Map monMap = new LinkedHashMap();
                        monMap.put("Name","windows_services");
                        monMap.put("WMIQUERY",wmiQuery);
                        monMap.put("NAMESPACE","ROOT\\CIMV2");
                        monMap.put("interval",pollInterval);
                        queries.add(monMap);
                    }
                }

                //Condition for Process Monitor
                if(ProcessMonitorDBUtil.getInstance().getDeviceProcessCount(moId) > 0)
                {
                    String wmiQuery = "Select ProcessId, Name, ExecutablePath, WorkingSetSize, Handle";
                    // CommandLine is added to the selected columns for every device type except
                    // Windows 2000.
                    if(!deviceType.equals("Windows 2000")){
                            wmiQuery += ", CommandLine";
                    }                                            
                    wmiQuery += " from Win32_Process";
                    Map ProcMap = new LinkedHashMap();
                    ProcMap.put("Name","Process.Info");
                    ProcMap.put("WMIQUERY", wmiQuery);
                    ProcMap.put("NAMESPACE","ROOT\\CIMV2");
                    ProcMap.put("interval", pollInterval);
                    queries.add(ProcMap);
                }
                
                //conditions for Application Server Monitoring

                WMIServicesPoller wsp = new WMIServicesPoller();
                // Each application type with configured services adds one Win32_BaseService query
                // named for that type. The service names come from the ServicesDefinition row
                // linked to each Services row, joined with OR.
                DataObject mssqlServicesDO = wsp.getApplicationServicesForDevice(devName, "MSSQL");

                    if(mssqlServicesDO!=null && !mssqlServicesDO.isEmpty())
                    {
                            try {
                                    //create the query
                                    String wmiQuery = "Select Name, State from Win32_BaseService";
                                    String criteria = " where ";
                                    String condition = "";
                                    Iterator esdIte = mssqlServicesDO.getRows("Services");
                                    while (esdIte.hasNext()) {
                                            Row esdRow = (Row) esdIte.next();
                                            // getFirstRow takes the ServicesDefinition row that
                                            // references this Services row. Its SERVICENAME is the
                                            // Windows service name matched in the query.
                                            Row snRow = mssqlServicesDO.getFirstRow("ServicesDefinition", esdRow);
                                            String serviceName = (String) snRow.get("SERVICENAME");
                                            criteria += condition + "Name='" + serviceName + "'";
                                            condition = " OR ";
                                    }
                                 wmiQuery += criteria;
                                 Map mssqlMap = new LinkedHashMap();

                                 mssqlMap.put("Name","mssql_services");
                                 mssqlMap.put("WMIQUERY",wmiQuery);
                                 mssqlMap.put("NAMESPACE","ROOT\\CIMV2");
                                 mssqlMap.put("interval",pollInterval);
                                 queries.add(mssqlMap);
                                }catch(Exception dae) {
                                    dae.printStackTrace();
                                }
                    }

                // Active Directory services are handled the same way as the MSSQL block. The only
                // difference is the AD lookup key and the AD_services monitor name.
                DataObject adServicesDO = wsp.getApplicationServicesForDevice(devName, "AD");

                    if(adServicesDO!=null && !adServicesDO.isEmpty())
                    {
                            try {
                                    //create the query
                                    String wmiQuery = "Select Name, State from Win32_BaseService";
                                    String criteria = " where ";
                                    String condition = "";
                                    Iterator esdIte = adServicesDO.getRows("Services");
                                    while (esdIte.hasNext()) {
                                            Row esdRow = (Row) esdIte.next();
                                            Row snRow = adServicesDO.getFirstRow("ServicesDefinition", esdRow);
                                            String serviceName = (String) snRow.get("SERVICENAME");
                                            criteria += condition + "Name='" + serviceName + "'";
                                            condition = " OR ";
                                    }
                                 wmiQuery += criteria;
                                 Map adMap = new LinkedHashMap();

                                 adMap.put("Name","AD_services");
                                 adMap.put("WMIQUERY",wmiQuery);
                                 adMap.put("NAMESPACE","ROOT\\CIMV2");
                                 adMap.put("interval",pollInterval);
                                 queries.add(adMap);
                                }catch(Exception dae) {
                                    dae.printStackTrace();
                                }
                    }

                // Exchange services follow the same pattern and are published as
                // exchange_services.
                DataObject xchgServicesDO = wsp.getApplicationServicesForDevice(devName, "Exchange");

                    if(xchgServicesDO!=null && !xchgServicesDO.isEmpty())
                    {
                            try {
                                    //create the query
                                    String wmiQuery = "Select Name, State from Win32_BaseService";
                                    String criteria = " where ";
                                    String condition = "";
                                    Iterator esdIte = xchgServicesDO.getRows("Services");
                                    while (esdIte.hasNext()) {
                                            Row esdRow = (Row) esdIte.next();
                                            Row snRow = xchgServicesDO.getFirstRow("ServicesDefinition", esdRow);
                                            String serviceName = (String) snRow.get("SERVICENAME");
                                            criteria += condition + "Name='" + serviceName + "'";
                                            condition = " OR ";
                                    }
                                 wmiQuery += criteria;
                                 Map xchgMap = new LinkedHashMap();

                                 xchgMap.put("Name","exchange_services");
                                 xchgMap.put("WMIQUERY",wmiQuery);
                                 xchgMap.put("NAMESPACE","ROOT\\CIMV2");
                                 xchgMap.put("interval",pollInterval);
                                 queries.add(xchgMap);
                                }catch(Exception dae) {
                                    dae.printStackTrace();
                                }
                    }
            }
            
            //Condition for File Monitor
            Map fileMonitorMap = FileMonitorDBUtil.getAllFileMonitorsForDevice(moId);
            try
            {
                if(!fileMonitorMap.isEmpty())
                {
                    // The device's file monitors are cached under the device name so later agent
                    // results can be matched by MONITOR_ID.
                    AgentConstants.fileMonitorCache.put(devName,fileMonitorMap);
                    Iterator fileItr = fileMonitorMap.entrySet().iterator();
                    while(fileItr.hasNext())
                    {
                        Map.Entry entry = (Map.Entry)fileItr.next();
                        Map fileMon = new HashMap();
                        FileMonitorObject fObj = (FileMonitorObject)entry.getValue();
                        // Example: path C:\logs\a.log gives ARGUMENTS localhost "no_login"
                        // "no_login" "C:\logs\a.log" 2. The interval comes from each monitor's own
                        // poll interval, not from the status poll period.
                        String command = "localhost \"no_login\" \"no_login\" \"" + fObj.getFilePath() + "\" "+2;
                        fileMon.put("Name","FILEMONITOR");
                        fileMon.put("MONITOR_ID",String.valueOf(fObj.getFileMonitorID()));
                        fileMon.put("interval",fObj.getPollInterval());
                        fileMon.put("ARGUMENTS",command);
                        queries.add(fileMon);
                    }
                }
            }catch(Exception fe)
            {
                fe.printStackTrace();
            }

        }
        // Log file monitors are looked up by moId, which is still 0 when the device is not
        // agent-monitored or its object was not found.
        List logFileMonitorsList = AgentDetailsUtil.getAllLogFileMonitorsForDevice(moId);
        if(!logFileMonitorsList.isEmpty())
        {
            queries.addAll(logFileMonitorsList);
        }
        return queries;
    }
    
    public static boolean sendRequestbyMoName(String deviceMoName){
                    try{
                            // A "-1" key stops early. A null key makes equals throw, which the
                            // catch turns into false.
                            String agentKey = AgentDetailsUtil.getAgentIDForDeviceName(deviceMoName);
                            if(agentKey.equals("-1"))
                            {
                                    return false;
                            }
                            sendDownLoadRequestForAgentKey(agentKey);
                            return true;
                    }catch(Exception e){
                            e.printStackTrace();
                    }
                    return false;
    }

    public static void updateAgentForNTServiceMonitor(Vector devNamesList){
                try{
                    // Of the given devices, only those whose agent type is MON-AGENT (ignoring
                    // case) are sent a fresh queryconf download request.
                    Iterator itr = devNamesList.iterator();
                    while(itr.hasNext())
                    {
                        String devName = (String)itr.next();
                        String agentType = APIUtil.getInstance().getDeviceAgentType(devName);
                        if(agentType !=null && agentType.equalsIgnoreCase("MON-AGENT")){
                            AgentUtil.sendRequestbyMoName(devName);
                        }
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
    }
    
    public static List<String> agentsToUpdateForProcessMonitor(List<String> deviceMONames){
    	// Returns the MON-AGENT devices that have no process monitors left. An exception stops the
    	// loop and returns the devices collected so far.
    	List<String> agentDevToBeUpdated 	= new ArrayList<String>();
        try{                    
            for(String moName : deviceMONames)
            {
                OpManagerObject opmObj = APIUtil.getInstance().getMO(moName);
                if(opmObj.getAgentType() !=null && opmObj.getAgentType().equalsIgnoreCase("MON-AGENT"))
                {
                    long devProcCount = ProcessMonitorDBUtil.getInstance().getDeviceProcessCount(opmObj.getMoID());
                    if(devProcCount < 1){
                    	agentDevToBeUpdated.add(moName);
                    }
                }
            }     
        }catch(Exception e){
            e.printStackTrace();
        }
        return agentDevToBeUpdated;
    }
    
    public static void rerunRuleEngineForDevices(Long devMoId){
        // Re-runs every discovery rule set against the single device object. Nothing happens when
        // the id does not resolve to a managed object.
        String devMoName = MODBUtil.getInstance().getMONameForId(devMoId);
        OpManagerObject opmobj = APIUtil.getInstance().getMO(devMoName);
        if(opmobj != null){
            try{
                List ruleList = RuleAPI.getDiscoveryRuleSetsList();
                List objList = new ArrayList();
                objList.add(opmobj);
                DiscoveryActionTopoListener.getInstance().reRunRuleEngine(objList, ruleList);
            }catch(Exception re){
                AgentLogger.printErr(4, "[RegisterAgent::]Exception Occured while re-running the Rule Engine for device::"+devMoName, re);
            }
        }
    }
    
    /**
     * Returns if the given device is a Managed One or not..!!!
     * @param devMoName : Device Name.
     */
    public static boolean isManagedDevice(String devMoName){
    	// Returns the topology object's managed flag. An unknown name or any error gives false.
    	try{
    	    TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject mo = topo.getByName(devMoName);
            return mo.getManaged();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return Boolean.FALSE;
    }
    
    public static boolean agentTypeUpdation(String devMoName,String agentKey,String agentType,int typeId){
    	// The agent type is updated in the database first, then on the topology object. If the
    	// device is missing from topology, false is returned even though the database change has
    	// already been made.
    	try{
                    if(!AgentDetailsUtil.updateAgentType(agentKey, typeId)){
                            return Boolean.FALSE;
                    }

                    TopoAPI topo = (TopoAPI)NmsUtil.getAPI("TopoAPI");
                    OpManagerObject opmObj = (OpManagerObject)topo.getByName(devMoName);
                    if(opmObj == null){
                        return Boolean.FALSE;
                    }
                    opmObj.setAgentType(agentType);
                    topo.updateObject(opmObj,true,false);
                    return Boolean.TRUE;
    	}catch(Exception ex){
    		AgentLogger.printErr(4, "[UpdateAgentTYPE::] Exception occurred on updating AgentType for device::" + devMoName + " TYPE::" + agentType, ex);
    	}
    	return Boolean.FALSE;
    }

    public static boolean agentTONormalDevConversion(String agentKey){
        // Turns an agent-mapped device back into a normal device, then asks the agent to drop it.
        // When the device is still agent-monitored, its WMI and status polled data must first be
        // disabled, or false is returned with nothing else changed. Agents with no mapping skip
        // everything and return true; a moid of 0 skips the conversion but still sends
        // DELETE_DEVICE.
        Long mappedMoid = getMOIDForAgent(agentKey);
        if(mappedMoid != null){
            if(mappedMoid > 0L){
                String mappedDevice = MODBUtil.getInstance().getMONameForId(mappedMoid);
                boolean isAgentDevice = APIUtil.getInstance().isAgentMonitoredDevice(mappedDevice);
                if((isAgentDevice) && (!disablePollingPDs(mappedDevice))){
                    return Boolean.FALSE;
                }else{
                    // Type id 1 with an empty type string marks the device as no longer
                    // agent-monitored. The mapping row is removed only after that succeeds.
                    if(agentTypeUpdation(mappedDevice, agentKey, "", 1)){
                        AgentDetailsUtil.removeDeviceMapping(mappedMoid.toString());
                    }else{
                        return Boolean.FALSE;
                    }
                }
            }
            sendRequestType(agentKey, "DELETE_DEVICE");
        }
        return Boolean.TRUE;
    }

    public static boolean disablePollingPDs(String deviceMoName){
    	// Deactivates the device's WMI polled data and its status poll, clearing the owner and
    	// reporting server. Per-item failures in the WMI loop are only printed. A missing status
    	// polled data makes the method return false.
    	if(deviceMoName == null){
    		return Boolean.FALSE;
    	}
        try{
            PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
            Properties match = new Properties();
            match.setProperty("parentObj",deviceMoName);
            match.setProperty("protocol", "WMI");
            Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
            if(pdKeys != null){
                for(PolledData pd : pdKeys){
                	try{
                            PolledData toEditPd = pollAPI.checkOutIfAvailable(pd.getKey());
                            toEditPd.setOwnerName(null);
                            toEditPd.setReportingServer("");
                            toEditPd.setActive(false);
                            pollAPI.modifyPoll(toEditPd,Boolean.TRUE);
                	}catch(Exception ex){
                		ex.printStackTrace();
                	}
                }
            }
            // The status poll key is name, device and OID joined by tabs, the same key
            // checkForStatusPoll uses.
            String statPdKey = "stat"+"\t"+deviceMoName+"\t"+"2.2.1.16";
            PolledData statPD = pollAPI.getPolledData(statPdKey);
            statPD.setOwnerName(null);
            statPD.setReportingServer("");
            statPD.setActive(false);
            pollAPI.modifyPoll(statPD,Boolean.TRUE);
        }catch(Exception e){
        	AgentLogger.printErr(4, "[disablePollingPDs::] Exception occured while disabling Polling Pds for device::"+deviceMoName ,e);
        	return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    
    public static void updatePollingPDs(String deviceMoName){
    	// Reworks the polled data whose agent is this device after conversion to agent monitoring.
    	// SCRIPT, SNMP, HWMON, URL and INTF entries are deactivated, WMI and SPOLL stay active,
    	// and both groups get the parent object as reporting server. Other protocols are left
    	// unchanged.
    	if(deviceMoName == null){
    		return;
    	}
    	AgentLogger.printLog(4, "[updatePollingPDs]:- Going to Update Pds for existing device:" + deviceMoName);
    	try{
            PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
            Properties match = new Properties();
            match.setProperty("agent",deviceMoName);
        	Vector<PolledData> pdKeys = pollAPI.getObjects("PolledData", match);
        	if(pdKeys != null){
        		PolledData toEditPd = null;
        		for(PolledData pd : pdKeys){
                	try{
                		toEditPd = pollAPI.checkOutIfAvailable(pd.getKey());
                		String protocol = pd.getProtocol();
                		if(protocol.equals("SCRIPT") || protocol.equals("SNMP") || protocol.equals("HWMON") || protocol.equals("URL") || protocol.equals("INTF")){
                			toEditPd.setActive(false);
                			toEditPd.setReportingServer(pd.getParentObj());
                		}else if(protocol.equals("WMI") || protocol.equals("SPOLL")){
                			toEditPd.setReportingServer(pd.getParentObj());
                		}else{
                			// continue still runs the finally block, so an entry that was checked
                			// out but skipped is still unlocked.
                			continue;
                		}
                		pollAPI.modifyPoll(toEditPd,Boolean.TRUE);
                	}catch(Exception ex){
                		ex.printStackTrace();
                	}
                	finally{
                		// Unlocking in finally releases each checked-out entry even when
                		// modifyPoll throws.
                		try{
                			if(toEditPd != null){
                				pollAPI.unlock(toEditPd);
                			}
                		}catch(Exception e){
                			e.printStackTrace();
                		}
                	}
        		}
        	}
        	else{
        		AgentLogger.printLog(1,"[UpdatePollingPDs::] No Pds are available for device::"+deviceMoName);
        	}
    	}catch(Exception e){
    		AgentLogger.printErr(4, "[UpdatePollingPDs::] Exception occured while updating Polling Pds for device::"+deviceMoName ,e);
    	}
    }

    public String updateAgentDetails(String agentKey, Long mappedDevMoid, String monAgentConvertion, int prevAgentType){
    	// Either converts the device to agent monitoring or just remaps the agent, and returns a
    	// localized message. An audit entry with that message is written on every path. Conversion
    	// needs a non-standard edition, a previous type of 1 or 3 or an explicit "true" request,
    	// and HTTPS. Virtual host types are refused.
    	String retMsg = NmsUtil.GetString("webclient.agent.unable.update.mapping");
    	Properties auditProps = new Properties();
    	String dispNameOfMappedDevice = "";
    	try{
            auditProps.put("MOID", mappedDevMoid);
            auditProps.put("TIME", System.currentTimeMillis()+"");
            auditProps.put("OPERATIONID", (OpManagerServerUtil.auditOperations.get("webclient.audit.agent.update") + ""));
            auditProps.put("LEVEL", 1);
            dispNameOfMappedDevice = AgentDetailsUtil.getDeviceNameFromMoid(mappedDevMoid);
    		if((!NmsUtil.isOPMStandardEdition) && (prevAgentType == 1 || prevAgentType == 3 || (monAgentConvertion != null && monAgentConvertion.equalsIgnoreCase("true")))){    			
    			if(NmsUtil.getProtocolName().equalsIgnoreCase("https")){
                    OpManagerObject opmObj = OpManagerDBUtil.getInstance().getOpmObj(mappedDevMoid);
            		if(opmObj != null){
            			if(opmObj.getVirtualType()!= null && VirtualizationUtil.getVirtualHostTypes().contains(opmObj.getVirtualType())){
                            retMsg = NmsUtil.GetString("webclient.agent.conversion.hypervhost.notsupported");
                            AgentLogger.printLog(1, "[updateAgentDetails::] Agent Based Monitoring is not supported for "+opmObj.getVirtualType()+" DeviceName: "+dispNameOfMappedDevice);
            			}else{
            				// Conversion updates the mapping and type first. The agent is sent
            				// MAPPING_DEVICE only when conversion reports success.
            				Map convrtResult = MonAgentConversionUtil(agentKey,mappedDevMoid, Boolean.TRUE);
            				retMsg = (String)convrtResult.get("resultMsg");
            				boolean conversionResult = (Boolean)convrtResult.get("converted");
            				if(conversionResult){
            					if(sendRequestType(agentKey, "MAPPING_DEVICE")){
            						AgentLogger.printLog(4, "[updateAgentDetails::] Device: "+dispNameOfMappedDevice+" with Moid: "+mappedDevMoid.toString()+" is converted into Agent Based Monitoring Successfully.");
            					}
            				}
            			}        			
            		}else{
                        retMsg = NmsUtil.GetString("webclient.agent.conversion.failed");
            		}
    			}else{
    				retMsg = NmsUtil.GetString("webclient.agent.conversion.failed.ssldisable");
    			}
    		}else{
    			// The plain remap path removes the old mapping before writing the new one. Each
    			// failure step returns its own message.
    			if(AgentDetailsUtil.removeAgentMapping(agentKey,Boolean.TRUE)){
    				if(AgentDetailsUtil.updateAgentMapping(agentKey, mappedDevMoid.toString())){
    					retMsg = MessageFormat.format(NmsUtil.GetString("webclient.agent.mapped.successfully.device"),agentKey,dispNameOfMappedDevice);
    				}else{
    					retMsg = NmsUtil.GetString("webclient.agent.unable.update.mapping");
    				}
    			}else{
    				retMsg = NmsUtil.GetString("webclient.agent.unableto.removethe.previousmapping");
    			}
    		}
    	}catch(Exception uptEx){
    		AgentLogger.printErr(1,"Error occured while Converting/Mapping the Agent for Device: "+dispNameOfMappedDevice+" with Moid: "+mappedDevMoid.toString() + " AgentKey:" + agentKey ,uptEx);
            retMsg = NmsUtil.GetString("webclient.agent.unable.update.mapping");
    	}
        auditProps.put("DESCRIPTION", retMsg);
        AuditUtil.getInstance().auditEntry(auditProps);
        return retMsg;
    }
    
    public static Map MonAgentConversionUtil(String agentKey, Long mappedDevMoid, boolean agentUpdtNeeded){
    	// Moves a mapped device to agent monitoring. It reworks polled data, removes the WMI host
    	// resource, the WMI and SNMP credential maps and hardware monitoring, and unmanages URLs
    	// and interfaces. With agentUpdtNeeded false, the mapping and type updates are skipped and
    	// treated as done. It returns a map with converted and resultMsg; a null key, a moid of 0
    	// or less, or a failed step leaves converted false.
    	Map toRet = new HashMap();
    	boolean isSucceed=Boolean.FALSE;
    	String resultMsg = NmsUtil.GetString("webclient.agent.conversion.failed");
    	try{
    		if(agentKey != null && mappedDevMoid != null && mappedDevMoid > 0){
    			if(!agentUpdtNeeded || AgentDetailsUtil.updateAgentMapping(agentKey, mappedDevMoid.toString())){
    				String mappedDevMoName = MODBUtil.getInstance().getMONameForId(mappedDevMoid);
					if(mappedDevMoName != null && (!agentUpdtNeeded || agentTypeUpdation(mappedDevMoName, agentKey, "MON-AGENT", 3))){														
						updatePollingPDs(mappedDevMoName);
						HostResourceAPI.getInstance().deleteObject(mappedDevMoName, "WMI");
                        APIDBUtil.getInstance().deleteCredMapTable("WMICredentialMap", mappedDevMoid);
                        APIDBUtil.getInstance().deleteCredMapTable("SNMPCredentialMap", mappedDevMoid);
						boolean isHardware = HardwareSensorUtil.isHWMonitored(mappedDevMoid);
						if(isHardware){
							HardwareSensorUtil.enableorDisableHWforDevice(mappedDevMoName, "false");
						}
						APIUtil.getInstance().unManageURLsforDevice(mappedDevMoName);
						APIUtil.getInstance().unManageInterfacesForDevices(mappedDevMoName);											
						isSucceed=Boolean.TRUE;
						resultMsg = "webclient.agent.audit.logFileToAgent.success";
    				}
    			}    			
    		}
    	}catch(Exception e){
    		AgentLogger.printErr(1,"[MonAgentConversionUtil]:: Exception Occured while converting to Monitoring Agent having agentKey::"+agentKey+" DeviceMoidToMap: "+mappedDevMoid.toString(), e);
    	}		
    	toRet.put("converted", isSucceed);
    	toRet.put("resultMsg", resultMsg);
    	return toRet;
    }
    
    public static void updateWebPortToAgents(String webPortNum) 
    {
    	try
    	{
    		// Only non-empty numeric ports are stored and broadcast. Anything else is logged and
    		// ignored.
    		if(webPortNum == null || webPortNum.equals("") || !APIUtil.getInstance().isNumber(webPortNum))
    		{
    			AgentLogger.printLog(4, "[updateWebPortToAgents]:: Skipping WebServer port update request due to invalid webport");
    			return;
    		}
    		webPort = webPortNum;
    		Properties requestDetails = new Properties();
    		requestDetails.setProperty("REQUEST_TYPE","WEBPORT_UPDATE");
    		sendRequestToAllAgents(requestDetails);
    	}
    	catch(Exception e)
    	{
    		AgentLogger.printErr(1,"[updateWebPortToAgents]:: Unable to process WebServer port update request", e);
    	}
    }
    
    public static void updateVitualIPToAgents(String virtualIp) 
    {
    	try
    	{
    		// A null or empty address is skipped. Otherwise it is stored in virtualIP before the
    		// broadcast.
    		if(virtualIp == null || virtualIp.equals(""))
    		{
    			AgentLogger.printLog(4, "[updateVitualIPToAgents]:: Skipping Virtual IP update request due to invalid Virtual IpAddress");
    			return;
    		}
    		virtualIP = virtualIp;
    		Properties requestDetails = new Properties();
    		requestDetails.setProperty("REQUEST_TYPE","SERVER_VIP_UPDATE");
    		sendRequestToAllAgents(requestDetails);
    	}
    	catch(Exception e)
    	{ 
    		AgentLogger.printErr(1,"[updateVitualIPToAgents]:: Unable to process Virtual IP update request", e);
    	} 
    }
    
    /**
     * One Properties object is reused with agentKey overwritten for each agent. A send failure for
     * one agent is printed and the loop continues with the next.
     */
    public static void sendRequestToAllAgents(Properties requestDetails)
    {
    	try
    	{ 
    		List<String> agentList = AgentDetailsUtil.getAllAgentKeys();
        	for(String agentKey:agentList)
            	{                                   
        	      	requestDetails.setProperty("agentKey", agentKey);
        	      	try
        	      	{    
        	      		AgentRequestHandler.getInstance().sendRequest(requestDetails);
        	      	}catch(Exception itr){
        	      		itr.printStackTrace();
        	      	}
            	}
        	AgentLogger.printLog(1,"[sendRequestToAllAgents::] REQUEST_TYPE : "+requestDetails.getProperty("REQUEST_TYPE"));
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    public static void sendRequestToAllAgents(String requestType)
    {
        //Sends request to all agents
        if(requestType != null && requestType.equals("")) return;
        // Only an empty type returns early. Any other type is wrapped in Properties and sent to
        // every known agent.
        Properties requestDetails = new Properties();
        requestDetails.setProperty("REQUEST_TYPE",requestType);
        AgentUtil.sendRequestToAllAgents(requestDetails);
    }
    
    public static void sendDownLoadRequestToAllAgents()
    {
             //Sends Requests to all Agents
            try
            {
                // Each agent gets DOWNLOAD_QUERYCONF with its own zip path, written into one
                // shared Properties object.
                List<String> agentList = AgentDetailsUtil.getAllAgentKeys();
                Properties requestDetails = new Properties();
                requestDetails.put("REQUEST_TYPE", "DOWNLOAD_QUERYCONF");

                for(String agentKey : agentList)
                {
                    String qcFilePath = File.separator + "agent" + File.separator + "conf" + File.separator + agentKey + File.separator + "queryconf.zip";
                    requestDetails.put("agentKey",agentKey);
                    requestDetails.put("DOWNLOAD_URL", qcFilePath);
                    try
                    {
                        AgentRequestHandler.getInstance().sendRequest(requestDetails);
                    }catch(Exception itr)
                    {
                        itr.printStackTrace();
                    }
                }
                AgentLogger.printLog(1,"Send DownLoadRequest To All Agents Finished Successfully !!!");
             }catch(Exception e)
             {
                e.printStackTrace();
             }
    }
    
    /**
     * Finds the install root from the working directory by removing a trailing bin or
     * troubleshooting. Example: /opt/app/bin gives /opt/app/ with the separator kept. Any other
     * directory is used as it is, and PureUtils.rootDir is used when user.dir is unset.
     */
    private String getOPMDirectory() {
        String dir = "";
        try {
            String rootDir = System.getProperty("user.dir");
            if (rootDir != null) {
                if (rootDir.substring(rootDir.length() - 3, rootDir.length()).equals("bin")) {
                    dir = rootDir.substring(0, rootDir.length() - 3);
                } else if (rootDir.length() > 15 && rootDir.substring(rootDir.length() - 15, rootDir.length()).equals("troubleshooting")) {
                    dir = rootDir.substring(0, rootDir.length() - 15);
                } else {
                    dir = rootDir;
                }
            } else {
                dir = PureUtils.rootDir;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dir;
    }
    public int initDeployAgent(String deviceName,String userName,String password)
    {
        // Installs the agent remotely and returns a code. The default 8110 stays when deployment
        // throws, and 8113 is returned when the installer or helper checksums do not match.
        long remInstallRetCode = 8110L;
        try
        {
            String domainName = deviceName;
            String agentSrcDIR = getOPMDirectory();
            // The native installer is told whether this server is a secondary node.
            boolean isSecondaryServer = !(StartupHandlerUtil.getInstance().isPrimaryServer());
            String productServerName = null;
            String productServerIpAddress = null;
            //Parses domain and user name
            int index = userName.indexOf("\\");
            if (index != -1)
            {
                domainName = userName.substring(0, index);
                userName = userName.substring(index + 1);
                if(domainName.equals("."))
                    domainName = deviceName;
            }
            else
            {
                int atIndex = userName.indexOf("@");
                if (atIndex != -1)
                {
                    domainName = userName.substring(atIndex+1);
                    userName = userName.substring(0, atIndex);
                }
            }
            //SettingProductServerName
            try
            {
            	productServerName = InetAddress.getLocalHost().getCanonicalHostName();
            	productServerIpAddress = InetAddress.getLocalHost().getHostAddress();
            }catch(UnknownHostException uHE){
                    uHE.printStackTrace();
            }
            try
            {            	
            	// Deployment runs only when the stored installer MD5 and the fixed helper hash
            	// both match the files on disk.
            	if(checkMD5CheckSums())
            	{
                    remInstallRetCode = AgentRemInstaller.getInstance().ManageAgent(Boolean.TRUE,deviceName,userName,domainName,password, agentSrcDIR,
                                isSecondaryServer,productServerName,productServerIpAddress,NmsUtil.getProtocolName(),AgentDetailsUtil.getUpgradeVersion(),false);
                            AgentLogger.printLog(1, "[InitDeployAgent]:- Deploying Agent on client Machine has successfully done with ReturnCode : " + remInstallRetCode +" - "+ AgentRemInstaller.getErrorMsgForErrorCode(remInstallRetCode));
                            // The native result is normalized. 0 becomes 8104, and 8104 to 8110
                            // and 60005 to 60009 pass through unchanged. Any other code becomes
                            // 8110, for example 42 or 60010.
                            if(remInstallRetCode == 0L)
                            {
                                    remInstallRetCode = 8104L;
                            }else if(remInstallRetCode < 8104L || (remInstallRetCode > 8110L && remInstallRetCode < 60005L) || remInstallRetCode > 60009L){
                            	remInstallRetCode = 8110L;
                            }
            	}else{
            		remInstallRetCode= 8113L;
            	}
            } catch (Exception ex){
                AgentLogger.printErr(1, "[InitDeployAgent]:: Error occured on deploying Agent via Native process",ex);
            }
        } catch(Exception ida)
        {
            ida.printStackTrace();
        }
        return (int)remInstallRetCode;
    }
    
//  :::: - To get AgentType from DO
    public static int getAgentTypeAO(String agentKey)
	{
    // Returns the TYPE column of the agent's AgentObject row, or 0 when the row is missing or the
    // query fails. deleteAgentDetails treats 0 as a failed lookup.
    try
    {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
            sqi.addSelectColumn(new Column("AgentObject", "*"));
            Criteria keyCrit = new Criteria(new Column("AgentObject", "AGENTKEY"), agentKey, 0);
            sqi.setCriteria(keyCrit);
            DataObject dobj = DataAccess.get(sqi);

            Iterator agentRows = dobj.getRows("AgentObject");

            if (!agentRows.hasNext())
            {
                return 0;
            }
            Row rowElement = (Row) agentRows.next();
            return (Integer) rowElement.get("TYPE");
   } catch (Exception e1)
   {
           AgentLogger.printErr(4 ,"[getAgentTypeAO]:: Error occured on fetching AgentType from DO" ,e1);
           return 0;
   }
	}
    
    /**
     * Only clears the exceeded flag, once the current count is at or below the stored limit. It
     * never sets the flag, and it reads the database only while the flag is set.
     */
    public static void updateAgentLicenseCount(){
        if(isLicenseLimitExceeds){
            int currentCount = Integer.parseInt(getAgentsCount());
            if(currentCount <= currentLicenseCount){
                isLicenseLimitExceeds = false;
            }
        }
    }

    /**
     * Deletes the agent named by selectedDevices for the user in APIThreadLocal and returns a map
     * with a message on success or an error map on failure. Type 1 agents are only told
     * DELETE_DEVICE. Type 2 agents lose their mapping and type, are told DELETE_DEVICE, and are
     * marked UNINSTALL. Type 3 agents have their mapped device deleted through discovery settings.
     * Customers may act only on devices they are allowed to see.
     */
    public Map deleteAgentDetails(HttpServletRequest request)
	{
        Map toRet = new HashMap();
        Map errMsg = new HashMap();
        Properties userProps = (Properties)APIThreadLocal.get();
        // The thread-local Properties must contain isUserAuthorized as a Boolean, and isCustomer
        // as well for type 2 and 3 agents, because unboxing a missing value throws.
        boolean isUserAuthorized = (Boolean)userProps.get("isUserAuthorized");
        if(!isUserAuthorized)
        {
                errMsg.put("message", NmsUtil.GetString("webclient.general.noprivilege"));
                toRet.put("error",errMsg);
                return toRet;
        }
        boolean isSucceed = Boolean.FALSE;
        String agentHostName = null;
        Properties auditProps = new Properties();
        String agentKey = request.getParameter("selectedDevices");
        try
        {
                auditProps.put("TIME", System.currentTimeMillis()+"");
                auditProps.put("MOID", "-1");
                auditProps.put("OPERATIONID", (OpManagerServerUtil.auditOperations.get("webclient.audit.agent.delete") + ""));
                auditProps.put("LEVEL", 1);
        // A missing selectedDevices parameter is audited and rejected before any lookup.
        if(!APIUtil.getInstance().checkParameter(agentKey)){
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"),"selectedDevices"));
                AuditUtil.getInstance().auditEntry(auditProps);
                errMsg.put("message",MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"),"selectedDevices"));
                toRet.put("error",errMsg);
                return toRet;
        }
        //Before Deleting, Get AgentType
        int agentType=getAgentTypeAO(agentKey);
        // A missing host name or a type of 0 stops deletion with a failure audit. The audit text
        // names the host when it is known.
        agentHostName = (String)AgentDetailsUtil.getAgentDetails(agentKey).get("hostName");
        if(agentType == 0 || agentHostName == null){
        	if(agentHostName == null){
        		auditProps.put("DESCRIPTION",NmsUtil.GetString("webclient.agent.delete.failed"));
        	}else{
                auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.failed"),agentHostName));
        	}            
            AuditUtil.getInstance().auditEntry(auditProps);
            errMsg.put("message",NmsUtil.GetString("webclient.agent.delete.failed"));
            toRet.put("error",errMsg);
            return toRet;
        }
        // A type 2 or 3 agent with no mapped device skips both branches, so isSucceed stays false
        // and the failure message is returned.
        if(agentType == 2 || agentType == 3){
        	String agentMappedDevice = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
        	if(agentMappedDevice != null){
        		boolean isCustomer = (Boolean)userProps.get("isCustomer");
                // For customers, the device name is filtered by their allowed devices. An empty
                // result means no privilege and is audited as such.
                if(isCustomer){
                    agentMappedDevice = UserUtil.getInstance().getValidDeviceNames(APIUtil.getInstance().getUserName(),agentMappedDevice);
                        if("".equals(agentMappedDevice)){
                                auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.general.noprivilege"));
                                AuditUtil.getInstance().auditEntry(auditProps);
                                errMsg.put("message",NmsUtil.GetString("webclient.general.noprivilege"));
                                toRet.put("error",errMsg);
                                return toRet;
                        }
                }
        		if(agentType == 3){
        			DiscoverySettingsApi.getHandle();
        			int errCode = DiscoverySettingsApi.deleteObject(userProps.getProperty("USERID"),agentMappedDevice);
 	        	    OpManagerLogger.printLog(1,"[MONAGENT-DELETEDEVICE::] Delete Device failed: deviceName: " + agentMappedDevice + " - Error Code: "+ errCode);  
 	        	    // Only error code 2 from deleteObject counts as success. It also refreshes the
 	        	    // license information in the user's session.
 	        	    if (errCode == 2)
 	                {
 	        	    	OpManagerUtil.getInstance().setOPMLicenseInSession(request.getSession(), 1);
 	        	    	isSucceed = Boolean.TRUE;
 	                }
        		}else{
                    // The type 2 path removes the mapping and resets the device to type 1 before
                    // telling the agent to drop it, then records the UNINSTALL status.
                    AgentDetailsUtil.removeAgentMapping(agentKey,Boolean.FALSE);
                    agentTypeUpdation(agentMappedDevice, agentKey, "", 1);
                    sendRequestType(agentKey,"DELETE_DEVICE");
                    AgentStatusHandler.updateAgentStatus(agentKey,"UNINSTALL",agentMappedDevice);  //UPDATE AGENTSTATUS IF AGENT IS UNINSTALLED
                    isSucceed = Boolean.TRUE;
        		}
        	}
        }
        else if(agentType == 1){
                // Type 1 agents have no mapped device to change and are only sent DELETE_DEVICE.
                sendRequestType(agentKey,"DELETE_DEVICE");
                isSucceed = Boolean.TRUE;
        }
        }catch(Exception delEx){
            AgentLogger.printErr(1, "Exception Occured on deleting Monitoring Agent/ Mapped Device:: "+agentHostName,delEx);
        }
        // The audit entry is written once, after the outcome is known. It then also carries the
        // user name and client address, which the early return paths leave out.
        if(isSucceed){
            auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.success"),agentHostName));
            toRet.put("message",NmsUtil.GetString("webclient.agent.delete.success"));
            AgentLogger.printLog(1, "[MON-AGENT DELETION::] Agent/Mapped Device " + agentHostName + " deleted successfully");
        }else{
            auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.agent.audit.delete.failed"),agentHostName));
            errMsg.put("message",NmsUtil.GetString("webclient.agent.delete.failed"));
            toRet.put("error",errMsg);
            AgentLogger.printLog(1, "[MON-AGENT DELETION::] Agent/Mapped Device " + agentHostName + " deletion failed");
        }
        auditProps.put("USERNAME",userProps.getProperty("USERNAME"));
        auditProps.put("CLIENTADDRESS", userProps.getProperty("clientAddress"));
        AuditUtil.getInstance().auditEntry(auditProps);
        return toRet;
    }
    /**
     * Links the agent to a discovered device and, if asked, converts the device without repeating
     * the mapping and type updates. It stamps the current time as the agent's last contact so
     * getAgentAvailProps treats it as reachable right away. A null key, a null moid or a negative
     * moid returns at once; 0 is accepted, but the conversion then does nothing.
     */
    public static void postAgentDiscUpdater(String agentKey,Long mappedDevMoid,boolean isConvertionNeeded){
    	try
    	{
            if((agentKey == null) || (mappedDevMoid == null) || mappedDevMoid < 0){
                return;
            }
            //UPDATING DEV_MO_ID VS AGENTKEY INFORMATION IN AGENTOBJECT.
            AgentDetailsUtil.updateAgentTypeAndMoMapping(agentKey, String.valueOf(mappedDevMoid));
            if(isConvertionNeeded){
            	MonAgentConversionUtil(agentKey,mappedDevMoid, Boolean.FALSE);
            }
            AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
    	}
    	catch(Exception ex)
    	{
    		AgentLogger.printErr(1, "[checkAndAddAgentDetails::] Error Occured while Syncing OPMDevice-Agent Data Properties for deviceMoid:: "+mappedDevMoid.toString(),ex);
    	}
    }

    /**
     * Fills domain controller properties from data the agent sent. It does nothing when the data
     * is empty or has ErrMsg, when the agent has no mapped device, or when the object already has
     * a version other than NA. The topology object is checked out and unlocked in finally so it
     * stays locked only during the update.
     */
    public void queryAndSetPropertiesForDC(String agentKey, Map dcProps){
        if((dcProps == null) || (dcProps.isEmpty()) || (dcProps.containsKey("ErrMsg"))){
            AgentLogger.printLog(1, "Unable to Fetch Domain controller properties Using Agent for device-AgentKey: "+agentKey);
            return;
        }
        String deviceMoName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
        if(deviceMoName == null){
            AgentLogger.printLog(1, "[queryAndSetPropertiesForDC:-] Unable to get Agent's Mapped DeviceMoName for AgentKey:"+agentKey);
            return;
        }
        DCObject dcObj=null;
        try {
            dcObj = (DCObject) DBServer.topodb.checkOutIfAvailable(deviceMoName);
            if(dcObj != null){
                String versionNumber = dcObj.getVersionNumber();
                if ((versionNumber == null) || (versionNumber.equals("NA"))) {
                DCUtil dcUtil = new DCUtil();
                    dcUtil.setPropertiesForDC(dcObj,dcProps);
                    TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                    topo.updateObject(dcObj);
                }
            }

        }catch (Exception e) {
                AgentLogger.printErr(4,"[queryAndSetPropertiesForDC-] Exception occured on getting DcObject from topoApi for device:"+deviceMoName,e);
        } finally {
                try {
                        if(dcObj !=null)
                        DBServer.topodb.unlock(dcObj);
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }
    }

    /**
     * Only DCObject instances with a null or NA version are processed. After the properties are
     * queried, the current copy is checked out from the topology database, updated and unlocked in
     * finally.
     */
    public void queryAndUpdatePropertiesForDC(OpManagerObject empObj){
        if (!((Object) empObj instanceof DCObject)) {
            return;
        }
        DCObject dcObj = (DCObject)(Object)empObj;
        String versionNumber = dcObj.getVersionNumber();
        if ((versionNumber == null) || (versionNumber.equals("NA"))) {
            DCUtil dcUtil = new DCUtil();
            dcUtil.queryAndSetPropertiesForDC(dcObj);
            try {
                dcObj = (DCObject) DBServer.topodb.checkOutIfAvailable(empObj.getName());
                TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                topo.updateObject(dcObj);
            }catch (Exception e) {
                AgentLogger.printErr(4,"[queryAndUpdatePropertiesForDC-] Exception occured on getting DcObject from topoApi for device:"+empObj.getName(),e);
            } finally {
                try {
                    DBServer.topodb.unlock(dcObj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole request body through getAgentData and returns its AGENTCOMKEY value. The
     * body stream is used up, so it cannot be read again for this request. An empty body, a parse
     * error or a missing key gives null.
     */
    public static String getAgentSessionId(HttpServletRequest req){
        String sessionId = null;
        try{
            String jsonString = AgentUtil.getAgentData(req);
            if(!(jsonString.equals(""))){
                Map agentStreamData = AgentDetailsUtil.jsonToMap(jsonString);
                if((agentStreamData != null) && (!agentStreamData.isEmpty())){
                    sessionId = (String)agentStreamData.get("AGENTCOMKEY");
                }
            }
        }catch(Exception e){
            AgentLogger.printErr(1, "Unable to parse the JsonData for Agent: ",e);
        }
        return sessionId;
    }

    public static void sendUnAuthorizedErrResponse(HttpServletResponse response){
        // Marks the response as failed with a fixed error text in the headers. No body is written.
        response.setHeader("STATUS","failure");
        response.setHeader("ERROR_CODE","UnAuthorised User");
    }

    public void checkForStatusPoll(OpManagerObject opmObj){
        // Adds a status poll (SPOLL) for the device when none exists under the tab-separated key.
        // The policy and interval come from the device category and type, and the SNMP settings
        // come from the object's properties. The agent name is lowercased, the port is 161, and
        // the device itself is the reporting server. Errors are only printed.
        try{
                String devMOName = opmObj.getName();
                String statPdKey = "stat"+"\t"+devMOName+"\t"+"2.2.1.16";
                PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
                PolledData statPD = pollAPI.getPolledData(statPdKey);
                if(statPD == null){
                        String statusPollOID = "2.2.1.16";
                        Properties moProp = opmObj.getProperties();
                        String stat_policyName = OIDDataUtil.getInstance().getStatusPollingPolicyName((String)moProp.get("category"), (String)moProp.get("type"));
                        int stat_monInterval = OIDDataUtil.getInstance().getStatusPollingInterval((String)moProp.get("category"));
                        PolledData pd = new PolledData();
                    pd.setActive(true);
                    pd.setAgent(devMOName.toLowerCase());
                    pd.setName("stat");
                    pd.setDnsName((String)moProp.get("dnsName"));
                    pd.setOid(statusPollOID);
                    pd.setPolicyName(stat_policyName);
                    pd.setParentObj(devMOName);
                    pd.setSnmpVersion(moProp.getProperty("version",""));
                    pd.setUserName(moProp.getProperty("userName",""));
                    pd.setContextName(moProp.getProperty("contextName",""));
                    pd.setSnmpTimeout(opmObj.getSnmpTimeout());
                    pd.setSnmpRetries(opmObj.getSnmpRetries());
                    pd.setPeriod(stat_monInterval);
                    pd.setProtocol("SPOLL");
                    String community = (String)moProp.get("community");
                    if((community != null) && (!community.equals(""))){
                            pd.setCommunity(community);
                    }
                    pd.setPort(161);
                    pd.setIsMultiplePolledData(true);

                    pd.setReportingServer(devMOName);
                    pollAPI.addPoll(pd);
                }
        }catch(Exception e){
                e.printStackTrace();
        }
    }
    //For MD5 Checksum verification
    private ReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
     * lock is a fair read/write lock that guards AgentConstants.opManagerAgent_MSI_MD5. This check
     * reads the stored hash under the read lock, so it cannot see it while updateAgentMSIMD5 is
     * replacing it. The helper executable is then compared with a fixed hash outside the lock.
     * Both must match, and any exception gives false.
     */
    public boolean checkMD5CheckSums()
    {
    	Lock readLock = lock.readLock();
        readLock.lock();
        boolean msiPasseed = false;
       
    	try
        {
                msiPasseed = (getMD5Checksum(AgentConstants.OPMANAGERAGENT_MSI_PATH).equals(AgentConstants.opManagerAgent_MSI_MD5));
        }catch(Exception ex){
        	AgentLogger.printErr(1,"Exception while calculating msi checksum ",ex);
        }finally{
                readLock.unlock();
        }
        try
        {
                return (msiPasseed && (getMD5Checksum(AgentConstants.REMCOM_EXE_PATH).equals("aae9addd0d3c1e0e5aa3e92d8b0f6950")));
        }catch(Exception ex){
        	AgentLogger.printErr(1,"Exception while calculating RemComs checksum ",ex);
        }
        return false;
    }

    /**
     * Hashes the file in 4096-byte chunks and returns 32 lowercase hex digits, two per byte. Read
     * errors reach the caller after the stream is closed in finally.
     */
    public String getMD5Checksum(String filename)throws Exception
    {
        InputStream fis = null;
        StringBuilder result = new StringBuilder();
        try
        {
                fis = new FileInputStream(filename);
                byte[] buf = new byte[4096];
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                int numBytes;
                while ((numBytes = fis.read(buf)) != -1)
                {
                    md5.update(buf, 0, numBytes);
                }
                byte[] hashBytes = md5.digest();

                for (int i = 0; i < hashBytes.length; i++)
                {
                    // Masking each nibble with 0xf removes Java's sign extension. Example: byte
                    // 0xFF (-1) gives f and f, and byte 0x0A gives 0 and a, so every byte yields
                    // exactly two digits.
                    result.append( Integer.toString( ( hashBytes[i] >> 4 ) & 0xf, 16 ) ).append(Integer.toString( hashBytes[i] & 0xf, 16 ));
                }
                return result.toString();
        }finally{
                if(fis!=null)
                {
                    fis.close();
                }
        }
    }

    /**
     * Stores the new installer hash under the write lock after a successful rebuild, so
     * checkMD5CheckSums compares against the current file. If hashing throws, the old value is
     * kept and false is returned. The unlock in finally still runs on that early return.
     */
    private boolean updateAgentMSIMD5()
    {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        boolean result = false;
        try
        {
                String latestMSIMD5 = getMD5Checksum(AgentConstants.OPMANAGERAGENT_MSI_PATH);
                if(!latestMSIMD5.equals(""))
                AgentConstants.opManagerAgent_MSI_MD5 = latestMSIMD5;
        }
        catch(Exception ex)
        {
                AgentLogger.printErr(1, "Exception while updating MSI MD5 checksum",ex);
                return result;
        }
        finally
        {
                writeLock.unlock();
        }
        
        result = true;
        return result;
    }
}
