/*
 * Loads the plugin definitions once and keeps them in three static maps: schedule settings per
 * plugin, the module list per plugin, and the data entries per plugin_module key. getInstance must
 * run first, because the private constructor does the loading, and until then the static getters,
 * which PluginRunnable.initialize reads, return empty maps. The XML holds plugin elements under
 * the root, module elements under each plugin and data elements under each module; each level is
 * read by its own method, which hands the plugin and module names down.
 */
package com.calvodex.opmanager.server.plugin;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureServerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PluginXmlParser {
	private static PluginXmlParser parser = null;
	private static String dbName = PureServerUtils.getDatabaseName();
	/**
	 * Shared static state: repeated names overwrite earlier entries, and the getters hand out
	 * these maps themselves.
	 */
	private static Map<String,Properties> pluginScheduleMap = new HashMap<String,Properties>();
	private static Map<String,List> pluginModuleVsDataList = new HashMap<String,List>();
	private static Map<String,List> pluginNameVsModuleList = new HashMap<String,List>();
	
	public static synchronized PluginXmlParser getInstance() {
		if(parser == null){
			parser = new PluginXmlParser();
		}
		return parser;
	}
	
	private PluginXmlParser() {
		String xmlPath = FileConstants.CONF_DIR;
		try{
			// The pgsql file is read only for POSTGRESQL; every other database gets the mssql
			// file.
			if(dbName.equals("POSTGRESQL")) {
				xmlPath = xmlPath + "plugin-details-pgsql.xml" ;
			}
			else {
				xmlPath = xmlPath + "plugin-details-mssql.xml" ;
			}
			PluginLogger.printLog(1,"Starting XML Parser from plugin-details file under conf directory # dbName = "+
			dbName+" XML Path = "+xmlPath);
			Document pluginDoc = XmlUtil.createDocument(xmlPath);
			populatePluginMap(pluginDoc);
		}catch(Exception ex){
			PluginLogger.printErr(1,"Exception occured for parsing plugin-details.xml file ", ex);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void populatePluginMap(Document pluginDoc){
		try{
			Element pluginElement = null;
			Properties schedProps = null;
			Element root = pluginDoc.getDocumentElement();
			root.normalize();
			NodeList list = root.getChildNodes();
			Node nextNode = null;
			int length = list.getLength();
			for (int i = 0; i < length; i++) {
				nextNode = list.item(i);
				// Node type 1 is an element node, so whitespace text and comments between elements
				// are skipped; the same test is used at each level.
				if (nextNode.getNodeType() == 1)  {
					pluginElement = (Element)nextNode;
					String pluginName = pluginElement.getAttribute("name");
					schedProps = new Properties();
					schedProps.setProperty("scheduleInterval", pluginElement.getAttribute("scheduleInterval"));
					schedProps.setProperty("scheduleUnits", pluginElement.getAttribute("scheduleUnits"));
					// Interval and units stay as text; PluginRunnable parses the interval and
					// matches units against HOURS, DAYS and MINS.
					pluginScheduleMap.put(pluginName, schedProps);
					parseModuleNode(pluginName,pluginElement);
				}
			}
			PluginLogger.printLog(1,"PluginName and schedule interval mapping #"+pluginScheduleMap );
		}
		catch(Exception ex){
			PluginLogger.printErr(1,"Exception occured for mapping plugin name and schedule interval ", ex);
		}
	}
	
	private void parseModuleNode(String pluginName, Element pluginElement) {
		List<Properties> modulesList = new ArrayList<Properties>();
		List<Properties> dataList = null;
		Properties moduleProps = null;
		try {
			Element moduleElement = null;
			NodeList list = pluginElement.getChildNodes();
			Node nextNode = null;
			String moduleName = null;
			int length = list.getLength();
			for (int i = 0; i < length; i++) {
				nextNode = list.item(i);
				if (nextNode.getNodeType() == 1) {
					moduleElement = (Element)nextNode;
					moduleName = moduleElement.getAttribute("name");
					dataList = parseDataNode(moduleName, moduleElement);
					moduleProps = new Properties();
					// Each module becomes a Properties with a single entry mapping the module name
					// to its data list, so the value is a List rather than a String.
					moduleProps.put(moduleName, dataList);
					modulesList.add(moduleProps);
					pluginModuleVsDataList.put(pluginName+"_"+moduleName, dataList);
				}
			}
			// Stored only after the loop, so an exception midway leaves no module list for this
			// plugin, though earlier modules are already in pluginModuleVsDataList.
			pluginNameVsModuleList.put(pluginName, modulesList);
		}catch (Exception ex){
			PluginLogger.printErr(1,"Exception occured for mapping module and datas list # ", ex);
		}
	}
	
	private List<Properties> parseDataNode(String moduleName, Element moduleElement) {
		List<Properties> dataList = new ArrayList<Properties>();
		try {
			Element dataElement = null;
			NodeList list = moduleElement.getChildNodes();
			Node nextNode = null;
			int length = list.getLength();
			Properties dataProps = null;
			for (int i = 0; i < length; i++) {
				nextNode = list.item(i);
				if (nextNode.getNodeType() == 1) {
					dataElement = (Element)nextNode;
					dataProps = new Properties();
					dataProps.setProperty("type", dataElement.getAttribute("type"));
					if(dataElement.getAttribute("database") != null) {
						dataProps.setProperty("database", dataElement.getAttribute("database"));
					}
					dataProps.setProperty("value",dataElement.getAttribute("value"));
					// Each entry also records its module name.
					dataProps.setProperty("moduleName",moduleName);
					dataList.add(dataProps);
				}
			}
		}catch (Exception ex){
			PluginLogger.printErr(1,"Exception occured for parsing data node # ", ex);
		}
		return dataList;
	}
	
	public static Map<String, Properties> getPluginScheduleMap() {
		return pluginScheduleMap;
	}

	public static Map<String, List> getAllPluginDetails() {
		return pluginNameVsModuleList;
	}
	
	public static List getPluginDatasList(String key){
		// Returns the module list keyed by plugin name, the same as
		// getAllPluginDetails().get(key).
		return pluginNameVsModuleList.get(key);
	}

}
