/*
 * Server-side helper for managing monitoring agents, with every method static. It converts servlet
 * parameters and JSON to and from maps and lists, and writes agent response headers. It builds
 * each agent's query configuration from conf/MonitorList.xml and the file-monitor tables, writes
 * it as UTF-16LE JSON under agent/conf/<agentKey>, and zips it. It then queues or writes a
 * DOWNLOAD_QUERYCONF request pointing at that zip, so createJsonFile must run before a download
 * request is useful. It also builds the agent installer through MSIHandler, using primary and
 * standby server details, and keeps license state in public static fields that
 * checkLicenseForAgents updates.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.tools.utils.ZipTool;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.StartupUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;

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
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All behaviour is in static methods; the singleton returned by getInstance carries no state of
 * its own.
 */
public class AgentUtil {
	
	/**
	 * Created lazily by getInstance and never replaced once set.
	 */
	private static AgentUtil utilInstance				= null;
	private static Properties implClassesList			= null;
	private static RelationalAPI relAPI					= RelationalAPI.getInstance();
	/**
	 * Set to true by updateAgentMSI when, on Linux, the installer tool prints any line other than
	 * SUCCESS; nothing in this class resets it.
	 */
	public static boolean showLinuxErrMessage 			= false;
	/**
	 * Written by checkLicenseForAgents: true when the active agent count is above
	 * currentLicenseCount.
	 */
	public static boolean isLicenseLimitExceeds 		= false;
	/**
	 * Written by checkLicenseForAgents: -1 stands for an unlimited license and 5 is used when no
	 * Agents module is licensed.
	 */
	public static int currentLicenseCount 				= 0;
	
	/**
	 * Synchronized so that two threads making the first call at the same time still share one
	 * instance.
	 */
	public static synchronized AgentUtil getInstance(){
		if(utilInstance == null){
			utilInstance = new AgentUtil();
		}
		return utilInstance;
	}
	
	private AgentUtil(){
		
	}
	
	/**
	 * Copies every request parameter name to the value from getParameter, which is the first value
	 * when a name repeats, so only that value survives.
	 */
	public static Properties getRequestParameters(HttpServletRequest req){
		Properties reqProps = new Properties();
		Enumeration en	= req.getParameterNames();
		while(en.hasMoreElements()){
			String paramName = ""+en.nextElement();
			reqProps.setProperty(paramName, req.getParameter(paramName));
		}
		return reqProps;
	}

	/**
	 * Returns server epoch seconds minus the agent's epoch seconds as a string. For example,
	 * server time 1000 and timeStamp "940" give "60". The result is negative when the agent clock
	 * is ahead. A null or non-numeric stamp prints a stack trace and yields "0".
	 */
	public static String calculateTimeDiff(String timeStamp){
		try{
			long serverTime	= System.currentTimeMillis()/1000;
			long agentTime	= Long.parseLong(timeStamp);
			long diff		= serverTime - agentTime;
			
			return String.valueOf(diff);
		}catch(Exception e){
			e.printStackTrace();
		}
		return "0";
	}

	/**
	 * agentKey, status and errorCode have no fallback. The other headers fall back to "0",
	 * "FALSE", "8330" and "5" when the key is absent from resProps.
	 */
	public static void flushResponse(HttpServletResponse response, Properties resProps){
		response.setHeader("agentKey", resProps.getProperty("AGENT_KEY"));
		response.setHeader("timeDiff", resProps.getProperty("TIMEDIFF", "0"));
		response.setHeader("status", resProps.getProperty("STATUS"));
		response.setHeader("errorCode", resProps.getProperty("ERROR_CODE"));
		response.setHeader("AGENT_UPGRADE", resProps.getProperty("INITIATE_AGENT_UPGRADE", "FALSE"));
		response.setHeader("NSPORT", resProps.getProperty("NSPORT", "8330"));
		response.setHeader("SNMPTimeout", resProps.getProperty("SNMP_TIMEOUT","5"));
	}
	
	/**
	 * Parses the text and unwraps it recursively through getMap and getList, so nested objects
	 * become HashMaps and arrays become ArrayLists. Key order is not kept, because HashMap is
	 * used.
	 */
	public static Map<String, Object> jsonToMap(String jsonStr) throws Exception{
		JSONObject jsonObj = new JSONObject(jsonStr);
		Map<String, Object> map = getMap(jsonObj);
		return map;
	}
	
	/**
	 * Mutually recursive with getList. Values that are neither object nor array, including the
	 * library's JSON null marker, are stored unchanged.
	 */
	private static Map<String, Object> getMap(JSONObject jsonObj) throws Exception{
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator keysIter = jsonObj.keys();
		while(keysIter.hasNext()){
			String key = (String)keysIter.next();
			Object value = jsonObj.get(key);
			
			if(value instanceof JSONObject){
				value = getMap((JSONObject)value);
			}else if(value instanceof JSONArray){
				value = getList((JSONArray)value);
			}
			
			map.put(key, value);
		}
		return map;
	}
	
	public static List jsonToList(String jsonStr) throws Exception{
		JSONArray jsonArr = new JSONArray(jsonStr);
		List list = getList(jsonArr);
		return list;
	}
	
	/**
	 * Keeps element order; nested arrays and objects are converted through getList and getMap
	 * recursively.
	 */
	private static List getList(JSONArray jsonArr) throws Exception{
		List list = new ArrayList();
		int len = jsonArr.length();
		for(int i=0; i<len; i++){
			Object value = jsonArr.get(i);
			if(value instanceof JSONArray){
				value = getList((JSONArray)value);
			}else if(value instanceof JSONObject){
				value = getMap((JSONObject)value);
			}
			
			list.add(value);
		}
		
		return list;
	}
	
	/**
	 * Inverse of jsonToMap: nested Maps and Lists are turned back into JSONObject and JSONArray
	 * before serializing. Under org.json, a null map value makes put drop the key.
	 */
	public static String mapToJSON(Map<String, Object> map) throws Exception{
		JSONObject jsonObj = mapToJSONObject(map);
		return jsonObj.toString();
	}
	
	private static JSONObject mapToJSONObject(Map<String, Object> map) throws Exception{
		JSONObject jsonObj = new JSONObject();
		int size = map.size();
		for(String key : map.keySet()){
			Object value = map.get(key);
			if(value instanceof Map){
				value = mapToJSONObject((Map<String,Object>)value);
			}else if(value instanceof List){
				value = listToJSONArray((List) value);
			}
			
			jsonObj.put(key, value);
		}
		
		return jsonObj;
	}
	
	public static String listToJSON(List list) throws Exception{
		JSONArray jsonArr = listToJSONArray(list);
		return jsonArr.toString();
	}
	
	/**
	 * Each scalar element is logged at level 3 before being appended, so large lists of plain
	 * values produce one log line per element.
	 */
	private static JSONArray listToJSONArray(List list) throws Exception{
		JSONArray jsonArr = new JSONArray();
		int size = list.size();
		for(int i=0; i<size; i++){
			Object value = list.get(i);
			if(value instanceof List){
				value = listToJSONArray((List)value);
			}else if(value instanceof Map){
				value = mapToJSONObject((Map) value);
			}else {
				AgentLogger.printLog(3, "else in listToJSONArray :: value"+value);
			}
			jsonArr.put(value);
		}
		
		return jsonArr;
	}
    /**
     * Builds queryconf.zip inside filePath containing filePath/fileName and returns the zip path.
     * It returns null if any step throws, and createJsonFile then passes that null back as its
     * result.
     */
    private static String addToZip(String filePath, String fileName) {
        try {
            String zipFileName = filePath + File.separator + "queryconf.zip";
            ZipTool zipFile = new ZipTool(zipFileName, "zip");
            zipFile.addFile(filePath + File.separator + fileName, "");
            zipFile.stopZipProcess();
            return zipFileName;
        } catch (Exception exp) {
            exp.printStackTrace();
            return null;
        }
    }
    
	/**
	 * Regenerates agent/conf/<agentKey>/queryconf.txt and zips it. On full success it returns the
	 * zip path. It returns null when the key resolves outside agent/conf or zipping fails, and
	 * returns the text file path when writing fails before the zip step.
	 */
	public static String createJsonFile(String agentKey) {
	    String fileUrl = null;
		try{
			File confDir = new File("." + File.separator + "agent" + File.separator + "conf");
			// Resolving agentKey against the conf directory rejects keys such as "../x" or ".",
			// which would place the output outside agent/conf or in agent/conf itself.
			if (!isInsideFolder(confDir, new File(confDir, String.valueOf(agentKey)))) {
				return null;
			}
			// "-1" when no mapping exists; the file-monitor query below then filters on deviceid
			// "-1".
			String moId = AgentUtil.getMOIDForAgent(agentKey);
			
	        Map jsonMap = new LinkedHashMap();
		    // Points first at the shared template file; it is reassigned to the per-agent paths
		    // later.
		    fileUrl = "agent"+File.separator+"conf"+File.separator+"queryconf.txt";
		    String filePath = "."+File.separator+fileUrl;
            FileInputStream fis = null;
            ByteArrayOutputStream baos = null;
            try {
                // If the shared queryconf.txt is missing, the exception jumps straight to the
                // catch below. That skips the monitor list and database steps, so jsonMap stays
                // empty and "{}" is written and zipped.
                fis = new FileInputStream(filePath);
                baos = new java.io.ByteArrayOutputStream();
                int length = -1;
                while ((length = fis.read()) != -1) {
                    baos.write(length);
                 }
                //read querys from MonitorList.xml
                List workFlows     = new LinkedList();
                List queries       = new LinkedList();
                
                // Each element of MonitorList.xml becomes one query map. An element without a
                // NAME, QUERY or NAMESPACE attribute throws here, and the outer catch then
                // abandons the whole query list.
                Vector monList = parseAndGetMonitorList();
                for (int i = 0; i < monList.size(); i++) {
                	NamedNodeMap monParams = ((Node)monList.elementAt(i)).getAttributes();
                	Map map         = new LinkedHashMap();
                	map.put("Name",(String)monParams.getNamedItem("NAME").getNodeValue());
                	map.put("wmiQuery",(String)monParams.getNamedItem("QUERY").getNodeValue());
                	map.put("nameSpace",(String)monParams.getNamedItem("NAMESPACE").getNodeValue());
                	queries.add(map);
                }
                //read file monitoring details from DB for the agent's device
                try {
                    // Left joins run from each file monitor to its association, its device mapping
                    // and its contains-values row, so monitors without search settings are still
                    // returned.
                    SelectQueryImpl sqi = new SelectQueryImpl(new Table("filemonitors"));
	                sqi.addSelectColumn(new Column("filemonitors","*"));
	                sqi.addSelectColumn(new Column("FILECONTAINSASSOCIATION","*"));
	                sqi.addSelectColumn(new Column("FILECONTAINSVALUES","*"));
	                sqi.addSelectColumn(new Column("filemonitorsvsmoid","*"));
	                
	                //join
	                sqi.addJoin(new Join("filemonitors", "FILECONTAINSASSOCIATION",
	                        new String[] { "filemonitorid" }, new String[] { "COMMONPOLLID" },
	                        Join.LEFT_JOIN));
	                sqi.addJoin(new Join("FILECONTAINSASSOCIATION", "filemonitorsvsmoid",
	                        new String[] { "COMMONPOLLID" }, new String[] { "filefoldermonitorid" },
	                        Join.LEFT_JOIN));
	                sqi.addJoin(new Join("FILECONTAINSASSOCIATION", "FILECONTAINSVALUES",
	                        new String[] { "FILEASSOCIATIONID" }, new String[] { "FILECONTAINSID" },
	                        Join.LEFT_JOIN));
	                
	                // Limits the result to file monitors mapped to this agent's MOID.
	                Criteria keyCrit = new Criteria(new Column("filemonitorsvsmoid", "deviceid"), moId, QueryConstants.EQUAL);
	                sqi.setCriteria(keyCrit);
	                
	                relAPI.getSelectSQL(sqi);
	
	                DataObject dobj = DataAccess.get(sqi);
	                Iterator fileMonRows = dobj.getRows("filemonitors");
	                while (fileMonRows.hasNext()) {
	                    Map map           = new LinkedHashMap();
	                    Row fileMonList = (Row )fileMonRows.next();
	
	                    //common-poll details
	                    map.put("MonitorId", "" + (Long) fileMonList.get("filemonitorid"));
	                    map.put("Name","File Monitoring");
	
	                    map.put("filePath",(String) fileMonList.get("filepath"));
	                    map.put("interval",((Integer) fileMonList.get("pollinterval")).longValue());
	                    
	                    // Only the first association row for this monitor is used.
	                    Iterator fileContainsAssociationRows = (dobj.getRows("FILECONTAINSASSOCIATION",new Criteria(new Column("FILECONTAINSASSOCIATION", "COMMONPOLLID"),fileMonList.get("filemonitorid"), QueryConstants.EQUAL)));
	                    Row fileContainsAssoicationRow = null;
	                    if (fileContainsAssociationRows != null
	                            && fileContainsAssociationRows.hasNext()) {
	                    	fileContainsAssoicationRow = (Row) fileContainsAssociationRows.next();
	                        }
	                    Iterator fileContainsRows = (dobj.getRows("FILECONTAINSVALUES",
                                new Criteria(new Column("FILECONTAINSVALUES", "FILECONTAINSID"),
                                		fileContainsAssoicationRow.get("FILEASSOCIATIONID"),
                                        QueryConstants.EQUAL)));
	                    Row fileContainsRow = null;
	                    // The search settings are added only when a contains-values row exists;
	                    // otherwise the map carries just id, name, path and interval. Flags and
	                    // numbers are stored as strings.
	                    if (fileContainsRows != null && fileContainsRows.hasNext()) {
	                    	fileContainsRow = (Row) fileContainsRows.next();
		                        Boolean matchCaseBool = (Boolean ) fileContainsRow.get("MATCHCASE");
		                        Boolean useRegExpBool = (Boolean ) fileContainsRow.get("USEREGEXP");
		                        map.put("searchString",(String ) fileContainsRow.get("STRINGVALUE"));
		                        map.put("matchCase",""+matchCaseBool.toString());
		                        map.put("useRegExp",""+useRegExpBool.toString());
		                        map.put("alarm_severity",""+(Integer) fileContainsRow.get("SEVERITY"));
		                        map.put("consecutive_times",""+(Integer) fileContainsRow.get("FAILURETHRESHOLD"));
	                    }
	                    queries.add(map);
	                }
               } catch (Exception e) {
           	    	e.printStackTrace();
               }
                
                //update the agent wfs in configuration map
                for(Iterator it = queries.iterator();it.hasNext();){
                	List     wfList    = new LinkedList();
                	Map      recordSetInfo = new LinkedHashMap();
                	Map newRecordSet   = (Map )it.next();
                	wfList.add(newRecordSet);
                	recordSetInfo.put("wfname", "default");
                	recordSetInfo.put("interval", 1);
                	recordSetInfo.put("recordSetName", wfList);
                	recordSetInfo.put("order", 600);
                	workFlows.add(recordSetInfo);
                }
                jsonMap.put("WorkFlows", workFlows);
                
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                if (fis != null) {
                    fis.close();
                }
                if (baos != null) {
                    baos.close();
                }
            }
            // Output goes to a per-agent directory, created on demand, so agents never share a
            // generated file.
            String filePathToSave = "agent"+File.separator+"conf"+File.separator+agentKey;
            String rootPath = "."+File.separator+filePathToSave;
	        fileUrl = rootPath+File.separator+"queryconf.txt";
	        FileOutputStream fos = null;
	        OutputStreamWriter osw = null;
	        try {
	            if (!new java.io.File(rootPath).exists()) {
	                new java.io.File(rootPath).mkdirs();
	            }
	            
	            fos = new FileOutputStream(new File(fileUrl));
	            // The file is written as UTF-16LE text through the writer.
	            Charset charset = Charset.forName("UTF-16LE");
	            osw = new OutputStreamWriter(fos, charset);
	            
		        String jsonString = new String(mapToJSON(jsonMap).getBytes("UTF-16LE"), "UTF-16LE");
		        osw.write(jsonString);
		        osw.flush();
		        // Flushing first ensures the full JSON is in the file when it is zipped; fileUrl
		        // then becomes the zip path or null.
		        fileUrl = addToZip(rootPath, "queryconf.txt");
	        } catch (Exception ex) {
               ex.printStackTrace();
            } finally {
               if(osw!=null) {
            	 osw.close();
               }	
               if (fos != null) {
            	 fos.close();
               }
            }			
		}catch(Exception e){
			e.printStackTrace();
		}
		return fileUrl;
	}
	
	/**
	 * Removes the whole agent/conf/<deviceName> directory under PureUtils.rootDir, after the same
	 * containment check that createJsonFile uses.
	 */
	public static void deleteJsonFile(String deviceName) {
		try{
			String fileName = PureUtils.rootDir+File.separator+"agent"+File.separator+"conf"+File.separator+deviceName;
			File file =new File(fileName);
			File confDir = new File(PureUtils.rootDir+File.separator+"agent"+File.separator+"conf");
			if(!isInsideFolder(confDir, file)){
				return;
			}
			if(file.exists()){
				OpManagerUtil.getInstance().deleteDirectory(fileName);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Canonical paths resolve "..", "." and links before comparing. Appending the separator
	 * rejects the base directory itself and siblings with a shared prefix: with base
	 * /r/agent/conf, /r/agent/conf2 fails because it does not start with "/r/agent/conf/".
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Returns the MOID of the first AgentVsMOMappings row for this agent as a string, or "-1" when
	 * there is no row or the query fails.
	 */
	private static String getMOIDForAgent(String agentKey) {
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentVsMOMappings"));
			sqi.addSelectColumn(new Column("AgentVsMOMappings","*"));
            Criteria keyCrit = new Criteria(new Column("AgentVsMOMappings", "AGENTID"), agentKey, QueryConstants.EQUAL);
            sqi.setCriteria(keyCrit);

		    DataObject dobj = DataAccess.get(sqi);
		    Iterator agentMappingRows = dobj.getRows("AgentVsMOMappings");
		    if(!agentMappingRows.hasNext()){
		    	return "-1";
		    }
		    Row rowElement     = (Row)agentMappingRows.next();
		    return ""+((Long) rowElement.get("MOID"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return "-1";
	}
	
	/**
	 * Reverse of getMOIDForAgent: returns AGENTID, read as a Long, for the first row with this
	 * MOID, or "-1" on no row or error.
	 */
	private static String getAgentKey(String moId) {
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentVsMOMappings"));
			sqi.addSelectColumn(new Column("AgentVsMOMappings","*"));
            Criteria keyCrit = new Criteria(new Column("AgentVsMOMappings", "MOID"), moId, QueryConstants.EQUAL);
            sqi.setCriteria(keyCrit);

		    DataObject dobj = DataAccess.get(sqi);
		    Iterator agentMappingRows = dobj.getRows("AgentVsMOMappings");
		    if(!agentMappingRows.hasNext()){
		    	return "-1";
		    }
		    Row rowElement     = (Row)agentMappingRows.next();
		    return ""+((Long) rowElement.get("AGENTID"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return "-1";
	}
	
	/**
	 * True when at least one AgentObject row has AGENTKEY equal to deviceName; false when there is
	 * none or the lookup throws.
	 */
	public static boolean isAgentDevice(String deviceName) {
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AgentObject"));
			sqi.addSelectColumn(new Column("AgentObject","*"));
            Criteria keyCrit = new Criteria(new Column("AgentObject", "AGENTKEY"), deviceName, QueryConstants.EQUAL);
            sqi.setCriteria(keyCrit);

		    DataObject dobj = DataAccess.get(sqi);
		    if(dobj != null && !dobj.isEmpty()) {
		    	return true;
		    }
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns false only when no agent is mapped to the MO or an exception escapes; it does not
	 * regenerate the zip first.
	 */
	public static boolean sendRequest(String moId){
		try{
			String agentKey = AgentUtil.getAgentKey(moId);
			if(agentKey.equals("-1")){
				return false;
			}
			sendDownLoadRequestForAgentKey(agentKey);
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Hands AgentRequestHandler a DOWNLOAD_QUERYCONF request carrying the relative path of the zip
	 * that createJsonFile produces for this key. It returns true unless that call throws.
	 */
	public static boolean sendDownLoadRequestForAgentKey(String agentKey) {
		try{
			String qcFilePath =  "." + File.separator+ "agent" + File.separator + "conf" + File.separator + agentKey
            + File.separator + "queryconf.zip";
	        Properties requestDetails = new Properties();
	        requestDetails.put("REQUEST_TYPE", "DOWNLOAD_QUERYCONF");
	        requestDetails.put("agentKey",agentKey);
	        requestDetails.put("DOWNLOAD_URL", qcFilePath);
	        if (requestDetails != null) {
	            AgentRequestHandler.getInstance().sendRequest(requestDetails);
	        }
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Writes agent/conf/<agentKey>/RequestList.xml holding one REQUEST element with REQ_ID "1".
	 * Each call replaces the previous file. It returns false when the MO has no agent or writing
	 * fails.
	 */
	public static boolean createRequestList(String moId){
		Writer writer = null;
		try{
			String agentKey = AgentUtil.getAgentKey(moId);
			if(agentKey.equals("-1")){
				return false;
			}
			String xmlFolderPath =  "." + File.separator+ "agent" + File.separator + "conf" + File.separator + agentKey;
			String xmlFilePath = xmlFolderPath + File.separator + "RequestList.xml";
		    try { 
		      // A failed mkdirs is only logged; the FileOutputStream below then fails and the
		      // method returns false.
		      if(!new File(xmlFolderPath).exists()) { 
	        	new File(xmlFolderPath).mkdirs(); 
	          }
		    }catch(Exception ex) {
		    	ex.printStackTrace();
		    }
		    
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder;
			docBuilder = docBuilderFactory.newDocumentBuilder();
			Document xmlDoc = docBuilder.newDocument();
			Element newNode = xmlDoc.createElement("AGENT_REQUESTS");
			xmlDoc.appendChild(newNode);
			//adding elements
			Element newReport = xmlDoc.createElement("REQUEST");
			newReport.setAttribute("REQ_ID", "1");
			newReport.setAttribute("AGENT_ID", agentKey);
			newReport.setAttribute("REQ_TYPE","DOWNLOAD_QUERYCONF");
	        // Unlike the file paths above, this URL always uses forward slashes.
	        newReport.setAttribute("DOWNLOAD_URL", "/agent/conf/"+agentKey+"/queryconf.zip");
	        newReport.setAttribute("RESPONSE_NEEDED", "YES");
			newNode.appendChild(newReport);
			// The writer uses the platform default charset, so the file's bytes depend on the
			// server's locale.
			writer = new OutputStreamWriter(new FileOutputStream(xmlFilePath));
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty(OutputKeys.INDENT,"yes");
			DOMSource domSource = new DOMSource(xmlDoc.getDocumentElement());
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
			writer.flush();
			return true;
		}catch(Exception e){
			e.printStackTrace();
		} finally {
	        try{
	        	if(writer != null){
	                writer.close();
	            }
	        }catch(IOException ex){
	        	AgentLogger.printErr(4,"Ignore this error",ex);
	        }
		}
		return false;
	}
	
	/**
	 * Returns the direct children of the first MONITORS element in ./conf/MonitorList.xml,
	 * skipping only text and comment nodes. A missing file, or a parse failure, yields an empty
	 * vector. A file with no MONITORS element also yields an empty vector, because the failure
	 * happens before anything is added.
	 */
	public static Vector parseAndGetMonitorList() {
		Vector monitorsVec = new Vector();
		Document doc	= null;
		try{
			String xmlPath	= "." + File.separator + "conf" +File.separator + "MonitorList.xml";
			if(new File(xmlPath).exists()){
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		        docFactory.setIgnoringComments(true);
		        // External general and parameter entities are switched off before parsing.
		        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        doc= docFactory.newDocumentBuilder().parse(xmlPath);
		        NodeList rootNode = doc.getElementsByTagName("MONITORS");
				Node parentNode = (Node)rootNode.item(0);
				NodeList childList = parentNode.getChildNodes();
				for(int i=0;i<childList.getLength();i++){
					if(!childList.item(i).getNodeName().equals("#text") && !childList.item(i).getNodeName().equals("#comment")){
						monitorsVec.add(childList.item(i));
					}
				}		
			}	
		}catch(Exception e){
			e.printStackTrace();
		}	
		return monitorsVec;
	}
	
	/**
	 * Loads the bundled MySQL configuration (my-huge.cnf on Linux, my-huge.ini elsewhere) as
	 * key=value Properties. A missing or unreadable file gives empty Properties.
	 */
	private static Properties populateRemoteServerDetails()
	{
		BufferedReader bReader	= null;
		FileInputStream fis = null;
		Properties remoteDBServerDetails = new Properties();
		try
		{
			String osName		= System.getProperties().getProperty("os.name");
			String mysqlConfFileName	= PureUtils.rootDir + File.separator + "mysql" + File.separator + "my-huge.ini";
			if(osName.toLowerCase().indexOf("linux")>-1)
			{
				mysqlConfFileName	= PureUtils.rootDir + File.separator + "mysql" + File.separator + "my-huge.cnf";
			}
			
			fis = new FileInputStream(new File(mysqlConfFileName));
			remoteDBServerDetails.load(fis);
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}
		finally
		{
			try
			{
				if (fis != null)
				{
					fis.close();
				}
			}
			catch (Exception ignore)
			{
				AgentLogger.printErr(4, "Ignore this error", ignore);
			}
			try
			{
				if (bReader != null)
				{
					bReader.close();
				}
			}
			catch (Exception ignore)
			{
				AgentLogger.printErr(4, "Ignore this error", ignore);
			}
		}
		return remoteDBServerDetails;
	}

	/**
	 * Reads only the first BEFailOver row for the role, with column names mapped through
	 * RelationalUtil.getAlias. It gives empty Properties when nothing matches or the query fails.
	 */
	public static Properties getBEFailoverFromDB(String role)
	{
		Properties entries = new Properties();
		Statement stm = null;
		ResultSet rs = null;
		try
		{
			stm = FailOverUtil.getDBStatement();
			// quotes in the role are doubled so it stays inside the SQL literal
			String query = "select * from BEFailOver where SERVERROLE = '" + String.valueOf(role).replace("'", "''") + "';";
			rs = stm.executeQuery(query);
			if(rs.next()) 
			{	
				entries.setProperty("hostName", rs.getString(RelationalUtil.getAlias("HOSTADDRESS")));
				entries.setProperty("count", rs.getString(RelationalUtil.getAlias("LASTCOUNT")));
				entries.setProperty("port", rs.getString(RelationalUtil.getAlias("WEBSERVERPORT")));
				entries.setProperty("protocol", rs.getString(RelationalUtil.getAlias("WEBPROTOCOL")));
				entries.setProperty("serverRole", rs.getString(RelationalUtil.getAlias("SERVERROLE")));
			}
		}
		catch(Exception ex)
		{
			AgentLogger.printErr(4, "Exception while checking lastcount of BEFAILOVER : ", ex);
		}
		finally
		{
			try
			{
				if(rs != null)
				{
					rs.close();
				}
				if(stm != null)
				{
					stm.close();
				}
			}
			catch(Exception e)
			{
				AgentLogger.printErr(4, "Ignore this error ", e);
			}
		}
		return entries;
	}
	
	/**
	 * Passing null makes the overload look up the standby server name itself.
	 */
	public static boolean updateAgentMSI() {
		return updateAgentMSI(null);
	}
	
	/**
	 * Builds an MSIHandler command line from the server name, IP, port and protocol, plus a
	 * secondary server when one is known, and runs it. On the primary server the secondary comes
	 * from BEFailOver for MSSQL, from master-host for MySQL, and is not looked up for PostgreSQL.
	 * On a standby server the roles are swapped, using the primary host from the server properties
	 * file.
	 */
	public static boolean updateAgentMSI(String secServerName) {
		
		InputStream is 			= null;
		InputStreamReader isr 	= null;
		BufferedReader br 		= null;
		boolean flag = false;
		FileInputStream fin		= null;
		String serverName		= null;
		String ipAddress		= null;
		String processString	= null;
		String srcFile			= PureUtils.rootDir + "OpManagerAgent.msi";
		try{
			if(FailOverUtil.isPrimaryOpManagerServer()){ 
				serverName = InetAddress.getLocalHost().getHostName(); 
				ipAddress = InetAddress.getLocalHost().getHostAddress();
				if(secServerName == null)
				{
					//Get the secondary server details fromDB
					String dbType = PureServerUtils.getDatabaseName();
					Properties standByProps = null;
					if( dbType.equalsIgnoreCase("mssql"))
					{
						standByProps = getBEFailoverFromDB("STANDBY");
						if(!standByProps.isEmpty())
						{
							secServerName = standByProps.getProperty("hostName");
						}
					}
					else if( dbType.equalsIgnoreCase("mysql"))
					{
						standByProps = populateRemoteServerDetails();
						if(!standByProps.isEmpty() && standByProps.get("master-host") != null)
						{
							secServerName =(String) standByProps.get("master-host");
						}
					}
					else if( dbType.equalsIgnoreCase("POSTGRESQL"))
					{
						 dbType = "POSTGRESQL";
					}
				}
			}
			else{
				Properties prop = FailOverUtil.readServerPropsFile();
				serverName = prop.getProperty("primaryHost");
				ipAddress = InetAddress.getByName(serverName).getHostAddress();
				if(ipAddress == null){
					ipAddress = serverName;
				} else if(ipAddress.equalsIgnoreCase("localhost") || ipAddress.equals(NmsUtil.GetString("webclient.standard.ipaddress"))){
					ipAddress = serverName; 
				}
				secServerName = InetAddress.getLocalHost().getHostName();
			}
			String serverPort = StartupUtil.getServerPort(".");
			String strProtocol = NmsUtil.getProtocolName();
			String osType = System.getProperty("os.name").toLowerCase();
			if(osType.indexOf("linux") != -1){
			    // On Linux the address is replaced by the first site-local, non-loopback,
			    // non-link-local address found, for example 192.168.x.x. It falls back to
			    // serverName when none exists.
			    ipAddress 			= null;
				Enumeration<NetworkInterface> en 	= NetworkInterface.getNetworkInterfaces();
				while(en.hasMoreElements()) {
					NetworkInterface netInterface 			= en.nextElement();
					Enumeration<InetAddress> inetAddresses 	= netInterface.getInetAddresses();
					while (inetAddresses.hasMoreElements()) {
						InetAddress inetAddress = inetAddresses.nextElement();
						if(inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress() || !inetAddress.isSiteLocalAddress()){
							continue;
						}
						ipAddress 	= inetAddress.getHostAddress().toString();
						break;
					}
					// Stops at the first interface that yielded a usable address.
					if(ipAddress != null){
						break;
					}
				}
				if(ipAddress == null){
					ipAddress = serverName;
				}
				// On Linux the tool runs under wine with the installer's bare file name; elsewhere
				// the full rootDir path is quoted.
				processString = "wine MSIHandler.exe OpManagerAgent.msi ServerName " + serverName +" ServerFlatName "+serverName+" ServerIPAddress "+ipAddress+" ServerSecurePort "+serverPort+" ServerProtocol "+strProtocol + " RequestFlowType PULL_MODEL";
			}
			else {
				processString = "MSIHandler.exe "+ '"' + srcFile +'"'+" ServerName " + serverName+" ServerFlatName "+serverName+" ServerIPAddress "+ipAddress+" ServerSecurePort "+ serverPort+" ServerProtocol "+strProtocol + " RequestFlowType PULL_MODEL";
			}
			if(secServerName != null)
			{
				processString = processString +" ServerSecIPAddress "+ secServerName; // Adding secondary server name in MSI
			}
			// The process is waited on before its output is read. Any output line other than
			// SUCCESS stops the reading, and on Linux it also sets showLinuxErrMessage.
			Process process 		= Runtime.getRuntime().exec(processString);
			process.waitFor();
			is = process.getInputStream();
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				if(line.equals("SUCCESS"))
					flag = true;
				else{
					if(osType.indexOf("linux") != -1){
						showLinuxErrMessage = true;
					}
					return false;
				}
					
			}

	}catch(Throwable t){
		t.printStackTrace();
	}finally {
		if(br != null) {
			try{ br.close();}catch(Exception e){AgentLogger.printErr(4, "Ignore this error ", e);}
		}
		if(isr != null) {
			try{ isr.close();}catch(Exception e){AgentLogger.printErr(4, "Ignore this error ", e);}
		}
		if(is != null) {
			try{ is.close();}catch(Exception e){AgentLogger.printErr(4, "Ignore this error ", e);}
		}
		if(fin != null){
			try{ fin.close();}catch(Exception e){AgentLogger.printErr(4, "Ignore this error ", e);}
		}
	}
	return false;
	}
	
	/**
	 * With an Agents module, "unlimited" sets the count to -1 and clears the flag; otherwise the
	 * numeric limit is compared with the active agent count. Without a module the limit is 5, so 6
	 * active agents set isLicenseLimitExceeds and 5 do not. A non-numeric limit leaves both fields
	 * at their earlier values.
	 */
	public static void checkLicenseForAgents() {
		try{
			boolean licensePresent = Wield.getInstance().isModulePresent("Agents");
			if( licensePresent ){
				Properties licenseProps = Wield.getInstance().getModuleProperties("Agents");
				if(licenseProps != null){
					String licenseCount = licenseProps.getProperty("NumberOfAgents");
					if(licenseCount.equalsIgnoreCase("unlimited")){
						isLicenseLimitExceeds = false;
						currentLicenseCount = -1;
					}else {
						currentLicenseCount = Integer.parseInt(licenseCount);
						int agentsCount = Integer.parseInt(getAgentsCount());
						if(agentsCount > currentLicenseCount){
							isLicenseLimitExceeds = true;	
						}else{
							isLicenseLimitExceeds = false;
						}
					}
				}
			}else{
				currentLicenseCount = 5;
				int agentsCount = Integer.parseInt(getAgentsCount());
				if(agentsCount > currentLicenseCount){
					isLicenseLimitExceeds = true;	
				}else{
					isLicenseLimitExceeds = false;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts AgentObject rows whose STATUS is not 1; rows with a NULL STATUS also fail that
	 * comparison in SQL. It returns "0" when the query fails.
	 */
	public static String getAgentsCount() {
		ResultSet rs=null;		
		String count = "0";
		try{
			String query ="Select count(*) from AgentObject where STATUS!=1";
			rs = NmsUtil.relapi.query(query);
			if(rs.next()){
				count = String.valueOf(rs.getInt(1));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				if(rs!=null){
					rs.close();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return count;
	}
	
}
