/*
 * Applies configuration changes pushed from a central server to this regional probe and sends
 * probe data back the other way. sendData tags an outgoing DataObject with its operation, module
 * ID and region ID before handing it to RegionalMonitorsHandler. setRequest dispatches incoming
 * objects first on data type, then on notification type. For data type 0, most branches finish
 * their work and return; the rest fall through to a generic add/update/delete on the persistence
 * layer, followed by trap-parser and syslog-cache refreshes. For other data types the payload is
 * an XML element that drives schema changes, SQL updates, service additions or standby-server
 * settings. Every exception ends up printed, never rethrown.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.syslog.SysLogDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.calvodex.opmanager.vservers.poll.VIThresholdUtil;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalMonitorsHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.sum.SmartUpdateLogger;
import com.me.opmanager.itomee.fw.sum.pdm.probe.RegionalPPMDownloadManager;
import com.me.opmanager.server.util.CustomFieldsDDGenerator;

import java.security.cert.Certificate;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;

public class RegionalModuleListener extends AbstractAdminModuleListener 
{
	/**
	 * Wraps dataObj for the central server by writing the operation under the "Operation"
	 * property, which setRequest reads back on the receiving side. It also stamps the module ID as
	 * the notification type and adds this probe's region ID from NOCServerCommAPI. A missing
	 * Properties object is replaced with a new one so the operation can always be stored; any
	 * failure is printed and the data is not sent.
	 */
	public void sendData(String operation, DataObject dataObj, int moduleID, String probe, int priority){
		try{

			Properties p = dataObj.getUserProperties();
			if(p == null){
				p = new Properties();
			}
			p.setProperty("Operation", operation);
			dataObj.setUserProperties(p);
			dataObj.setNotificationType(moduleID);
			dataObj.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
			
			RegionalMonitorsHandler.getInstance().sendData(dataObj, moduleID,priority);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public int getModuleID(){
		return 0;
	}

	public void shutDown(){		
	}

	/**
	 * Entry point for requests from the central server. The data type picks between an object
	 * payload (type 0) and XML element data, and the notification type then picks the handler. An
	 * exception anywhere, such as a failed cast or a bad number, stops processing of that request
	 * and is printed by the outer catch.
	 */
	public void setRequest(DataObject dataObject){
		try{
			if(dataObject.getDataType() == 0){
				Object incomingDO = dataObject.getObjectData();
				Properties p = dataObject.getUserProperties();
				// The operation string is the one sendData-style senders place under "Operation";
				// branches compare it case-sensitively, so "ADD" and "add" take different paths.
				String operation = p.getProperty("Operation");
				// The probe details go to RegionalServerHandler before OpmeeHandler rebuilds its
				// cache, so the rebuilt cache sees the change.
				if(dataObject.getNotificationType() == 450)
				{
					Properties probeDetails = (Properties)incomingDO;
					RegionalServerHandler.getInstance().doAndNotifyMOChange(probeDetails);
					OpmeeHandler.getInstance().reInitializeCache();
					
					return;
				}
				else if(dataObject.getNotificationType() == 223)
				{
					String category = p.getProperty("category");
					String parentCategory = p.getProperty("parentCategory");
					// categoryID must be a decimal long; a missing or malformed value throws
					// NumberFormatException and the category is not added.
					Long categoryId =Long.parseLong(p.getProperty("categoryID"));
					// An existing category name makes the request a no-op, so a repeated add does
					// not create a duplicate.
					if(CategoryHandler.getInstance().isCategoryPresent(category)){
						return;
					}
					CategoryHandler.getInstance().addCategory(category, parentCategory,categoryId);
					return;
				}
				else if(dataObject.getNotificationType() == 400)
				{
					// Only ADD, UPDATE and DELETE reach UserUtil; any other operation for this
					// notification type returns without doing anything.
					if("ADD".equals(operation)) {
						UserUtil.getInstance().handleAddUserFromCentral(dataObject);
					} else if("UPDATE".equals(operation)) {
						UserUtil.getInstance().handleUpdateUserFromCentral(dataObject);
					} else if("DELETE".equals(operation)) {
						UserUtil.getInstance().handleDeleteUserFromCentral(dataObject);
					}
					return;
				} 
				else if(dataObject.getNotificationType() == 349)
				{
					HashMap requestMap = (HashMap)incomingDO;
					// selectedArchives is a comma-separated list, e.g. "a,b" becomes the list [a,
					// b]. startTime and endTime must be stored as Long objects and isDaily as a
					// Boolean, or the unboxing casts throw ClassCastException.
					String selectedArchives =  requestMap.get("selectedArchives").toString();
					long startTime = (long) requestMap.get("startTime");
					long endTime = (long) requestMap.get("endTime");
					boolean isDaily = (boolean) requestMap.get("isDaily");
					
					List archiveList = new ArrayList();
					String[] arr = selectedArchives.split(",");
					for (String selected:arr) {
						archiveList.add(selected);
					}
					
					OpManagerDBUtil.getInstance().startReRunArchiveFromCentral(archiveList, startTime, endTime, isDaily);
					return;
				} 
				
				else if(dataObject.getNotificationType() == 224)
				{
					String category = p.getProperty("category");
					CategoryHandler.getInstance().removeCategory(category);
					return;
				}
				else if(dataObject.getNotificationType() == 341)
				{
					Map templateMap = (HashMap)dataObject.getObjectData();
					Properties graphDetails = (Properties) templateMap.get("GRAPHDETAILS");
					String graphName = graphDetails.getProperty("GRAPHNAME");
					// Adds the script template only when no graph with that name exists; a
					// duplicate push is ignored rather than updated.
					if(!GraphInfoDBUtil.getInstance().doesGraphExist(graphName) ){
						ScriptUtil.getInstance().addTemplateFromRemote(templateMap);
					}
					return;
				}
				
				else if(dataObject.getNotificationType() == 229)
				{
					Map templateMap = (HashMap)dataObject.getObjectData();
					Properties graphDetails = (Properties) templateMap.get("GRAPHDETAILS");
					String graphName = graphDetails.getProperty("GRAPHNAME");
					// Unlike the add-only branch above, this one updates the template when the
					// graph exists and adds it otherwise.
					if(GraphInfoDBUtil.getInstance().doesGraphExist(graphName) ){
						ScriptUtil.getInstance().updateTemplateFromRemote(templateMap);
					}
					else{
						ScriptUtil.getInstance().addTemplateFromRemote(templateMap);
					}
					return;
				}
				
				
				else if(dataObject.getNotificationType() == 228)
				{
					Properties temp = (Properties) dataObject.getObjectData();
					// ScriptID and GraphID must both be present as numeric strings; Long.valueOf
					// throws on a missing value and nothing is deleted.
					ScriptUtil.getInstance().deleteTemplate(Long.valueOf(temp.getProperty("ScriptID")), Long.valueOf(temp.getProperty("GraphID")));
					return;
				}
				
				else if(dataObject.getNotificationType() == 356)
				{
					com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)incomingDO;
					String probeApiKey = null;
					String probeID = null;
					// The probe ID and API key come from the CommunicationKeys row and are put
					// into the in-memory probeApiKeys map before being persisted. Persistence
					// updates the key when APIDBUtil already holds a record for the probe and adds
					// one otherwise. If the row is absent, probeID stays null for that lookup.
					Row r = dObj.getRow("CommunicationKeys");
					if (r != null) {
						probeApiKey = (String) r.get("APIKEY");
						probeID = (String) r.get("PROBEID");
						UserCacheUtil.getInstance();
						UserCacheUtil.probeApiKeys.put((String)(r.get("PROBEID")),(String)(r.get("APIKEY")));
					}
					if(!APIDBUtil.getInstance().getProbeAPIKeyDO(probeID).isEmpty())
					{
						(new APIKeyGenerator()).updateProbeAPIKey(probeID, probeApiKey);
					}
					else
					{
						new APIKeyGenerator().addProbeAPIKey(probeID, probeApiKey);
					}
					return;
				}
				
				else if(dataObject.getNotificationType() == 402)
				{
					Map paramsMap = (Map) incomingDO;
					// autoLogin is removed before the map is stored, so it never reaches
					// addDomainDetails.
					paramsMap.remove("autoLogin");
					String domainName = (String)paramsMap.get("domainName");
					// Only operation type 0 is handled. The existence check uses the upper-cased
					// domain name, so "corp" and "CORP" count as the same domain, and an existing
					// domain ends the request without an audit entry.
					if (dataObject.getOperationType() == 0) {
						boolean isDomainExists = WinDomainDiscoveryUtil.getInstance().isDomainExists(domainName.toUpperCase());
						if(isDomainExists){
							return;
						}
						OpManagerLogger.printLog(4,"Processing add request from central for the domain ::::"+domainName.toUpperCase());
						WinDomainDiscoveryUtil.getInstance().addDomainDetails(paramsMap);
						AuditUtil.getInstance().userMgmtAuditEntry(MessageFormat.format(NmsUtil.GetString("webclient.audit.adddomain.probe.success"), paramsMap.get("domainName")), 3, "webclient.audit.adddomain");
					}
					return;
				}
				
				else if(dataObject.getNotificationType() == 403)
				{
					OpManagerLogger.printLog(4,"Processing radius configuration request from central");
					com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)incomingDO;
					// The received DataObject is written through NetFlowPersistenceRemote as an
					// update, and only then is the audit entry recorded.
					NetFlowPersistenceRemote.getPersistence().update(dObj);
					AuditUtil.getInstance().userMgmtAuditEntry(NmsUtil.GetString("webclient.audit.radiusserver.probe.success"), 3, "webclient.audit.nfa.radiusServer");
					return;
				}
				
				else if(dataObject.getNotificationType() == 401)
				{
					@SuppressWarnings("unchecked")
					Map<String,Object> userMap = ((Map<String,Object>)incomingDO);
					Properties contactProps = (Properties)userMap.get("contacts");
					// A rename request is marked as coming from central, and "_noc" is appended to
					// the new name, e.g. "ops" becomes "ops_noc".
					if(contactProps!=null && contactProps.containsKey("newUserName")) {
						contactProps.setProperty("reqFromCentral", "true");
						contactProps.setProperty("newUserName",contactProps.getProperty("newUserName")+"_noc");
					}
					UserContactInfoUtil uciUtil = UserContactInfoUtil.getInstance();
					String userName = contactProps.getProperty("userName");
					String domainName = contactProps.getProperty("domainName");
					OpManagerLogger.printLog(4,"Processing update contact details request from central for the user ::::"+userName);
					// When the local user ID for userName does not match the central userId, the
					// local account is taken to be the "_noc" variant, e.g. "ops" becomes
					// "ops_noc" before the login details are modified.
					if(!AuthUtil.getUserId(userName, domainName).equals(userMap.get("userId"))) {
						userName = userName+"_noc";
					}
					uciUtil.modifyLoginDetails(userName, domainName,contactProps);
					Map imageMap = (HashMap)userMap.get("userImage");
					if(imageMap!=null) {
						UserUtil.getInstance().updateUserImageinProbes(imageMap);
					}
					if(contactProps.containsKey("newUserName")) {
						String newUserName = contactProps.getProperty("newUserName");
						long userId = (Long) userMap.get("userId");
						// After a rename, the cached API entry is updated under both keys, user ID
						// and API key, so lookups through either cache see the new name.
						OpManagerAPICache curApicache = (OpManagerAPICache) OpManagerCache.getInstance().get("userIdcache", Long.valueOf(userId), true);
						curApicache.setUserName(newUserName);
						OpManagerCache.getInstance().put("userIdcache", Long.valueOf(curApicache.getUserId()), curApicache, true);
						OpManagerCache.getInstance().put("apicache", curApicache.getAPIKey(), curApicache, true);
					}
					return;
				}
				
				else if(dataObject.getNotificationType() == 404)
				{
					@SuppressWarnings("unchecked")
					Map<String,Object> passwordMap = ((Map<String,Object>)incomingDO);
					com.adventnet.persistence.DataObject passwordDO = (com.adventnet.persistence.DataObject) passwordMap.get("passwordUpdateDO");
					String username = (String) passwordMap.get("username");
					String domainName = (String) passwordMap.get("domainName");
					OpManagerLogger.printLog(4,"Processing change password request from central for the user ::::"+username);
					UserUtil.getInstance().updatePasswordForUser(passwordDO,username,domainName);
					return;
				}
				
				else if(dataObject.getNotificationType() == 405)
				{
					@SuppressWarnings("unchecked")
					Map<String,Object> keyMap = ((Map<String,Object>)incomingDO);
					com.adventnet.persistence.DataObject keyDO = (com.adventnet.persistence.DataObject) keyMap.get("externalKeys");
					UserUtil.getInstance().populateKeyDOinProbes(keyDO);
					return;
				}
				
				else if(dataObject.getNotificationType() == 406)
				{
					@SuppressWarnings("unchecked")
					Map<String,Object> certMap = ((Map<String,Object>)incomingDO);
					List<Certificate> certs = (ArrayList)certMap.get("trustedCerts");
					// toArray with a zero-length Certificate array yields a correctly typed array
					// of the same size as the list.
					OPMCertificateManager.getInstance().addTrustedCertificates(certs.toArray(new Certificate[0]));
					return;
				}
				
				else if(dataObject.getNotificationType() == 407)
				{
					// For ADD and UPDATE, the role DataObject is synchronised through ITOMAAAUtil.
					// For DELETE, the payload is the role ID as a Long, and a result of 3 is
					// logged as the role being in use.
					if("ADD".equals(operation) || "UPDATE".equals(operation)) {
						com.adventnet.persistence.DataObject dataObj = (com.adventnet.persistence.DataObject) incomingDO;
						ITOMAAAUtil addRole = new ITOMAAAUtil();
						addRole.synchNewRoleToProbe(dataObj,operation);
						return;
					} else if("DELETE".equals(operation)) {
						long roleId = (long)incomingDO;
						int response = ITOMAAAUtil.deleteRole(Long.valueOf(roleId),true);
						if(response == 3){
							OpManagerLogger.printLog(4,"Unable to process role deletion request from Central. Role in use ::::"+ITOMAAAUtil.getRoleName(Long.valueOf(roleId)));
							return;
						}
					}
					return;
				}
				
				else if(dataObject.getNotificationType() == 340)
				{
					// Unlike most branches this one does not return, so after the template update
					// the payload also reaches the generic operation-type switch below.
					ArrayList monitorTemplate = (ArrayList)dataObject.getObjectData();
					VIThresholdUtil.updateVMWareWebserviceMonitorTemplate(monitorTemplate);
				}
				
				else if(dataObject.getNotificationType() == 320)
				{	
					// A null result means a graph with that name already exists, so nothing is
					// persisted; otherwise the DataObject goes through the switch.
					incomingDO = performGraphOperation(operation,dataObject);
					if(incomingDO == null){
						return;
					}
				}
				
				else if(dataObject.getNotificationType() == 322 && operation.equals("add"))
				{	
					// Only "add" operations get the duplicate-rule check; a null result means the
					// rule name exists and the request stops here.
					incomingDO = checkSyslogAvailability(operation,dataObject);
					if(incomingDO == null){
						return;
					}
				}
				
				else if(dataObject.getNotificationType() == 220)
				{	
					// The rewritten DataObject is then persisted by the switch, and the syslog
					// rules cache is refreshed afterwards.
					incomingDO = setSyslogRuleSelection(operation,dataObject);
				}
				else if(dataObject.getNotificationType() == 230)
				{
					Properties ppmProps = (Properties)dataObject.getObjectData();
					DistributedLogManager.DISTOUT.log("PPM Download request is receviced from Central Server with property - "+ppmProps.toString(), 2);
					// A download already in progress is stopped first. Only when nothing was
					// running does a "true" deleteOldLogs property start a fresh logger. In both
					// cases the manager is re-initialised with the new properties and the download
					// restarts.
					if(RegionalPPMDownloadManager.getConnected()){
						RegionalPPMDownloadManager.getInstance().shutDownDownloadThread();
						DistributedLogManager.DISTOUT.log("PPM Download is currently in progress, stopping the download", 2);
					}
					else if("true".equals(ppmProps.getProperty("deleteOldLogs"))){
						SmartUpdateLogger.createNewLogger();
					}
					RegionalPPMDownloadManager.getInstance().init(ppmProps);
					RegionalPPMDownloadManager.getInstance().startDownload();
					return;
				}
				// Generic persistence for branches that did not return. Operation types 0 and 1
				// add or update a DataObject, 2 runs an UpdateQuery, and 3 and 4 delete by
				// Criteria; any other value changes nothing. A payload of the wrong class for its
				// operation type throws ClassCastException, which the outer catch prints.
				switch(dataObject.getOperationType())
				{
				case 0:
					com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)incomingDO;
					DataAccess.add(dObj);
					break;
				case 1:
					dObj = (com.adventnet.persistence.DataObject)incomingDO;
					DataAccess.update(dObj);
					break;
				case 2:
					UpdateQuery dObj1 = (UpdateQuery)incomingDO;
					DataAccess.update(dObj1);
					break;
				case 3:
				case 4:
					Criteria dObj2 = (Criteria)incomingDO;
					DataAccess.delete(dObj2);
					break;
				default :
					break;
				}
				// These notification types change data the trap parsers are built from, so the
				// parsers are reloaded after the write has been made.
				if (dataObject.getNotificationType() == 325 ||
						dataObject.getNotificationType() == 326 ||
						dataObject.getNotificationType() == 222) 
				{
					EventMgr.emgr.getTrapInput().setTrapParsers(EventMgr.emgr.getTrapInput().cti.loadParsers());
				}
				// The syslog rules cache is rebuilt only for syslog rule notifications whose
				// payload was not discarded as a duplicate.
				if(incomingDO!=null)
				{
					if (dataObject.getNotificationType() == 322 
							|| dataObject.getNotificationType() == 220)
						SysLogDBUtil.getInstance().updateSyslogRulesCache();
				}
			}

			else if(dataObject.getNotificationType() == 321)
			{
				// Only a root named AlterTable is handled, and its first child carries the column
				// description. NewColumn adds a nullable column, DOUBLE for "Numeric" and
				// otherwise CHAR with fieldLength as the maximum length. ObjectLevel alters the
				// column to CHAR with the given length. In both cases the database is altered
				// before CustomFieldsDDGenerator is called, and fieldLength must parse as an int
				// on every CHAR path.
				Element root = (Element)dataObject.getElementData();
				if(root.getNodeName().equals("AlterTable"))
				{
					Element elem = XmlParseUtil.getFirstChild(root);
					String aliasName = elem.getAttribute("aliasName");
					String fieldLength = elem.getAttribute("fieldLength");
					String dataType = elem.getAttribute("dataType");
					String tableName = elem.getAttribute("tableName");
					String Level = elem.getAttribute("Level");
					if(Level.equals("NewColumn"))
					{
						AlterTableQuery alterQuery = new AlterTableQueryImpl(tableName, aliasName, 1);
						alterQuery.setColumnName(aliasName);
						if(dataType.equals("Numeric"))
						{
							alterQuery.setDataType("DOUBLE");						
						}
						else
						{
							alterQuery.setDataType("CHAR");
							alterQuery.setMaxLength(Integer.parseInt(fieldLength));
						}
						alterQuery.setNullable(true);
						DataAccess.alterTable(alterQuery);
						(new CustomFieldsDDGenerator()).addNewColumnInDD(aliasName, dataType, fieldLength, tableName);
					}
					else if(Level.equals("ObjectLevel"))
					{
						AlterTableQuery alterQuery = new AlterTableQueryImpl(tableName, aliasName, 2);
						alterQuery.setColumnName(aliasName);
						alterQuery.setDataType("CHAR");
						alterQuery.setMaxLength(Integer.parseInt(fieldLength));
						DataAccess.alterTable(alterQuery);
						(new CustomFieldsDDGenerator()).updateFieldLengthInDD(aliasName, fieldLength, tableName);
					}
				}
			}
			else if(dataObject.getNotificationType() == 319 || dataObject.getNotificationType() == 219){
				Element root = (Element)dataObject.getElementData();
				Properties prop = dataObject.getUserProperties();
				DevicePackageHandler.getInstance().importDeviceTemplate(root, prop);
			}
			else if(dataObject.getNotificationType() == 327)
			{
				Element root = (Element)dataObject.getElementData();
				root.getAttribute("regionID");
				root.getAttribute("Attribute");
				root.getAttribute("Value");
				Element elem = XmlParseUtil.getFirstChild(root);
				String sql = elem.getAttribute("Query");
				String operation = root.getAttribute("Operation");
				Properties p = dataObject.getUserProperties(); 
				try {

					// The SQL text comes from the Query attribute of the first child. For "add",
					// its first parameter is bound to the TRAPDESC user property. Errors are
					// caught here and only printed.
					PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(sql);
					if(operation.equals("add"))
					{
						ps.setString(1,p.getProperty("TRAPDESC"));
					}
					ps.executeUpdate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(dataObject.getNotificationType() == 323)
			{
				Element root = (Element)dataObject.getElementData();
				root.getAttribute("regionID");
				String attrib = root.getAttribute("Attribute");
				String value = root.getAttribute("Value");
				Element elem = XmlParseUtil.getFirstChild(root);
				String sql = elem.getAttribute("Query");

				// An existing log file or event rule with this value makes the request a no-op. A
				// File adds the log file by value, while a Rule prepares the Query SQL and passes
				// the statement to addRuleInDE.
				if((attrib.equals("File") && EventLogDBUtil.getInstance().isLogFileExists(value)) || (attrib.equals("Rule") && 
						EventLogDBUtil.getInstance().isEventRulePresent(value))){
					return;
				}
				try {
					PreparedStatement ps = null;
					if(attrib.equals("File")){
						EventLogDBUtil.getInstance().addLogFileInDE(value);
					}
					else if(attrib.equals("Rule")){
						ps = NmsUtil.relapi.getPreparedStatement(sql);
						EventLogDBUtil.getInstance().addRuleInDE(ps);
					}
				}
				catch(NmsStorageException nmsex){
					nmsex.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(dataObject.getNotificationType() == 221) {
				Element root = (Element)dataObject.getElementData();
				root.getAttribute("regionID");
				root.getAttribute("Attribute");
				root.getAttribute("Value");
				Element elem = XmlParseUtil.getFirstChild(root);
				Properties eventLogDetails = XmlParseUtil.loadAttributes(elem);
				PreparedStatement ps = null;
				try {
					// The first child's attributes are loaded into Properties and bound in order
					// to the eleven placeholders. A missing numeric attribute makes
					// Integer.valueOf or Long.valueOf throw, so the update is skipped.
					String sql = "update EventLogRule set logFileID=?, eventID=?, source=?, category=?, userName=?, message=?, eventType=?, status=?, FAILURETHRESHOLD=?, THRESHOLDINTERVAL=? where ID=?";
					ps = NmsUtil.relapi.getPreparedStatement(sql);
					
					ps.setInt(1, Integer.valueOf(eventLogDetails.getProperty("logFileID")));
					ps.setString(2,eventLogDetails.getProperty("eventID"));
					ps.setString(3,eventLogDetails.getProperty("source"));
					ps.setString(4,eventLogDetails.getProperty("category"));
					ps.setString(5,eventLogDetails.getProperty("userName"));
					ps.setString(6,eventLogDetails.getProperty("message"));
					ps.setInt(7, Integer.valueOf(eventLogDetails.getProperty("eventType")));
					ps.setInt(8, Integer.valueOf(eventLogDetails.getProperty("status")));
					ps.setInt(9, Integer.valueOf(eventLogDetails.getProperty("FAILURETHRESHOLD")));
					ps.setLong(10, Long.valueOf(eventLogDetails.getProperty("THRESHOLDINTERVAL")));
					ps.setInt(11, Integer.valueOf(eventLogDetails.getProperty("ID")));
					
					ps.executeUpdate();
					
				} 
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finally{
					// The statement is closed even when binding or executing failed; an exception
					// from close itself reaches the outer catch.
					if(ps != null)
					{
						ps.close();
					}
				}
			}
			else if(dataObject.getNotificationType() == 324){
				Element root = (Element)dataObject.getElementData();
				root.getAttribute("regionID");
				root.getAttribute("Attribute");
				root.getAttribute("Value");
				Element elem = XmlParseUtil.getFirstChild(root);
				// The Query attribute is executed as given, with no parameters bound.
				String sql = elem.getAttribute("Query");
				try {
					PreparedStatement ps = null;
					ps = NmsUtil.relapi.getPreparedStatement(sql);
					ps.executeUpdate();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			else if(dataObject.getNotificationType() == 328)
			{
				Element root = (Element)dataObject.getElementData();
				root.getAttribute("probeID");
				root.getAttribute("regionID");
				Element elem = XmlParseUtil.getFirstChild(root);
				String serviceName = elem.getAttribute("serviceName");
				// port, timeOut and failureThreshold must parse as ints. A service name already
				// known to ServicesUtil ends the request. Otherwise the service is registered with
				// the notification handler as name to name_port, e.g. HTTP on port 80 becomes
				// "HTTP_80", and the rules are refreshed afterwards.
				int port = Integer.parseInt(elem.getAttribute("port"));
				int timeOut = Integer.parseInt(elem.getAttribute("timeOut"));
				int failureThreshold = Integer.parseInt(elem.getAttribute("failureThreshold"));
				boolean autoDisc = Boolean.parseBoolean(elem.getAttribute("autoDisc"));
				Map services = ServicesUtil.getInstance().getServiceDetails();
				if(services.containsKey(serviceName))
					return;
				ServicesUtil.getInstance().addService(serviceName,port,timeOut, failureThreshold, autoDisc);
				Properties addServProp = new Properties();
				addServProp.setProperty(serviceName, serviceName+"_"+port);
				NotificationHandler.getInstance().insertServicesList(addServProp);
				CriteriaUtil.getInstance().updateRules();
			}

			else if(dataObject.getNotificationType() == 329)
			{
				Element root = (Element)dataObject.getElementData();
				root.getAttribute("probeID");
				root.getAttribute("regionID");
				root.getAttribute("Operation");
				Element elem = XmlParseUtil.getFirstChild(root);
				String id = elem.getAttribute("ID");
				String name = elem.getAttribute("name");
				String serviceName = elem.getAttribute("serviceName");
				// The NT service is added, registered by its ID and followed by a rules refresh
				// only when the name and service-name pair is not present yet.
				if(!NTServicesDBUtil.getInstance().isServicePresent(name, serviceName))
				{
					NTServicesDBUtil.getInstance().addService(id,name,serviceName,0);
					Vector v = new Vector();
					v.addElement(id);
					NotificationHandler.getInstance().insertNTServicesList(v);
					CriteriaUtil.getInstance().updateRules();
				}
			}
			else if(dataObject.getNotificationType() == 225){
				Element root = (Element)dataObject.getElementData();
				String operation = root.getAttribute("Operation");
				// Removing the standby clears the standby name, port, switch-over interval and
				// retries, both in the NOC details and in the database. It then persists the
				// change and turns off failover on the session to the current NOC server.
				if(operation.equals("RemoveStandby")){
					// Data should be removed from DB and in-memory.
					NOCServerCommAPI.getInstance().updateNOCDetails("Details","StandByNOCServerName","","Delete");
					NOCServerCommAPI.getInstance().updateNOCDetails("Details","StandByNOCServerPort","","Delete");
					NOCServerCommAPI.getInstance().updateNOCDetails("Details","SwitchOverInterval","120","Delete");
					NOCServerCommAPI.getInstance().updateNOCDetails("Details","Retries","1","Delete");
					NOCServerCommAPI.getInstance().updateNOCDetailsInDB("","","0","0");
					NOCServerCommAPI.getInstance().update();

					SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(NOCServerCommAPI.getInstance().getNOCServerName(),NOCServerCommAPI.getInstance().getNOCServerPort());
					session.setFailoverFlag(false);
					return;
				}
				String standbyHost = root.getAttribute("StandbyHost");
				String standbyPort = root.getAttribute("StandbyPort");
				String hostFromNocFile =NOCServerCommAPI.getInstance().getStandByNOCServerName();

				// A null or empty standby name counts as absent. Only then are the standby details
				// written to the NOC details; the database always receives the new host and port
				// with interval 120 and retries 1, and failover is enabled afterwards.
				if(hostFromNocFile == null || hostFromNocFile.equals("")){
					NOCServerCommAPI.getInstance().updateNOCDetails("Details","StandByNOCServerName",standbyHost);
					NOCServerCommAPI.getInstance().updateNOCDetails("Details","StandByNOCServerPort",standbyPort);
					NOCServerCommAPI.getInstance().updateNOCDetails("Details","SwitchOverInterval","120");
					NOCServerCommAPI.getInstance().updateNOCDetails("Details","Retries","1");
				}
				NOCServerCommAPI.getInstance().updateNOCDetailsInDB(standbyHost,standbyPort,"120","1");
				NOCServerCommAPI.getInstance().update();

				com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession session = com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler.getInstance().getSession(NOCServerCommAPI.getInstance().getNOCServerName(),NOCServerCommAPI.getInstance().getNOCServerPort());
				session.setFailoverFlag(true);
			}
			else if(dataObject.getNotificationType() == 359){
				Element root = (Element)dataObject.getElementData();
				Properties prop = dataObject.getUserProperties();
				IntfTemplatesDBUtil.getInstance().applyInterfaceTemplateToProbe(root, prop);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}//setRequest

	/**
	 * Returns the payload when no graph named in its GRAPHDETAILS row exists, or null when one
	 * does, which setRequest treats as the signal to stop. If the lookup throws, the payload is
	 * returned and setRequest goes on to persist it.
	 */
	public static com.adventnet.persistence.DataObject performGraphOperation(String operation, DataObject dataObj) {
		

		com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)dataObj.getObjectData();
		try {
			Row graphRow = dObj.getRow("GRAPHDETAILS");
			String graphName = (String) graphRow.get("GRAPHNAME");
			boolean flag = GraphInfoDBUtil.getInstance().doesGraphExist(graphName);
			
			if(!flag){
				return dObj;
			}
			else{
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return dObj;
	}
	
	/**
	 * Same contract as performGraphOperation, keyed on the RULENAME of the SYSLOGRULESLIST row:
	 * the payload when CheckForRuleNames finds nothing, null when a rule with that name exists,
	 * and the payload again if the check throws.
	 */
	public static com.adventnet.persistence.DataObject checkSyslogAvailability(String operation, DataObject dataObj) {
		
		com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)dataObj.getObjectData();
		try {
			Row syslogRow = dObj.getRow("SYSLOGRULESLIST");
			String syslogRule = (String) syslogRow.get("RULENAME");
			com.adventnet.persistence.DataObject ruledo = SysLogDBUtil.getInstance().CheckForRuleNames(syslogRule);
			
			if(ruledo.isEmpty()){
				return dObj;
			}
			else{
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return dObj;
	}
	
	/**
	 * Reads the SYSLOGRULESLIST row's values, writes them back with setAll and stores the row
	 * through updateRow. The DataObject is returned on both the normal and the exception path, so
	 * setRequest persists it either way.
	 */
	private com.adventnet.persistence.DataObject setSyslogRuleSelection(String operation, DataObject dataObj) 
	{
		com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject)dataObj.getObjectData();
		try {
			Row syslogRow = dObj.getRow("SYSLOGRULESLIST");
			List values = syslogRow.getValues();
			syslogRow.setAll(values);
			dObj.updateRow(syslogRow);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dObj;
	}

}
