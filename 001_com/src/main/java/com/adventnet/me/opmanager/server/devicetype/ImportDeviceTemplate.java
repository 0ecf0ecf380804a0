package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.discovery.CSVParser;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectBuffer;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportDeviceTemplate
{
	
	private String importType					= null;
	private Set<String> sysOidList				= null;
	private Set<String> vendorList  		    = null;
	private Map<String , Long> vendorNameIDMap  = null;
	private Map<String , Long> devTempNameIDMap  = null;
	private Vector deviceTypeList				= null;
	private Vector probeList					= null;
	private boolean isCustomTmplt               = Boolean.FALSE;
	
	
	public ImportDeviceTemplate(String importType,boolean isCustomTmplt)
	{
		this.importType = importType;
		this.isCustomTmplt = isCustomTmplt;
		initialize();
	}

	private void initialize() {
		
		
		sysOidList		= DevicePackageHandler.getInstance().getDTSysOids();
		vendorList		= DevicePackageHandler.getInstance().getVendorList();
		vendorNameIDMap = DevicePackageHandler.getInstance().getVendorMap();
		deviceTypeList	= DevicePackageHandler.getInstance().getAllDeviceTemplatesWithNonMOTypeIncluded();
		devTempNameIDMap = DevicePackageHandler.getInstance().getAllDeviceTemplateNameIDMap(Boolean.TRUE);
		probeList		= OpmeeHandler.getInstance().getAllProbeNames();
		// Upper-casing here is what lets every later duplicate check compare with toUpperCase.
		updateDeviceTypeCase();
	}

	private void updateDeviceTypeCase() {
		Vector dtList = new Vector();
		for(Object deviceType : deviceTypeList){
			String dtName =  ((String)deviceType).toUpperCase();
			dtList.add(dtName);
		}
		deviceTypeList = dtList;
	}
	
	public boolean importDT(String fileName)
	{
		boolean importDT = Boolean.FALSE;
		// CSV is matched case-sensitively, xml case-insensitively; any other type returns false.
		if (importType.equals("CSV"))
		{	
			importDT = importCSV(fileName);
		}
		else if(importType.equalsIgnoreCase("xml"))
		{
			importDT = importXml(fileName);
		}
		return importDT;
	}
	
	private boolean importXml(String xmlName)
	{
		try
		{
			String fileName = FileConstants.CONF_DIR+"devicepackage"+File.separator+xmlName;
			Document doc = XmlUtil.getSafeDocumentBuilder().parse(fileName);
			// Custom templates get the fresh-start flag only when the server is fresh-started and
			// its role is 1.
			boolean success = !isCustomTmplt ? populateDeviceTemplates(doc) : populateCustomDeviceTemplates(doc,(NmsUtil.isFreshStart() && NmsUtil.getServerRole() == 1));
			return success;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}
	
	private boolean populateDeviceTemplates(Document doc) {
		Element rootElem = doc.getDocumentElement();
		NodeList list = rootElem.getElementsByTagName("CustomDevicePackage");
		int size = list.getLength();
		boolean success = true;
		DataObject dtObj = new WritableDataObject();
		for(int i=0; i<size; i++)
		{
			try
			{
				Map<String,Object> props = new HashMap<>();
				Element root = (Element)list.item(i);
				String deviceType = root.getAttribute("deviceType");
				// deviceTypeList was upper-cased in updateDeviceTypeCase, so duplicates are found
				// regardless of case; addDT keeps the list upper-cased so later entries of the
				// same file are also rejected.
				if(deviceTypeList.contains(deviceType.toUpperCase())){
					OpManagerLogger.printLog(1,"ImportDeviceTemplate DeviceType already exists  :::: "+deviceType);
					continue;		
				}
				String iconName = root.getAttribute("iconName");
				String pingInterval = root.getAttribute("pingInterval");
				long pingIntervalMin = Long.parseLong(pingInterval);
				// Values of 300 or more are taken as seconds and turned into minutes, e.g. 600
				// becomes 10; values below 300 are kept as they are and treated as minutes
				// already.
				if(pingIntervalMin >= 300) {//300secs = 5mins	//No I18N 
					pingIntervalMin = pingIntervalMin / 60;
				}
				
				NodeList cateList = root.getElementsByTagName("Category");
				String categoryName = "Unknown";
				if(cateList.getLength() > 0){
					categoryName = ((Element)cateList.item(0)).getAttribute("name");
				}
				
				String vendorName="Unknown";
				NodeList venList = root.getElementsByTagName("Vendor");
				if(venList.getLength() > 0){
					vendorName = ((Element)venList.item(0)).getAttribute("name");
				}
				
				// -1 marks "no vendor"; only the template is skipped, not the whole import.
				Long vendorID = -1L;
				if(!vendorList.contains(vendorName)){
					vendorID = GraphInfoDBUtil.getInstance().addNewVendor(vendorName);
					
					OpManagerLogger.printLog(1,"ImportDeviceTemplate vendor added sucessfully  :::: "+vendorName);
					vendorList.add(vendorName);
					
					// addNewVendor returning 0 is not cached, so a later lookup for the same name
					// goes to getVendorID.
					if(vendorID!=0){
						vendorNameIDMap.put(vendorName, vendorID);
					}
				}else{
					vendorID = vendorNameIDMap.get(vendorName);
					
					if(vendorID==null){
						vendorID = GraphInfoDBUtil.getInstance().getVendorID(vendorName);
						vendorNameIDMap.put(vendorName, vendorID);
					}
				}
				
				// A null ID from getVendorID also skips the template.
				if(vendorID!=null && vendorID!=-1){
					boolean iscatExists = CategoryHandler.getInstance().isCategoryPresent(categoryName);
					Long categoryID = -1L;
					if(iscatExists){
						categoryID = CategoryHandler.getInstance().getCategoryID(categoryName);
					}else{
						categoryID = CategoryHandler.getInstance().addCategory(categoryName);
						
						OpManagerLogger.printLog(1,"ImportDeviceTemplate category added sucessfully  :::: "+categoryName);
					}
			
					HashMap oidvsRulesObj = null;
					String sysOid = null;
					NodeList sysOidsList = root.getElementsByTagName("SysOIDs");
					if(sysOidsList.getLength() > 0 ) 
					{
						oidvsRulesObj = new HashMap();
						NodeList sysOidList = ((Element)sysOidsList.item(0)).getElementsByTagName("SysOID");
						int length = sysOidList.getLength();
						for(int j=0; j<length; j++)
						{
							String sysOIDVal = ((Element)sysOidList.item(j)).getAttribute("oid");
							// All OIDs of the template are joined with "::", the separator addDT
							// splits on, e.g. "a" and "b" give "a::b".
							sysOid = sysOid == null ? ((Element)sysOidList.item(j)).getAttribute("oid"):sysOid+"::"+((Element)sysOidList.item(j)).getAttribute("oid");
							NodeList ruleOidList = ((Element)sysOidList.item(j)).getChildNodes();
							List ruleList = new ArrayList();
							if(ruleOidList != null || ruleOidList.getLength() > 0)
							{
								for(int k=0;k<ruleOidList.getLength ();k++)
								{
									Node snd = ruleOidList.item (k);

									if (snd != null && snd.getNodeType() == Node.ELEMENT_NODE)
									{	
										Element ruleEle = (Element) snd;
										if(ruleEle.getNodeName() != null && ruleEle.getNodeName().equals("RULES"))
										{
											Properties ruleProp = DevicePackageHandler.getInstance().getRuleProperties(ruleEle);
											if(ruleProp != null){
												ruleList.add(ruleProp);	
											}
										}
									}
								}
								// Only OIDs that have at least one parsed RULES element get a map
								// entry; OIDs without rules are still linked through SYSOID.
								if(ruleList.size() > 0 ){
									oidvsRulesObj.put(sysOIDVal , ruleList);
								}
							}
						}
					}
					props.put("DEVICETYPE", deviceType);
					props.put("ICONNAME", iconName.toLowerCase());
					props.put("CATEGORYID", categoryID);
					props.put("VENDORID", vendorID);
					props.put("INTERVAL", pingIntervalMin);
					props.put("SYSOID", sysOid);
					if(oidvsRulesObj != null && oidvsRulesObj.size() > 0 )
					{
						props.put("sysOIDRuleMap",oidvsRulesObj);
					}
					// Rows are merged and written in one DataAccess.add at the end, so a failing
					// template is skipped without losing the others, but a failure in the final
					// add loses the whole batch.
					DataObject dObj = addDT(props);
					dtObj.merge(dObj);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		// Runs even when every template was skipped; the result then depends only on adding an
		// empty DataObject.
		success = dumpDataObject(dtObj);
		return success;
	}
	
	
	private boolean dumpDataObject(DataObject dtObj)
	{
		try{
			DataAccess.add(dtObj);
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	
	private boolean importCSV(String csvName)
	{
		
		// A null name falls back to DevicePackage.csv.
		csvName = csvName != null ? csvName : "DevicePackage.csv";		// No I18N
		String fileName = NmsUtil.AIM_ROOT+"devicepack"+File.separator+csvName;
		
		try
		{	
			File csvFile = new File(fileName);
			
			if(!csvFile.exists()){
				OpManagerLogger.printLog(1,"ImportDeviceTemplate CSV file not exists :::: ");
				return false;
			}
			
			CSVParser parser = new CSVParser(fileName);
			List keyList = parser.getHeaderList();
			
			boolean returnVal = validateTitles(keyList);
			if(!returnVal){
				OpManagerLogger.printLog(1,"ImportDeviceTemplate Invalid CSV file given :::: ");
				return false;
			}
			Map dataList = parser.getDataList();
			OpManagerLogger.printLog(4,"ImportDeviceTemplate dataList :::: "+dataList);
			int count = dataList.size();
			Iterator itr = dataList.entrySet().iterator();
			StringBuffer strBuff = new StringBuffer();
			String dtName = null;
			while(itr.hasNext())
			{
				Map.Entry entry = (Map.Entry) itr.next();
				Integer key = (Integer) entry.getKey();
				Map dtProps = (Map) entry.getValue();
				try
				{
					
					dtName = (String)dtProps.get("DEVICETYPE");
					String sysOID = (String)dtProps.get("SYSOID");
					String vendor = (String)dtProps.get("VENDOR");
					String category = (String)dtProps.get("CATEGORY");
					String interval = (String)dtProps.get("INTERVAL");
					Long intervalValue = Long.parseLong(interval);
					String iconName = (String) dtProps.get("ICONNAME");
					// Reached after parsing INTERVAL, so a non-numeric interval aborts the row
					// even when the type is a duplicate.
					if(deviceTypeList.contains(dtName.toUpperCase())){
						OpManagerLogger.printLog(1,"ImportDeviceTemplate DeviceType already exists  :::: "+dtName);
						continue;				
					}
					
					// OIDs already linked to any template are dropped; a row whose OIDs are all
					// known is skipped entirely.
					String[] sysOIDArray = sysOID.split("::");
					
					String oidList = null;
					
					for(String oid : sysOIDArray) {
						if (sysOidList.contains(oid)) {
							OpManagerLogger.printLog(1,"ImportDeviceTemplate OID already exists  :::: "+oid);
							continue;
						}
						else {
							oidList = oidList == null ? oid : oidList+"::"+oid;
						}
					}
					if(oidList == null) {
						continue;
					}
					else {
						sysOID = oidList;
					}
				
				
					// A vendor added here leaves vendorID at -1, so the row's template is not
					// created on this run; it is created only when the vendor already exists.
					Long vendorID = -1l;
					if(!vendorList.contains(vendor)){
						GraphInfoDBUtil.getInstance().addNewVendor(vendor);
						
						OpManagerLogger.printLog(1,"ImportDeviceTemplate vendor added sucessfully  :::: "+vendor);
						vendorList.add(vendor);
					}else{
						vendorID = GraphInfoDBUtil.getInstance().getVendorID(vendor);
					}
					if(vendorID!=null && vendorID!=-1){
						boolean iscatExists = CategoryHandler.getInstance().isCategoryPresent(category);
						Long categoryID = -1L;
						if(iscatExists){
							categoryID = CategoryHandler.getInstance().getCategoryID(category);
						}else{
							categoryID = CategoryHandler.getInstance().addCategory(category);
							
							OpManagerLogger.printLog(1,"ImportDeviceTemplate category added sucessfully  :::: "+category);
						}
						
						Map<String, Object> dtMap = new HashMap<>();
						dtMap.put("DEVICETYPE", dtName);
						dtMap.put("SYSOID", sysOID);
						dtMap.put("VENDORID", vendorID);
						dtMap.put("INTERVAL", intervalValue);
						dtMap.put("CATEGORYID", categoryID);
						dtMap.put("ICONNAME", iconName);
						// Unlike the XML path, the returned rows are never added, and
						// deviceTypeList and sysOidList are updated in memory regardless.
						addDT(dtMap);
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			// Returns true once the header is valid, however many rows failed or were skipped.
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	private void writeToFile(StringBuffer strBuff) throws Exception {
		String fName = "D://DevicePackage.csv";// No I18N
		BufferedWriter out = new BufferedWriter(new FileWriter(fName));
		out.write(strBuff.toString());
		out.flush();
		out.close();
	}

	/**
	 * Expects DEVICETYPE, SYSOID ("::"-joined), VENDORID, INTERVAL, CATEGORYID and ICONNAME, with
	 * the IDs and interval as Long; an absent SYSOID throws.
	 */
	private DataObject addDT(Map<String, Object> dtMap) throws Exception {
		String dtName = (String) dtMap.get("DEVICETYPE");
		String sysOID = (String) dtMap.get("SYSOID");
		
		Long vendorID = (Long) dtMap.get("VENDORID");
		Long interval = (Long) dtMap.get("INTERVAL");
		Long categoryID = (Long) dtMap.get("CATEGORYID");
		String iconName = (String) dtMap.get("ICONNAME");
		
		String[] sysOIDArray = sysOID.split("::");		// No I18N
		
		DataObject devDo = new WritableDataObject();
		Row devPackRow = new Row("DevicePackage");
		devPackRow.set("DEVICETYPE", dtName);
		devPackRow.set("ICONNAME", iconName);
		devPackRow.set("PINGINTERVAL", interval);
		devDo.addRow(devPackRow);
		// The in-memory lists are updated before the rows are written, so a later failed add
		// leaves them holding names and OIDs that are not stored.
		deviceTypeList.add(dtName.toUpperCase());
		for (String oid : sysOIDArray) {
			Row oidRow = new Row("DeviceTypeToSysOID");
			// Each link row takes the DEVICETYPEID value from the DevicePackage row, so all rows
			// of the template share that key within the DataObject.
			oidRow.set("DEVICETYPEID", devPackRow.get("DEVICETYPEID"));
			oidRow.set("SYSOID", oid);
			devDo.addRow(oidRow);
			sysOidList.add(oid);
		}

		Row catRow = new Row("DevicePackageToCategory");
		catRow.set("DEVICETYPEID", devPackRow.get("DEVICETYPEID"));
		catRow.set("CATEGORYID", categoryID);
		devDo.addRow(catRow);

		Row row = new Row("DevicePackageToVendor");
		row.set("DEVICETYPEID", devPackRow.get("DEVICETYPEID"));
		row.set("VENDORID", vendorID);
		devDo.addRow(row);

		HashMap sysOIDRuleMap = (HashMap) dtMap.get("sysOIDRuleMap");
		if(sysOIDRuleMap != null)
		{
			// The rule map is keyed by OID, with a list of rule Properties as each value.
			DevicePackageHandler.getInstance().addDeviceTypeToSysOID(devDo,sysOIDRuleMap);
		}
		return devDo;
	}

	private void pushToProbes(Row dRow) {
		Long dtID = (Long) dRow.get("DEVICETYPEID");
		Element elem = DevicePackageHandler.getInstance().getNewDevicePackageContent(dtID, false);
		com.me.opmanager.extranet.remote.communication.fw.DataObject nmsDo = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
		nmsDo.setElementData(elem);
		// 319 is the notification type sent with the template content; each probe gets its own
		// buffer under communication/<probe name>, and a failure for one probe does not stop the
		// rest.
		nmsDo.setNotificationType(319);
		Iterator itr = probeList.iterator();
		
		while(itr.hasNext()){
			try{
				String prbName = itr.next().toString();
				String dirName = FileHandler.getFilePath("communication"+File.separator+prbName.toString());
				DataObjectBuffer objHighPriority= new DataObjectBuffer(dirName,25);
				
				objHighPriority.add(nmsDo);
				objHighPriority.close();
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	private boolean validateTitles(List keyList) {
		String[] headerList = { "DEVICETYPE", "SYSOID", "VENDOR", "CATEGORY", "ICONNAME", "INTERVAL" };
	
		for ( int i=0;i< headerList.length;i++ ){
			// Headers must appear first and in exactly this order and case; a header list shorter
			// than six throws, which importCSV turns into a false result.
			String key =(String) keyList.get(i);
			if( !key.equals(headerList[i]) ){
				return false;
			}
		}
		return true;		
	}


	private boolean populateCustomDeviceTemplates(Document doc,boolean isCSFreshStart) 
	{
		Element rootElem = doc.getDocumentElement();
		NodeList devsetList = rootElem.getElementsByTagName("CustomDevicePackageSet");
		
		int setSize = devsetList !=null ? devsetList.getLength() : 0;
		
		boolean success = true;
		DataObject dtObj = new WritableDataObject();
		DataObject dttoSysOIDObj = new WritableDataObject();
				
		String strTemp = "Unknown";
		
		for(int i=0; i<setSize; i++)
		{
			Element setEle = (Element)devsetList.item(i);
			String iconName = setEle.getAttribute("iconName");
			String vendorName = setEle.getAttribute("Vendor");
			String categoryName = setEle.getAttribute("Category");
			
			if (categoryName.length() == 0 ){
				categoryName = strTemp;
			}
			if (vendorName.length() == 0 ){
				vendorName = strTemp;
			}
			
			String pingInterval = setEle.getAttribute("pingInterval");
			
			Long vendorID = -1L;
			try{
				if(!vendorList.contains(vendorName)){
					vendorID = GraphInfoDBUtil.getInstance().addNewVendor(vendorName);
					
					OpManagerLogger.printLog(1,"ImportDeviceTemplate vendor added sucessfully  :::: "+vendorName);
					vendorList.add(vendorName);
					
					if(vendorID!=-1){
						vendorNameIDMap.put(vendorName, vendorID);
					}
				}else{
					vendorID = vendorNameIDMap.get(vendorName);
					
					if(vendorID==null){
						vendorID = GraphInfoDBUtil.getInstance().getVendorID(vendorName);
						vendorNameIDMap.put(vendorName, vendorID);
					}
				}
			}catch(Exception vendorExp){
				OpManagerLogger.printLog(1,"ImportDeviceTemplate Erro while fetching vendor details for Vendor:: "+vendorName);
			}
			
			
			if(vendorID!=null && vendorID!=-1){
				
				boolean iscatExists = CategoryHandler.getInstance().isCategoryPresent(categoryName);
				Long categoryID = -1L;
				if(iscatExists){
					categoryID = CategoryHandler.getInstance().getCategoryID(categoryName);
				}else{
					categoryID = CategoryHandler.getInstance().addCategory(categoryName);
					
					OpManagerLogger.printLog(1,"ImportDeviceTemplate category added sucessfully  :::: "+categoryName);
				}
				
				
				NodeList list = setEle.getElementsByTagName("CustomDevicePackage");
				int size = list.getLength();
				
				for(int j=0; j<size; j++)
				{
					try
					{
						Map<String,Object> props = new HashMap<>();
						Element devPackEle = (Element)list.item(j);
						String deviceType = devPackEle.getAttribute("deviceType");
						String devTypeUpCase = deviceType.toUpperCase();
						
						boolean isTempExist = Boolean.FALSE;
						List<String> devTypeSysOIDList = null;
						Long devTypeID = null;
						// Matching is case-insensitive: deviceTypeList holds upper-cased names and
						// devTempNameIDMap is looked up by the upper-cased name.
						if(deviceTypeList.contains(devTypeUpCase))	
						{
							OpManagerLogger.printLog(1,"ImportDeviceTemplate DeviceType already exists  :::: "+deviceType);
							devTypeID = devTempNameIDMap.get(devTypeUpCase);
							if(devTypeID==null){
								OpManagerLogger.printLog(1,"ImportDeviceTemplate DeviceType already exists  but no type id for :::: "+deviceType);
								continue;
							}
							if(devTypeSysOIDList == null){
								devTypeSysOIDList = new ArrayList<>();
							}
							isTempExist = Boolean.TRUE;
						}
						
						HashMap oidvsRulesObj = null;
						String sysOid = null;
						
						NodeList sysOidsList = devPackEle.getElementsByTagName("SysOIDs");
						if(sysOidsList.getLength() > 0 ) 
						{
							oidvsRulesObj = new HashMap();
							NodeList sysOidNodeList = ((Element)sysOidsList.item(0)).getElementsByTagName("SysOID");
							int length = sysOidNodeList.getLength();
							for(int k=0; k<length; k++)
							{
								String sysOIDVal = ((Element)sysOidNodeList.item(k)).getAttribute("oid");
								
								// For an existing template, only OIDs not yet known anywhere are
								// collected for linking; an OID already in sysOidList falls
								// through and is appended to sysOid, which is never written
								// because isTempExist blocks the new-template path.
								if(isTempExist && !sysOidList.contains(sysOIDVal)){
									devTypeSysOIDList.add(sysOIDVal);
								}else{
									
									NodeList ruleOidList = ((Element)sysOidNodeList.item(k)).getChildNodes();
									
									// on a fresh central server start, OIDs carrying child nodes are skipped
									if(isCSFreshStart && ruleOidList!=null && ruleOidList.getLength()>0){
										continue;
									}
									
									sysOid = sysOid == null ? sysOIDVal:sysOid+"::"+sysOIDVal;
									List ruleList = new ArrayList();
									
									if(ruleOidList != null && ruleOidList.getLength() > 0)
									{
										int m = ruleOidList.getLength();
										for(int l=0;l<m;l++)
										{
											Node snd = ruleOidList.item (l);

											if (snd != null && snd.getNodeType() == Node.ELEMENT_NODE)
											{	
												Element ruleEle = (Element) snd;
												if(ruleEle.getNodeName() != null && ruleEle.getNodeName().equals("RULES"))
												{
													Properties ruleProp = DevicePackageHandler.getInstance().getRuleProperties(ruleEle);
													if(ruleProp != null){
														ruleList.add(ruleProp);	
													}
												}
											}
										}
										if(ruleList.size() > 0 ){
											oidvsRulesObj.put(sysOIDVal , ruleList);
											OpManagerLogger.printLog(1, " Import Custom Device Package update Rule List for SysOID ::"+deviceType+" OID="+sysOIDVal+" RuleSize="+ruleList.size());
										}

									}
								}
							}
						}
						
						// A new template is created only if at least one OID survived; a template
						// whose OIDs were all skipped on a fresh start is not added.
						if(!isTempExist && sysOid!=null){
							props.put("DEVICETYPE", deviceType);
							props.put("ICONNAME", iconName.toLowerCase());
							props.put("CATEGORYID", categoryID);
							props.put("VENDORID", vendorID);
							props.put("INTERVAL", Long.parseLong(pingInterval));
							props.put("SYSOID", sysOid);
							
							if(oidvsRulesObj != null && oidvsRulesObj.size() > 0 )
							{
								props.put("sysOIDRuleMap",oidvsRulesObj);
							}
							DataObject dObj = addDT(props);
							dtObj.merge(dObj);
						}
						
						// devTypeSysOIDList is non-null whenever isTempExist is true, so this can
						// issue an update with an empty list; updateDT then returns an empty
						// DataObject.
						if(isTempExist && devTypeSysOIDList != null){
							OpManagerLogger.printLog(1, "Import Custom Device Package associated sysoid to devicetype::"+devTypeID+" OIDS"+devTypeSysOIDList);
							DataObject dObj = updateDT(devTypeID,devTypeSysOIDList);
							dttoSysOIDObj.merge(dObj);
						}
						
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}

				}
			}
		}
		
		// The success result reflects only the new-template batch; a failure adding the OID links
		// for existing templates is printed and does not change it.
		success = dumpDataObject(dtObj);
		try{
			if(!dttoSysOIDObj.isEmpty()){
				dumpDataObject(dttoSysOIDObj);
			}
		}catch(Exception eee){
			eee.printStackTrace();
		}
		return success;
	}


	/**
	 * Builds only DeviceTypeToSysOID link rows for an existing template; sysOidList is updated at
	 * once so later templates in the same import skip these OIDs.
	 */
	private DataObject updateDT(Long devTypeID, List<String> sysOIDs) throws Exception {
		
		DataObject devDo = new WritableDataObject();
		for (int i=0;i<sysOIDs.size();i++) {
			Row oidRow = new Row("DeviceTypeToSysOID");
			oidRow.set("DEVICETYPEID", devTypeID);
			oidRow.set("SYSOID", sysOIDs.get(i));
			devDo.addRow(oidRow);
			sysOidList.add(sysOIDs.get(i));
		}
		return devDo;
	}
}
