/*
 * Sets up Exchange monitoring for one device from a request Properties map. addExchange first
 * reads the device's Windows domain, through an agent or WMI. If a used-disk-space store graph is
 * selected, it records store file paths as WMI polled data and lists the information stores from a
 * domain controller over LDAP. It then reconciles the requested service monitors and graphs with
 * what the device already has, adding, editing or removing associations, and finally stores the
 * version. The request Properties object is the state the steps share: association flags, default
 * intervals and thresholds, store detail vectors and success messages are written into it and read
 * by later steps. The add paths report success as null and failure as a localized message string.
 */
package com.adventnet.me.opmanager.exchange;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.mssql.MSSQLUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.CustomDataCollection;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.server.wmi.DCUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.ConfigureWMIPolledData;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.swing.table.DefaultTableModel;

public class ExchangeUtil {
	/**
	 * These two graph names mark the used-disk-space store monitors. When they appear in
	 * exchangemonitors, they get polled data built from store file paths instead of the normal
	 * graph path.
	 */
	private static final String PUBLIC_STORE_NAME = "ISPUsedDiskSpace";
	private static final String MAILBOX_STORE_NAME = "ISMUsedDiskSpace";
	/**
	 * These are property keys written into the request as the strings "true" or "false". Every
	 * reader calls equals on the stored value, so the keys must be set before they are read.
	 */
	private static final String IS_PUBLIC_STORE_ASSOCIATED = "isPublicStoreAssociated";
	private static final String IS_MAILBOX_STORE_ASSOCIATED = "isMailboxStoreAssociated";
	/**
	 * Resolved once, when the class loads, and returned by several failure paths.
	 */
	private static String generalErrorMsg = NmsUtil.GetString("webclient.device.addexchangemonitor.generalErrorMessage");
	public static final int UPDATE_EXCHANGEVERSION_IN_OPMANAGEROBJECT_USING_MOID = 1;
	private static ExchangeUtil xchgutil = null;

	private ExchangeUtil() {
	}

	/**
	 * Creates the single instance lazily under the class lock. The instance holds no state; every
	 * method works only on its arguments and the request Properties it is given.
	 */
	public synchronized static ExchangeUtil getInstance() {
		if (xchgutil == null) {
			xchgutil = new ExchangeUtil();
		}
		return xchgutil;
	}

	public String addExchangeMonitors(Properties reqProps) throws Exception {
		// On a server whose os.name lacks "Win", adding is refused with a localized message unless
		// the WMI_RMI_REMOTE_SERVER parameter is set. In every other case addExchange runs.
		if (System.getProperty("os.name").indexOf("Win") == -1) {
			if(com.adventnet.nms.util.NmsUtil.getParameter("WMI_RMI_REMOTE_SERVER") == null){
				return NmsUtil.GetString("webclient.device.addexchangemonitor.cannotAddForNonWindows");
			}else{
				return addExchange(reqProps);
			}
		} else {
			return addExchange(reqProps);
		}
	}

	/**
	 * Parses both comma-separated location lists. Each association flag is set from whether its
	 * list is non-blank, replacing the value derived from the monitor selection. Each list is
	 * recorded against the device MOID, then the polled data is created. A malformed mailbox list
	 * throws after the public list has already been stored.
	 */
	public void addInformationStoreDetails(Properties reqProps) throws Exception {
		DefaultTableModel publicStoreDetails = new DefaultTableModel();
		String publicStoreLocation = reqProps.getProperty("PublicStoreLocations");
		if (publicStoreLocation != null && !publicStoreLocation.trim().equals("")) {
			addInfStoreDetails(publicStoreDetails, publicStoreLocation);
			reqProps.setProperty(IS_PUBLIC_STORE_ASSOCIATED, "true");
            // The MOID is looked up by device name. Both lists go through addPublicStoreLocation
            // and are told apart only by the key string passed with them.
            long moid = MODBUtil.getInstance().getMoID(reqProps.getProperty("name"));
			XchgUtil.getInstance().addPublicStoreLocation(moid, "PublicStoreLocations", publicStoreLocation);
		} else {
			reqProps.setProperty(IS_PUBLIC_STORE_ASSOCIATED, "false");
		}
		DefaultTableModel mailboxStoreDetails = new DefaultTableModel();
		String mailBoxStoreLocation = reqProps.getProperty("MailboxStoreLocations");
		if (mailBoxStoreLocation != null && !mailBoxStoreLocation.trim().equals("")) {
			addInfStoreDetails(mailboxStoreDetails, mailBoxStoreLocation);
			reqProps.setProperty(IS_MAILBOX_STORE_ASSOCIATED, "true");
            long moid = MODBUtil.getInstance().getMoID(reqProps.getProperty("name"));
            XchgUtil.getInstance().addPublicStoreLocation(moid, "MailboxStoreLocations", mailBoxStoreLocation);
		} else {
			reqProps.setProperty(IS_MAILBOX_STORE_ASSOCIATED, "false");
		}
		addInformationStoreAndExchange(publicStoreDetails, mailboxStoreDetails, reqProps);
	}

	/**
	 * Deletes each comma-separated service id in turn and writes one audit entry per deleted
	 * service. It returns false at the first failure, such as a non-numeric token, and ids
	 * processed before that stay deleted.
	 */
	public boolean deleteExchangeServices(String serviceids){
		try{
			Long serviceid = null;
			StringTokenizer stk = new StringTokenizer(serviceids, ",");
			while(stk.hasMoreTokens()) {
				serviceid = new Long(stk.nextToken());
				// The device and display names are fetched before the delete call. An audit entry
				// is written only when exactly two values come back: the first is resolved to a
				// MOID and the second starts the description.
				List<String> list = MSSQLUtil.getDeviceNameAndDisplayNameOfService(serviceid);
				ConfigureExchangeMonitors.deleteExchangeService(serviceid);
                if((list != null) && (list.size() == 2)) {
                String desc = list.get(1)+"-";
                Properties auditProps = new Properties();
                Map auditOperations = OpManagerServerUtil.auditOperations;
                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deletedt")+"");
                auditProps.put("LEVEL",3);
                auditProps.put("TIME",System.currentTimeMillis()+"");
                auditProps.put("MOID",MODBUtil.getInstance().getMoID((String)list.get(0))+"");    
                auditProps.put("DESCRIPTION",desc+ NmsUtil.GetString("webclient.api.opmanager.ipsla.deletemonitorsuccess"));
                AuditUtil.getInstance().auditEntry(auditProps);
                }
			}
			return true;
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "Exception occured while deleting service monitors for exchange", ex);
			return false;
		}
	}
	
	/**
	 * Device-scoped variant that addExchangeServicesAndMonitors uses to drop services no longer
	 * requested. It writes no audit entries and returns false at the first failing id.
	 */
	public boolean deleteExchangeServices(String serviceids, String deviceName){
		try{
			Long serviceDefinitionID = null;
			StringTokenizer stk = new StringTokenizer(serviceids, ",");
			while(stk.hasMoreTokens()) {
				serviceDefinitionID = new Long(stk.nextToken());
				ConfigureExchangeMonitors.deleteExchangeService(serviceDefinitionID, deviceName);
			}
			return true;
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "Exception occured while deleting service monitors for exchange", ex);
			return false;
		}
	}

	/**
	 * Turns each non-blank comma-separated location into a table row of two cells: the file name
	 * after the last backslash, and the escaped full path. A location with no backslash, or with
	 * neither ".edb" nor ".stm" in it (case-insensitive), throws a localized message. For example,
	 * "D:\data\Priv1.EDB" gives the row ["Priv1.EDB", "D:\\data\\Priv1.EDB"].
	 */
	private void addInfStoreDetails(DefaultTableModel infStoreDetails, String infStoreLocations) throws Exception {
		StringTokenizer infStoreLocationToks = new StringTokenizer(infStoreLocations, ",");
		while (infStoreLocationToks.hasMoreTokens()) {
			String infStoreLocation = infStoreLocationToks.nextToken().trim();
			if (infStoreLocation.equals("")) {
				continue;
			}
			// The row is added to the model before its cells are filled and shares this vector. A
			// location rejected below therefore leaves an empty row behind, although the exception
			// then abandons the whole model.
			Vector infStoreVect = new Vector();
			infStoreDetails.addRow(infStoreVect);
			int slashIndex = infStoreLocation.lastIndexOf("\\");
			if (slashIndex == -1) { throw new Exception(NmsUtil.GetString("webclient.device.addexchangemonitor.fileNameNotEnteredProperlyorGiveWindowsSalsh")); }
			// indexOf accepts the extension anywhere in the path, not only at its end. Both
			// extension branches take the same name.
			int ebdIndex = infStoreLocation.toLowerCase().indexOf(".edb");
			int stmIndex = infStoreLocation.toLowerCase().indexOf(".stm");
			if (ebdIndex != -1) {
				String infStoreName = infStoreLocation.substring(slashIndex + 1);
				infStoreVect.addElement(infStoreName);
			} else if (stmIndex != -1) {
				String infStoreName = infStoreLocation.substring(slashIndex + 1);
				infStoreVect.addElement(infStoreName);
			} else {
				throw new Exception(NmsUtil.GetString("webclient.device.addexchangemonitor.appendEdbInFileName"));
			}
			// double every backslash and escape every single quote in the stored path
			infStoreLocation = infStoreLocation.replaceAll("\\\\", "\\\\\\\\").replace("'", "\\'").trim();
			infStoreVect.addElement(infStoreLocation);
		}
	}

	/**
	 * Returns null when addExchangeServicesAndMonitors succeeds. Otherwise it returns one of: the
	 * agent error, a WMI error code with message and troubleshooting tip, or the general error
	 * message for any other exception.
	 */
	public String addExchange(Properties reqProps) {
		String deviceName = (String) reqProps.getProperty("name");
		WMIDataFetcherInterface wdfi = WMIDataFetcherUtil.getWMIDataFetcherInterface();
		HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(deviceName);
		// The exchangemonitors property must be present, because it is split outside the try
		// block.
		String eMonitors[] = ((String) reqProps.getProperty("exchangemonitors")).split(",");
		String dnsName = APIUtil.getInstance().getPollUsing(deviceName);
		try {
			String domainName = "";
			try{
				// This one-column list names the Domain property of Win32_ComputerSystem for both
				// the agent query and the direct WMI fetch.
				ArrayList al = new ArrayList();
				al.add("Domain");
				if(APIUtil.getInstance().isAgentMonitoredDevice(deviceName)){
					final String agentErr=NmsUtil.GetString("webclient.device.addexchangemonitor.agentErrorMessage");
					try{
						Map exchangeProps = Collections.emptyMap();
						String wmiQuery = "SELECT "+String.join(",", al)+" FROM Win32_ComputerSystem";
						Properties requestDetails = new Properties();
						requestDetails.setProperty("REQUEST_TYPE", "PROPERTY_UPDATE");
						requestDetails.setProperty("NAMESPACE", "ROOT\\CIMV2");
						requestDetails.setProperty("WMIQUERY", wmiQuery);
						requestDetails.setProperty("MONITOR_NAME", "XCHG_DOMAIN");
						requestDetails.setProperty("actionToCall", "discover");
						// The agent replies with a map keyed by MONITOR_NAME that holds a list of
						// row maps, and the domain is read from the first row. A null or empty
						// reply, or one carrying ErrMsg, ends the add with the agent error
						// message.
						exchangeProps = (Map)AgentUtil.getDataforRequestViaAgent(requestDetails,deviceName,Boolean.TRUE);
						if(exchangeProps == null || exchangeProps.isEmpty()){
							return agentErr;
						}else if(exchangeProps.containsKey("ErrMsg")){
							AgentLogger.printLog(1,"Unable to Fetch Exchange Domain Name using Agent for the Exchange device "+deviceName+" Error Msg : "+exchangeProps.get("ErrMsg"));
							return agentErr;
						}else{
							List dList = (List)exchangeProps.get("XCHG_DOMAIN");
							// A reply without the XCHG_DOMAIN list leaves the domain empty, and
							// the flow goes on.
							if(dList != null){
								domainName = (String)((Map)dList.get(0)).get("Domain");
							}
						}
					}catch(Exception e){
						AgentLogger.printLog(1,"Unable to Fetch Exchange Domain Name using Agent for the Exchange device "+deviceName);
						e.printStackTrace();
						return agentErr;
					}
				}else {
					Properties dataFetProps = WMIDataFetcherUtil.getDataFetcherProps(dnsName, hrd, "ROOT\\CIMV2", "Win32_ComputerSystem", al, null);
					DefaultTableModel dataTable = wdfi.getWMIDataAsTableModel(dataFetProps);
					// Takes row 0, column 0 of the WMI result. Later in this method the domain is
					// used only to look up a domain controller.
					domainName = (String) dataTable.getValueAt(0, 0);
				}
			} catch (WMIDataException e) {
				OpManagerLogger.printLog(1, e.getErrorCode()+" - "+e.getMessage()+MessageFormat.format(NmsUtil.GetString("opmanager.wmierror.TroubleshootingTips"),e.getErrorCode()));
				return e.getErrorCode()+" - "+e.getMessage()+MessageFormat.format(NmsUtil.GetString("opmanager.wmierror.TroubleshootingTips"),e.getErrorCode());
			}
			// Must run before the flag test below, which calls equals on both flags and needs them
			// set.
			storeUsedDiskSpaceAssociateInfoInSession(reqProps, eMonitors);
			if (eMonitors != null && (reqProps.getProperty(IS_PUBLIC_STORE_ASSOCIATED).equals("true") || reqProps.getProperty(IS_MAILBOX_STORE_ASSOCIATED).equals("true"))) {
				try{
					// Failures here are printed and passed over, so the LDAP store lookup and the
					// service and graph setup still run.
					addInformationStoreDetails(reqProps);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				ArrayList al = new ArrayList();
				al.add("DN");
				
				String dnValue = "";
				try {
					// Reads the server's DN from the Exchange WMI namespace, taking row 0 when
					// rows exist. A missing or blank DN skips the domain-controller step and only
					// logs a message.
					Properties dataFetProps = WMIDataFetcherUtil.getDataFetcherProps(dnsName, hrd, "ROOT\\CIMV2\\Applications\\Exchange", "ExchangeServerState", al, null);
					DefaultTableModel dataTable = wdfi.getWMIDataAsTableModel(dataFetProps);
					if (dataTable != null && dataTable.getRowCount() != 0) {
						dnValue = (String) dataTable.getValueAt(0, 0);
					}
					if (dnValue != null && !dnValue.trim().equals("")) {
						// The domain controller is resolved in this order: the one already
						// associated with the device, then the one for the domain, then
						// DomainControllerName from the request. Only a controller found through
						// the fallbacks is saved as the device's association first. If none is
						// found, the store lookup is skipped.
						String domainControllerName = DCUtil.getDomainControllerNameForDevice(deviceName);
						if (domainControllerName == null) {
							domainControllerName = DCUtil.getDomainControllerName(domainName);
							if ( domainControllerName == null ) {
								domainControllerName = reqProps.getProperty("DomainControllerName");
								if ( domainControllerName == null ) {
									OpManagerLogger.printLog(3, "DC_NOT_EXISTS for "+deviceName ) ;
								}
							}
							if ( domainControllerName != null ) {
								DCUtil.addOpmObjectDomainController(deviceName, domainControllerName);
								addExchangeUsingDomainController(reqProps, domainControllerName, dnValue, hrd);
							}
						} else {
							addExchangeUsingDomainController(reqProps, domainControllerName, dnValue, hrd);
						}
					} else {
						OpManagerLogger.printLog(3, NmsUtil.GetString("webclient.device.addexchangemonitor.exchangesp2notavailable"));
					}
				} catch (WMIDataException e) {
					OpManagerLogger.printErr(3, e.getErrorCode()+" - "+e.getMessage()+MessageFormat.format(NmsUtil.GetString("opmanager.wmierror.TroubleshootingTips"),e.getErrorCode()), e);
				}
			}
			return addExchangeServicesAndMonitors(reqProps);
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "Exception occured while adding Exchange monitors & services", ex);
			return generalErrorMsg;
		}
	}

	/**
	 * Looks up store details over LDAP and stores each non-empty result in the request as
	 * PublicStoreDetails or MailboxStoreDetails. Each is a vector of row vectors [label, EDB path,
	 * SLV path]. Returns null on success or when no controller is given, and a localized message
	 * when the lookup throws.
	 */
	public String addExchangeUsingDomainController(Properties reqProps, String domainControllerName, String dnValue, HRDetails hrd) {
		try {
			if (domainControllerName != null) {
				DefaultTableModel[] infStoreDetails = getAllInformationStores(domainControllerName, dnValue, hrd, reqProps);
				DefaultTableModel publicStoreDetails = infStoreDetails[0];
				DefaultTableModel mailboxStoreDetails = infStoreDetails[1];
				if (publicStoreDetails != null && !publicStoreDetails.getDataVector().isEmpty()) {
					reqProps.put("PublicStoreDetails", publicStoreDetails.getDataVector());
				}
				if (mailboxStoreDetails != null && !mailboxStoreDetails.getDataVector().isEmpty()) {
					reqProps.put("MailboxStoreDetails", mailboxStoreDetails.getDataVector());
				}
			}
			return null;
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "Exception occured while adding Exchange monitors", ex);
			return NmsUtil.GetString("webclient.device.addexchangemonitor.problemGettingInfstoreDetails");
		}
	}

	/**
	 * Binds to the domain controller over LDAP with simple authentication. It uses the device's
	 * host-resource credentials when present, and sets the password only alongside a user name. It
	 * then walks two levels below CN=InformationStore under the given DN: storage groups, then the
	 * stores in each. Returns the public and mailbox stores as two table models, in that order.
	 */
	public DefaultTableModel[] getAllInformationStores(String domainControllerName, String dName, HRDetails hrd, Properties reqProps) throws Exception {
		DirContext ctx = null;
		DefaultTableModel infStoresDetails[] = new DefaultTableModel[2];
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + domainControllerName + "/");
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		String userName = null;
		String password = null;
		if (hrd != null) {
			userName = hrd.getUserName();
			password = hrd.getPassWord();
		}
		if (userName != null) {
			env.put(Context.SECURITY_PRINCIPAL, userName);
			if (password != null) {
				env.put(Context.SECURITY_CREDENTIALS, password);
			}
		}
		try {
			ctx = new InitialDirContext(env);
			dName = "CN=InformationStore," + dName;
			NamingEnumeration neAttribs = ctx.list(dName);
			DefaultTableModel publicStoresDetails = new DefaultTableModel();
			DefaultTableModel mailboxStoresDetails = new DefaultTableModel();
			while (neAttribs.hasMore()) {
				NameClassPair ncPair = (NameClassPair) neAttribs.next();
				// list returns names relative to the listed context, so each is prefixed onto the
				// parent DN. For example, "CN=Group1" under "CN=InformationStore,X" becomes
				// "CN=Group1,CN=InformationStore,X".
				String storageGroupName = ncPair.getName() + "," + dName;

				NamingEnumeration infStores = ctx.list(storageGroupName);
				while (infStores.hasMore()) {
					NameClassPair infoStoreNCPair = (NameClassPair) infStores.next();
					String infStoreName = infoStoreNCPair.getName() + "," + storageGroupName;

					// Each store must carry the name, msExchEDBFile and msExchSLVFile attributes;
					// Attributes.get yields null for an absent one.
					Attributes infStoreAttribs = ctx.getAttributes(infStoreName);
					String fileName = infStoreAttribs.get("name").get() + "";
					String edbFilePath = infStoreAttribs.get("msExchEDBFile").get() + "";
					String slvFilePath = infStoreAttribs.get("msExchSLVFile").get() + "";
					Vector infStoreDetail = new Vector();
					// Stores are sorted by a case-insensitive name prefix. "public" goes to the
					// public table with a fixed label and "mailbox" to the mailbox table with a
					// fixed label. Any other name also goes to the mailbox table, under its own
					// name.
					if (fileName.toLowerCase().startsWith("public")) {
						publicStoresDetails.addRow(infStoreDetail);
						infStoreDetail.addElement("Public Folder Store");
					} else if (fileName.toLowerCase().startsWith("mailbox")) {
						mailboxStoresDetails.addRow(infStoreDetail);
						infStoreDetail.addElement("Mailbox Store");
					} else {
						mailboxStoresDetails.addRow(infStoreDetail);
						infStoreDetail.addElement(fileName);
					}
					infStoreDetail.addElement(edbFilePath);
					infStoreDetail.addElement(slvFilePath);
				}
			}
			infStoresDetails[0] = publicStoresDetails;
			infStoresDetails[1] = mailboxStoresDetails;
		} catch (NamingException ex) {
			DCUtil.deleteOpmObjectDomainController(reqProps.getProperty("name"));
			throw ex;
		} finally {
			// The context is closed on every path; a failure to close is only printed.
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException ex) {
					ex.printStackTrace();
				}
			}
		}
		return infStoresDetails;
	}

	/**
	 * For each associated store type, builds a map from store file name to escaped path out of the
	 * two-cell rows from addInfStoreDetails, then creates the polled data. Rows sharing a file
	 * name collapse to the last path. Returns "true", or the general error message if creation
	 * throws.
	 */
	private String addInformationStoreAndExchange(DefaultTableModel publicStoreDetails, DefaultTableModel mailboxStoreDetails, Properties reqProps) throws Exception {
		String deviceName = (String) reqProps.getProperty("name");
		try{
			if (reqProps.getProperty(IS_PUBLIC_STORE_ASSOCIATED).equals("true")) {
				Vector publicStoreDetailVect = publicStoreDetails.getDataVector();
				HashMap infStoreLocDetails = new HashMap();
				Vector publicStoreVect;
				Enumeration publicStoreEnu = publicStoreDetailVect.elements();
				while (publicStoreEnu.hasMoreElements()) {
					publicStoreVect = (Vector) publicStoreEnu.nextElement();
					infStoreLocDetails.put(publicStoreVect.get(0), publicStoreVect.get(1));
				}
				addInformationStorePolledData(deviceName, PUBLIC_STORE_NAME, "Exchange.ISPublic.UsedDiskSpace", infStoreLocDetails, reqProps);
			}
			if (reqProps.getProperty(IS_MAILBOX_STORE_ASSOCIATED).equals("true")) {
				Vector mailboxStoreDetailVect = mailboxStoreDetails.getDataVector();
				HashMap infStoreLocDetails = new HashMap();
				Vector mailboxStoreVect;
				Enumeration mailboxStoreEnu = mailboxStoreDetailVect.elements();
				while (mailboxStoreEnu.hasMoreElements()) {
					mailboxStoreVect = (Vector) mailboxStoreEnu.nextElement();
					infStoreLocDetails.put(mailboxStoreVect.get(0), mailboxStoreVect.get(1));
				}
				addInformationStorePolledData(deviceName, MAILBOX_STORE_NAME, "Exchange.ISMailbox.UsedDiskSpace", infStoreLocDetails, reqProps);
			}
			return "true";
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "Exception occured while addind information store", ex);
			return NmsUtil.GetString("webclient.device.addexchangemonitor.generalErrorMessage");
		}
	}

	/**
	 * Creates or refreshes the per-device WMI polled data whose collect name is the given oid plus
	 * "_" and the device name. The criteria ORs one Name match per store: paths p1 and p2 give "
	 * Name='p1' or Name='p2' ". An existing row only gets its CRITERIA replaced; otherwise the row
	 * is added together with a graph and threshold.
	 */
	private void addInformationStorePolledData(String deviceName, String graphName, String oid, HashMap infStoreLocDetails, Properties reqProps) throws Exception {
		try {
			Properties graphProps = CustomDataCollection.getInstance().getDataToPolls(graphName);
			String criteria = "";
			String orSep = "";
			String infStoreLocationInCollectDataName = "";
			for (Iterator infStrLocIte = infStoreLocDetails.keySet().iterator(); infStrLocIte.hasNext();) {
				String infStrName = (String) infStrLocIte.next();
				String infStrLoc = (String) infStoreLocDetails.get(infStrName);
		    	infStoreLocationInCollectDataName = infStoreLocationInCollectDataName + "_" + infStrName;
		    	criteria = criteria + orSep + " Name='" + infStrLoc + "' ";
		    	orSep = "or";
			}
			// Spaces in the joined store names become underscores.
			infStoreLocationInCollectDataName = infStoreLocationInCollectDataName.replaceAll(" ", "_");
			String graphNameWithInfStoreName = graphName + "_" + deviceName + infStoreLocationInCollectDataName;
			String oidpassed = oid;
			oid = oid + "_" + deviceName;
			DataObject wmiPolledDataDOForUpdate = DataAccess.get("WMIPolledData", new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), oid, 0));
			if (!wmiPolledDataDOForUpdate.isEmpty() && wmiPolledDataDOForUpdate.getRow("WMIPolledData") != null) {
				Row wmiPollDataRow = wmiPolledDataDOForUpdate.getRow("WMIPolledData");
				wmiPollDataRow.set("CRITERIA", criteria);
				wmiPolledDataDOForUpdate.updateRow(wmiPollDataRow);
				DataAccess.update(wmiPolledDataDOForUpdate);
			} else {
				ArrayList tabList = new ArrayList();
		    	tabList.add("WMIClass");
		    	tabList.add("WMIPolledData");
				// The template row is found by the oid without the device suffix, and its CLASSID
				// is copied into the new per-device polled data.
				DataObject wmiPolledDataDo = DataAccess.get(tabList, new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), oidpassed, 0));
				graphProps.put("MonitorName", graphName);
				graphProps.put("oid", oid);
				graphProps.put("COLLECTDATANAME", oid);
				graphProps.put("CLASSID", wmiPolledDataDo.getFirstValue("WMIPolledData", "CLASSID"));
				// FileSize values are summed and divided by 1048576 (1024 × 1024), so a total of
				// 2147483648 reads as 2048.
				graphProps.put("EXPRESSION", "sum(FileSize)/1048576");
				graphProps.put("CRITERIA", criteria);
				ConfigureWMIPolledData.addWMIPolledData(graphProps);
				
				// Cloned so that removing interval leaves the parsed graph definition as it was.
				// The removed interval divided by 60 becomes the default poll interval, so 600
				// gives "10".
				Properties graphDetails = (Properties) CustomGraphInfoParser.getInstance().getSingleGraphInfo(graphName).clone();
				if ( reqProps.getProperty(graphName+"_PollInterval") == null || "".equals(reqProps.getProperty(graphName+"_PollInterval")) ) {
					reqProps.setProperty(graphName+"_PollInterval", ""+(Long.parseLong(graphDetails.remove("interval").toString())/60));
				}
				if ( reqProps.getProperty(graphName+"_ThresholdValue") == null || "".equals(reqProps.getProperty(graphName+"_ThresholdValue")) ) {
					// Requests without a threshold get 15000 as the default value.
					reqProps.setProperty(graphName+"_ThresholdValue", "15000");
				}
				addGraph(graphName, reqProps, oid, graphDetails, false, null);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Reconciles the requested services and graphs with those already on the device, then stores
	 * the version. Returns null on success, or a localized message at the first failure, with
	 * earlier changes left in place.
	 */
	private String addExchangeServicesAndMonitors(Properties reqProps) throws Exception{
		String deviceName = reqProps.getProperty("name");
		boolean isFromMonitorProfile = reqProps.getProperty("isFromMonitorProfile") != null ? Boolean.valueOf(reqProps.getProperty("isFromMonitorProfile")).booleanValue() : false;
		String monitorType = null;
		String[] eServices = null;
		
		if(reqProps.getProperty("exchangeservices") != null && !"".equals(reqProps.getProperty("exchangeservices").trim())){
			eServices = ((String) reqProps.getProperty("exchangeservices")).split(",");
		}
		if( eServices != null) {
			DataObject esDO = ConfigureExchangeMonitors.getExchangeServicesForDevice(deviceName);
			// Holds the device's current service ids as strings. Each requested id found here is
			// removed, so what remains afterwards is the set to delete. For example, existing [3,
			// 5] and request "5,7" adds 7 and deletes 3.
			List existingList = new ArrayList();
			if(esDO != null) {
				existingList = getExistingServiceList(esDO, "ServicesDefinition");
			}
			for (String eService : eServices) {
				if (!existingList.remove(eService)) {
					Integer serDefID = new Integer(eService);
					try {
						ConfigureExchangeMonitors.addExchangeService(serDefID, deviceName);
                        String desc = getServiceNameFromServiceDefinitionID(serDefID) +" - ";
                        Properties auditProps = new Properties();
                        Map auditOperations = OpManagerServerUtil.auditOperations;
                        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.adddt")+"");
                        auditProps.put("LEVEL",3);
                        auditProps.put("TIME",System.currentTimeMillis()+"");
                        auditProps.put("MOID",MODBUtil.getInstance().getMoID(deviceName)+"");    
                        auditProps.put("DESCRIPTION",desc+NmsUtil.GetString("webclient.audit.dtgraph.associate.success"));
                        AuditUtil.getInstance().auditEntry(auditProps);
					} catch (Exception ex) {
						OpManagerLogger.printErr(1, "Exception occured while adding exchange service & monitors", ex);
						return NmsUtil.GetString("webclient.device.addexchangemonitor.exchangeAddFailed");
					}
				}
			}
			// Removal of unrequested services is skipped when the request comes from a monitor
			// profile, so such requests only add.
			if (!existingList.isEmpty() && !isFromMonitorProfile) {
				String deleteList = "";
				for(int i = 0, len=existingList.size(); i <len; i++){
					if (i == 0) {
						deleteList = (String) existingList.get(i);
					} else {
						deleteList = deleteList + "," + (String) existingList.get(i);
					}
				}
				deleteExchangeServices(deleteList, deviceName);
			}
		}

		monitorType = (String) reqProps.getProperty("monitorType");
		String[] eMonitors = null;
		if(reqProps.getProperty("exchangemonitors") != null && !"".equals(reqProps.getProperty("exchangemonitors").trim())){
			eMonitors = ((String) reqProps.getProperty("exchangemonitors")).split(",");
		}
		if ( eMonitors != null) {
			Properties deviceGraphs;
			// With a monitorType, the device's graphs for that type are used. Otherwise a clone of
			// the agent-associated graphs is used, and the removals below act on that clone.
			if (monitorType != null) {
				deviceGraphs = DataCollectionForDevice.getInstance().getExchangeDataCollectionProps(deviceName, monitorType);
			} else {
				deviceGraphs = (Properties) DataCollectionForDevice.getInstance().getExchangeDataCollPropsAssociatedWithAgent(deviceName).clone();
			}
			// keys is a live view of deviceGraphs, and each matched graph is removed from the map.
			// Whatever is left after the loop is associated but not requested. A name repeated in
			// the request takes the new-graph branch the second time.
			Set keys = deviceGraphs.keySet();
			Vector editList = new Vector();
			Properties graphProps;
			for (final String graphName : eMonitors) {
				boolean update= false;
				try{
					if (graphName.equals(PUBLIC_STORE_NAME) || graphName.equals(MAILBOX_STORE_NAME)) {
						// Store graphs were already set up through polled data, so here they are
						// only dropped from the removal candidates.
						deviceGraphs.remove(graphName);
					} else if (keys.contains(graphName)) {
						graphProps = (Properties) deviceGraphs.remove(graphName);
						update = true;
						addGraph(graphName, reqProps, null, graphProps, update, editList);
					} else {
						graphProps = (Properties) CustomGraphInfoParser.getInstance().getSingleGraphInfo(graphName).clone();
						addGraph(graphName, reqProps, null, graphProps, update, editList);
					}
				} catch (Exception e) {
					OpManagerLogger.printErr(1, "Exception occured while adding exchange service & monitors", e);
					return NmsUtil.GetString("webclient.device.addexchangemonitor.exchangeAddFailed");
				}
			}

			// Updated graphs collected in editList are written back only when overwriteExisting is
			// "true".
			boolean overwriteExisting = reqProps.getProperty("overwriteExisting") != null ? Boolean.valueOf((String)reqProps.getProperty("overwriteExisting")).booleanValue() : false;
			if (!editList.isEmpty() && overwriteExisting) {
				DataCollectionForDevice.getInstance().editAssociationsForDevice(deviceName, editList);
			}
			if (!deviceGraphs.isEmpty() && !isFromMonitorProfile) {
				Vector removeVec = new Vector();
				removeVec.addAll(deviceGraphs.values());
			    DataCollectionForDevice.getInstance().removeAssociationsForDevice(deviceName, removeVec);
			}
		}

		// A missing or non-numeric version gives the general error message, after all associations
		// have already been applied.
		String excVersion = (String) reqProps.getProperty("version");
		try {
			XchgUtil.getInstance().updateXchgVersion(deviceName, Integer.parseInt(excVersion));
			return null;
		}catch(NumberFormatException ex){
			OpManagerLogger.printErr(1, "Exception occurred while parsing exchange version :", ex);
			return generalErrorMsg;
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "Exception occurred while updating the exchange version :", ex);
			return generalErrorMsg;
		}
	}

    /**
     * Returns the service's DISPLAYNAME, or an empty string when no row matches or the query
     * throws.
     */
    public static String getServiceNameFromServiceDefinitionID(Integer serDefID){
        String name = "";
        try{
            SelectQuery sq = new SelectQueryImpl(new Table("ServicesDefinition"));
            sq.addSelectColumn(new Column("ServicesDefinition", "*"));
            Criteria cri = new Criteria(new Column("ServicesDefinition","SERVICEDEFINITIONID"), serDefID, 0);
            sq.setCriteria(cri);
            DataObject dobj  = DataAccess.get(sq);
            if(!dobj.isEmpty()) {
                Row row = dobj.getRow("ServicesDefinition");
                name = (String)row.get("DISPLAYNAME");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return name;
    }
    
	
	/**
	 * Applies the poll interval and threshold from the request to the graph properties, read under
	 * graphName plus "_PollInterval" and "_ThresholdValue". It then either queues the graph for
	 * editing or adds it to the device. The poll interval must be present, since Properties
	 * rejects a null value.
	 */
	private void addGraph(String graphName, Properties reqProps, String oid, Properties graphProps, boolean update, Vector editList ) throws Exception {
		String deviceName = (String) reqProps.getProperty("name");
		String tValStr = (String) reqProps.getProperty(graphName+"_ThresholdValue");
		String pollIntStr = (String) reqProps.getProperty(graphName+"_PollInterval");
		graphProps.put("interval", pollIntStr);
    	graphProps.put("Provider","WMI");
    	graphProps.put("GROUPNAME", "WMI");
        if(oid != null){
        	graphProps.put("oid", oid);
        }
        boolean addThreshold = false;
		
        Properties thresProps = ThresholdSupport.getInstance().getThresholdObjectProps( graphProps.get("name")+"" );
        
		// A numeric threshold creates a max-type threshold when the graph has none, or rewrites
		// the value of an existing one that differs; an equal value leaves it alone. The rearm
		// value is one less, so 15000 gives 14999.
		if (tValStr != null) {
				try {
					long tVal = Long.parseLong(tValStr + "");
					long realarmVal = tVal - 1;
					String thresholdName = ThresholdSupport.getInstance().getThresholdName( 1 );
					if (thresProps == null) {
						graphProps.put("THRESHOLDNAME", thresholdName);
						graphProps.put("THRESHOLDENABLED", "true");

				  		thresProps = new Properties();
						thresProps.put("THRESHOLDNAME", thresholdName);
						thresProps.put("clrMessage", graphProps.getProperty("DISPLAYNAME")+ " back to normal.");
						thresProps.put("severity", "1");
						thresProps.put("thresholdType", "max");
						thresProps.put("kind", "long");
						thresProps.put("sendClear", "true");
						thresProps.put("message",  graphProps.getProperty("DISPLAYNAME")+" reached the threshold level.");
						thresProps.put("name",  thresholdName);
						thresProps.put("thresholdValue", tValStr);
						thresProps.put("rearmValue", realarmVal+"");
				  		Set<Properties> thresholdSet = new HashSet<>();
						thresholdSet.add(thresProps);
				  		graphProps.put("thresholdSet", thresholdSet);
						addThreshold = true;
					} else if (!thresProps.getProperty("thresholdValue").equals(tValStr)) {
						graphProps.put("THRESHOLDNAME", thresholdName);
						thresProps.put("name",  thresholdName);
						thresProps.put("THRESHOLDNAME", thresholdName);
						thresProps.put("thresholdValue", tValStr);
						thresProps.put("rearmValue", realarmVal+"");
				  		Set<Properties> thresholdSet = new HashSet<>();
						thresholdSet.add(thresProps);
						graphProps.put("thresholdSet", thresholdSet);
						addThreshold = true;
					}
				} catch (NumberFormatException ex) {
					graphProps.put("THRESHOLDENABLED", "false");
					graphProps.remove("THRESHOLDNAME");
					graphProps.remove("thresholdProp");
					graphProps.remove("thresholdSet");
				}
		} 
		try {
			Vector<Properties> v = new Vector<>();
			v = DataCollectionForDevice.getInstance().getRequiredPolledData(deviceName, graphProps.get("name")+"", graphProps.get("name")+"");
			// In update mode, a graph that already has polled data on the device is queued for
			// editAssociationsForDevice. Otherwise it is added now, and a new or changed threshold
			// is registered with the Exchange_Threshold category.
			if(update && v != null && !v.isEmpty()) {
				editList.add(graphProps);
			}
			else {
				DataCollectionForDevice.getInstance().addGraphForDevice(deviceName, graphProps);
				if(addThreshold){
					thresProps.put("category", "Exchange_Threshold");
					ThresholdSupport.getInstance().addThresholdObject(thresProps.getProperty("name"), thresProps);
				}
			}
			// Both keys get the same success message each time a graph is handled.
			reqProps.setProperty("success", NmsUtil.GetString("webclient.device.addexchangemonitor.exchangeAddSuccess"));
			reqProps.setProperty("successmsg", NmsUtil.GetString("webclient.device.addexchangemonitor.exchangeAddSuccess"));
		} catch (Exception ex){
			throw ex;
		}

	}

	/**
	 * Inserts an ExchangeVersion row for the MOID and forwards the same data object through
	 * MonitorNotifier.
	 */
	private void addExchangeVersionDetails(long moID, int excVersion) throws DataAccessException {
		DataObject excVersionDO = DataAccess.constructDataObject();
		Row versionDetailsRow = new Row("ExchangeVersion");
		versionDetailsRow.set("MOID", new Long(moID));
		versionDetailsRow.set("Version", new Integer(excVersion));
		excVersionDO.addRow(versionDetailsRow);
		DataAccess.add(excVersionDO);
		MonitorNotifier.sendData(excVersionDO, 336);
	}

	/**
	 * Sets Version on the ExchangeVersion row matching the MOID and forwards the update query
	 * through MonitorNotifier.
	 */
	private void updateExchangeVersionDetails(long moID, int excVersion) throws DataAccessException {
		UpdateQuery exchangeUpdate = new UpdateQueryImpl("ExchangeVersion");
		Long MOID = new Long(moID);
		Integer Version = new Integer(excVersion);
		exchangeUpdate.setUpdateColumn("Version", Version);
		Criteria updateCriteria = new Criteria(new Column("ExchangeVersion", "MOID"), MOID, 0);
		exchangeUpdate.setCriteria(updateCriteria);
		DataAccess.update(exchangeUpdate);
		MonitorNotifier.sendUpdateQuery(exchangeUpdate, 336);
	}

	/**
	 * Resets both association flags to "false", then sets one to "true" only when its store graph
	 * is selected and its location list is non-blank. Selecting ISPUsedDiskSpace with an empty
	 * PublicStoreLocations leaves the public flag false. A null array leaves the flags untouched.
	 */
	public void storeUsedDiskSpaceAssociateInfoInSession(Properties reqProp, String[] eMonitors) {
		if (eMonitors != null) {
			reqProp.setProperty(IS_PUBLIC_STORE_ASSOCIATED, "false");
			reqProp.setProperty(IS_MAILBOX_STORE_ASSOCIATED, "false");
			for (String graphName : eMonitors) {
				if (graphName.toString().equals(PUBLIC_STORE_NAME)) {
					if (reqProp.getProperty("PublicStoreLocations") != null && !"".equals(reqProp.getProperty("PublicStoreLocations").trim())) {
						reqProp.setProperty(IS_PUBLIC_STORE_ASSOCIATED, "true");
					}
				}
				if (graphName.toString().equals(MAILBOX_STORE_NAME)) {
					if (reqProp.getProperty("MailboxStoreLocations") != null && !"".equals(reqProp.getProperty("MailboxStoreLocations").trim())) {
						reqProp.setProperty(IS_MAILBOX_STORE_ASSOCIATED, "true");
					}
				}
			}
		}
	}
	
	/**
	 * Maps each row of the given table to Properties keyed serviceid, serviceName,
	 * serviceDisplayName and serviceDesc. A null object gives an empty list.
	 */
	public List getExchangeServicesForDO(DataObject obj, String tableName) throws Exception {
		List toRet = new ArrayList();
		if(obj == null) {
			return toRet;
		}
		for(Iterator i = obj.getRows(tableName); i.hasNext();) {
			Row r = (Row)i.next();
			Properties prop = new Properties();
			prop.put("serviceid", r.get("SERVICEDEFINITIONID"));
			prop.put("serviceName", r.get("SERVICENAME"));
			prop.put("serviceDisplayName", r.get("DISPLAYNAME"));
			prop.put("serviceDesc", r.get("DESCRIPTION"));
			toRet.add(prop);
		}
		return toRet;
	}
	
	/**
	 * A null object, or a size of -1 for the table, gives an empty list. Ids are converted with
	 * String.valueOf so they compare equal to the comma-separated request tokens; 12 becomes "12".
	 */
	public List getExistingServiceList(DataObject obj, String tableName) throws Exception {
		List toRet = new ArrayList();
		if(obj == null || obj.size(tableName) == -1) {
			return toRet;
		}
		for(Iterator i = obj.getRows(tableName); i.hasNext();) {
			Row r = (Row)i.next();
			toRet.add(String.valueOf((Object) r.get("SERVICEDEFINITIONID")));
		}
		return toRet;
	}
}
