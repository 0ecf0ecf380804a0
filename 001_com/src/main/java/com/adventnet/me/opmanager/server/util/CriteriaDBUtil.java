/*
 * Reads, creates and updates notification profile criteria: one ProfileCriteria row per criteria
 * plus many child rule-list tables keyed by CRITERIAID. getCriteria reads the row and, for each
 * flag column whose value is yes, all or no, loads the matching child rows into a Properties under
 * a "selected..." key. addCriteria and updateCriteria take a Properties of the same shape and
 * write the flags and child rows back. Each child row copies CRITERIAID from the ProfileCriteria
 * Row it is given, and the DataObject holding both is persisted in a single DataAccess.add or
 * update call. The remaining helpers supply interfaces, threshold candidates, process-template
 * associations and graph IDs to the same screens.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.exchange.ConfigureExchangeMonitors;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.OpManagerTrapParserInfo;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.syslog.SysLogDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Lazily created singleton with no state of its own; every method works directly against the
 * database through DataAccess or pooled JDBC connections.
 */
public class CriteriaDBUtil {
	/**
	 * Holds the single shared instance; it stays null until getInstance is called for the first
	 * time.
	 */
	private static CriteriaDBUtil criteriaUtil = null;
	/**
	 * The method is synchronized, so two threads making the first call at the same moment both
	 * receive one instance rather than two.
	 */
	public static synchronized CriteriaDBUtil getInstance()
	{
	  if (criteriaUtil == null)
	  {
	    criteriaUtil = new CriteriaDBUtil();
	  }
	  return criteriaUtil;
	}
    //getting the criteria id for a particular criteria name
    public long getCriteriaID(String criteriaName){
        // The statement and result set are closed in finally; the connection taken from the
        // NmsUtil.relapi pool is used only to prepare the statement.
        PreparedStatement stmt=null;
        ResultSet rs = null;
        // The name is bound as a parameter, so a name containing quotes cannot change the SQL
        // text.
        String query = "select CRITERIAID from ProfileCriteria where CRITERIANAME=?";
        // -1 is the result when no row matches or when any step fails.
        long id=-1;
        try{
        	stmt=NmsUtil.relapi.getConnectionPool().getConnection().prepareStatement(query);
        	stmt.setString(1,criteriaName);
            rs = stmt.executeQuery();
            // If several criteria share the name, each row overwrites id, so the ID from the last
            // row read is returned.
            while(rs.next()){
                id=rs.getLong("CRITERIAID");
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
          try
          {
            if(stmt != null)
            {
              stmt.close();
            }
            if(rs != null)
            {
              rs.close();
            }
          }
          catch (Exception e)
          {
            // A failure while closing is printed and does not change the id already found.
            e.printStackTrace();
          }
        }
        return id;
    }
    
    /**
     * Returns two parallel Vectors, "ID" (IDs as strings) and "criteriaName", where index i of one
     * pairs with index i of the other; for example rows (3,"A") and (7,"B") give ID=["3","7"] and
     * criteriaName=["A","B"].
     */
    public Properties getCriteriaList()	{
    	Statement stmt=null;
        ResultSet rs = null;
        //getting the criteria name and criteria id
        Properties p = new Properties();
        try{
            Vector ids = new Vector();
            Vector names = new Vector();
            // createStatement is enough here because the query takes no input.
            stmt=NmsUtil.relapi.getConnectionPool().getConnection().createStatement();
            String query = "select CRITERIAID,CRITERIANAME from ProfileCriteria ";
            rs = stmt.executeQuery(query);
            while(rs.next()){
                // Concatenating with "" turns the int ID into a String, so callers read both
                // Vectors as strings.
                ids.addElement(rs.getInt("CRITERIAID")+"");
                names.addElement(rs.getString("CRITERIANAME"));
            }
            // Both keys are put only after the loop finishes; if the query fails, neither key
            // exists and callers get null from get("ID").
            p.put("ID",ids);
            p.put("criteriaName",names);
        }catch(Exception e){
            e.printStackTrace();
        }
        finally{
 			try{
		  		if(stmt != null){
          			stmt.close();
      	  		}
          		if(rs != null){
          			rs.close();
     			}
           	}catch(Exception e){
            }
        }
        return p;
    }
    
    //getting the entire criteria info into a property for the given criteria id
    public Properties getCriteria(long criteriaID){
        // p is filled field by field; if a step throws, the catch at the end returns whatever was
        // filled before the failure.
        Properties p = new Properties();
        try{
        	// getDataObject returns null on failure, and getFirstRow yields no row for an unknown
        	// ID; either way a NullPointerException ends the method with an empty p.
        	DataObject data =  getCriteriaDO(criteriaID);
        	Row row = data.getFirstRow("ProfileCriteria");
        	// STATUSPOLL is copied unchanged on both branches; a null column value throws at
        	// equals and ends the method.
        	if(((String)row.get("STATUSPOLL")).equals("no"))
        		p.setProperty("STATUSPOLL",(String)row.get("STATUSPOLL"));
            else
            	p.setProperty("STATUSPOLL",(String)row.get("STATUSPOLL"));
            p.setProperty("CRITERIANAME",(String)row.get("CRITERIANAME"));
            p.setProperty("THRESHOLD",(String)row.get("THRESHOLD"));
            p.setProperty("SERVICE",(String)row.get("SERVICE"));
            // Each flag column follows the same pattern: the flag string is always copied, and
            // only "yes" loads the child rows, here RULEID strings from ServiceRuleList.
            if(((String)row.get("SERVICE")).equals("yes")){
            	Vector myVec= getServicesList(getServicesListDO(criteriaID,"ServiceRuleList"),"ServiceRuleList");
            	// Properties is a Hashtable, so putting a null list throws NullPointerException,
            	// which is caught at the end of the method.
            	p.put("selectedServices",myVec);
            }
            p.setProperty("WINSERVICE",(String)row.get("WINSERVICE"));
            if(((String)row.get("WINSERVICE")).equals("yes")){
            	Vector myVec= getServicesList(getServicesListDO(criteriaID,"NTServiceRuleList"),"NTServiceRuleList");
            	p.put("selectedNTServices",myVec);
            }
            
        	if(((String)row.get("THRESHOLD")).equals("yes")){
        		// Threshold selections come back as the raw POLLEDDATA values rather than as
        		// strings built by concatenation.
        		Vector myVec= getMonitorsList(getDataObject("ThresholdRuleList","CRITERIAID",criteriaID));
            	p.put("selectedMonitors",myVec);
        	}
            
            p.setProperty("INTF",(String)row.get("INTF"));
            if(((String)row.get("INTF")).equals("yes")){
            	Vector myVec= getIntfList(getDataObject("InterfaceRuleList","CRITERIAID",criteriaID));
            	p.put("selectedIntf",myVec);
            }
            p.setProperty("PROCESSMONITOR",(String)row.get("PROCESSMONITOR"));
            if(((String)row.get("PROCESSMONITOR")).equals("yes")){
            	Vector myVec= getProcessMonitorList(getDataObject("ProcessMonitorRuleList","CRITERIAID",criteriaID));
            	p.put("selectedProcesses",myVec);
            }
            p.setProperty("SCRIPTMONITOR",(String)row.get("SCRIPTMONITOR"));
            if(((String)row.get("SCRIPTMONITOR")).equals("yes")){
            	Vector myVec= getScriptMonitorList(getDataObject("ScriptMonitorRuleList","CRITERIAID",criteriaID));
            	p.put("selectedScripts",myVec);
            }
            
            p.setProperty("FILEMONITOR",(String)row.get("FILEMONITOR"));
            // FILEMONITOR and FOLDERMONITOR both read FileMonitorRuleList, so when both flags are
            // yes the two keys receive the same list of IDs.
            if(((String)row.get("FILEMONITOR")).equals("yes")){
            	Vector myVec= getFileMonitorsList(getDataObject("FileMonitorRuleList","CRITERIAID",criteriaID));
            	p.put("selectedFileMonitors",myVec);
            }
            
            p.setProperty("FOLDERMONITOR",(String)row.get("FOLDERMONITOR"));
            if(((String)row.get("FOLDERMONITOR")).equals("yes")){
            	Vector myVec= getFileMonitorsList(getDataObject("FileMonitorRuleList","CRITERIAID",criteriaID));
            	p.put("selectedFolderMonitors",myVec);
            }
            // PROBEDOWN is a plain flag with no child table read.
            p.setProperty("PROBEDOWN",(String)row.get("PROBEDOWN"));

            p.setProperty("PRINTERMONITOR",(String)row.get("PRINTERMONITOR"));
            if(((String)row.get("PRINTERMONITOR")).equals("yes")){
            	// Printer and UPS selections are read through the generic service reader, which
            	// returns RULEID strings.
            	Vector myVec= getServicesList(getServicesListDO(criteriaID,"PrinterRuleList"),"PrinterRuleList");
            	p.put("selectedPrinterMonitors",myVec);
            }
            
            p.setProperty("UPSMONITOR",(String)row.get("UPSMONITOR"));
            if(((String)row.get("UPSMONITOR")).equals("yes")){
            	Vector myVec= getServicesList(getServicesListDO(criteriaID,"UPSRuleList"),"UPSRuleList");
            	p.put("selectedUPSMonitors",myVec);
            }
            
            
            p.setProperty("TRAP",(String)row.get("TRAP"));
            // TRAP has three states: "yes" returns the stored trap names, "all" returns every
            // registered parser key, and any other value sets only the flag with no selectedTraps
            // entry.
            if(((String)row.get("TRAP")).equals("yes")){
            	String[] myVec= getTrapsList(getDataObject("TrapRuleList","CRITERIAID",criteriaID));
            	p.put("selectedTraps",myVec);
            	p.setProperty("TRAP","yes");
            }
            else if(((String)row.get("TRAP")).equals("all")){
            	Hashtable parserList = OpManagerTrapParserInfo.getInstance().getTrapParsers();
                ArrayList  al = new ArrayList();
                // The keys come from the parser Hashtable, so their order follows that table's
                // iteration and not any stored order.
                Iterator it = parserList.keySet().iterator();
                while(it.hasNext()){
                    String str = (String)it.next().toString();
                    al.add(str);
                }
                String[] myVec= new String[al.size()];
                al.toArray(myVec);
            	p.put("selectedTraps",myVec);
            	// For "all", the array is computed from the parsers registered now, not from rows
            	// stored with the criteria.
            	p.setProperty("TRAP","all");
            }
            p.setProperty("URL",(String)row.get("URL"));
            if(((String)row.get("URL")).equals("yes")){
            	Vector myVec= getURLRuleList(getDataObject("URLRuleList","CRITERIAID",criteriaID));
            	p.put("selectedURL",myVec);
            }
            p.setProperty("CLEAR",(String)row.get("CLEAR"));
            p.setProperty("EVENTLOG",(String)row.get("EVENTLOG"));
            // EVENTLOG "yes" returns alarm codes looked up for the stored rule IDs, not the rule
            // IDs themselves.
            if(((String)row.get("EVENTLOG")).equals("yes")){
            	String[] myVec= getEventLogRuleList(getDataObject("EventLogRuleList","CRITERIAID",criteriaID));
            	p.put("selectedEventLogRules",myVec);
            	p.setProperty("EVENTLOG","yes");
            }
            else if(((String)row.get("EVENTLOG")).equals("all")){
            	// "all" is honoured only when EventLogUtil reports that event-log management is
            	// supported; otherwise the returned flag reads "no", while the stored column keeps
            	// "all".
            	if(EventLogUtil.doesOpMSupportWinEvtLogMgmt()){
	            	// The keys of the event-log rules Properties from CriteriaUtil become the
	            	// array of selected codes.
	            	String[] myVec= getStringArrFromProps(CriteriaUtil.getInstance().getRulesList("EVENTLOG"));
	            	p.put("selectedEventLogRules",myVec);
	            	p.setProperty("EVENTLOG","all");
            	}
            	else{
            		p.setProperty("EVENTLOG","no");
            	}
            	
            }
            p.setProperty("SYSLOG",(String)row.get("SYSLOG"));
            if(((String)row.get("SYSLOG")).equals("yes")){
            	String[] myVec= getSysLogRuleList(getDataObject("SysLogNotifyRuleList","CRITERIAID",criteriaID));
            	p.put("selectedSysLogRules",myVec);
            	p.setProperty("SYSLOG","yes");
            }
            else if(((String)row.get("SYSLOG")).equals("all")){
            	// SYSLOG "all" expands to every syslog rule ID known to SysLogDBUtil at the time
            	// of the call.
            	String[] myVec= getStringArrFromVector(SysLogDBUtil.getInstance().getSysLogRuleID());
            	p.put("selectedSysLogRules",myVec);
            	p.setProperty("SYSLOG","all");
            }
            
            // These flags are copied before their child lists are read, so the returned flags
            // reflect the stored row unless a license check below overrides them.
            p.setProperty("ADMONITOR",(String)row.get("ADMONITOR"));
            p.setProperty("ADSERVICE",(String)row.get("ADSERVICE"));
            p.setProperty("EXCHANGEMONITOR",(String)row.get("EXCHANGEMONITOR"));
            p.setProperty("EXCHANGESERVICE",(String)row.get("EXCHANGESERVICE"));
            p.setProperty("MSSQLMONITOR",(String)row.get("MSSQLMONITOR"));
            p.setProperty("MSSQLSERVICE",(String)row.get("MSSQLSERVICE"));
            p.setProperty("IPSLAMONITOR",(String)row.get("IPSLAMONITOR"));
        
            if(((String)row.get("ADMONITOR")).equals("yes")){
            	// Monitor lists for these add-ons hold POLLEDDATANAME values; getRuleListVec picks
            	// that column from the table name.
            	String[] myVec= getRuleList(getDataObject("ADMonitorRuleList","CRITERIAID",criteriaID),"ADMonitorRuleList");
            	p.put("selectADMonitors",myVec);
            }
            
            if(((String)row.get("ADSERVICE")).equals("yes")){
            	String[] myVec= getRuleList(getDataObject("ADServiceRuleList","CRITERIAID",criteriaID),"ADServiceRuleList");
            	p.put("selectADServices",myVec);
            	p.setProperty("ADSERVICE","yes");
            }
            else if(((String)row.get("ADSERVICE")).equals("all")){
            	// "all" depends on the add-on license; without it the returned flag is downgraded
            	// to "no" and no service list is added.
            	if(LicenseUtil.getInstance().isAddonEnabled("ActiveDirectoryMonitoring")){
	            	// The full service list is built from the SERVICEDEFINITIONID of every stored
	            	// definition, not from child rows of this criteria.
	            	String[] myVec= getADServiceList(ConfigureExchangeMonitors.getAllADServiceDefinitions());
	            	p.put("selectADServices",myVec);
	            	p.setProperty("ADSERVICE","all");
            	}
            	else{
            		p.setProperty("ADSERVICE","no");
            	}
            }
            if(((String)row.get("EXCHANGEMONITOR")).equals("yes")){
            	String[] myVec= getRuleList(getDataObject("ExchangeMonitorRuleList","CRITERIAID",criteriaID),"ExchangeMonitorRuleList");
            	// The guard keeps a null array out of the Properties, which would otherwise throw.
            	if(myVec!=null)
            	p.put("selectExchangeMonitors",myVec);
            }
            
            if(((String)row.get("EXCHANGESERVICE")).equals("yes")){
            	String[] myVec= getRuleList(getDataObject("ExchangeServiceRuleList","CRITERIAID",criteriaID),"ExchangeServiceRuleList");
            	p.put("selectExchangeServices",myVec);
            	p.setProperty("EXCHANGESERVICE","yes");
            }
            else if(((String)row.get("EXCHANGESERVICE")).equals("all")){
            	
            	if(LicenseUtil.getInstance().isAddonEnabled("MSExchangeMonitoring")){
	            	String[] myVec= getExchangeServiceList(ConfigureExchangeMonitors.getAllExchangeServiceDefinitions());
	            	p.put("selectExchangeServices",myVec);
	            	p.setProperty("EXCHANGESERVICE","all");
            	}
            	else{
            		p.setProperty("EXCHANGESERVICE","no");
            	}
            }
          
            if(((String)row.get("MSSQLMONITOR")).equals("yes")){
            	String[] myVec= getRuleList(getDataObject("MSSQLMonitorRuleList","CRITERIAID",criteriaID),"MSSQLMonitorRuleList");
            	if(myVec != null){
            		p.put("selectMSSQLMonitors",myVec);
            	}
            }
            if(((String)row.get("MSSQLSERVICE")).equals("yes")){
            	String[] myVec= getRuleList(getDataObject("MSSQLServiceRuleList","CRITERIAID",criteriaID),"MSSQLServiceRuleList");
            	p.put("selectMSSQLServices",myVec);
            	p.setProperty("MSSQLSERVICE","yes");
            }
            else if(((String)row.get("MSSQLSERVICE")).equals("all")){
            	
            	// Same license pattern as the other "all" branches: the definitions are listed
            	// only when the add-on is enabled.
            	if(LicenseUtil.getInstance().isAddonEnabled("MSSQLMonitoring")){
	            	String[] myVec= getMSSQLServiceList(MSSQLMonitoringUtil.getAllMSSQLServiceDefinitions());
	            	p.put("selectMSSQLServices",myVec);
	            	p.setProperty("MSSQLSERVICE","all");
            	}
            	else{
            		p.setProperty("MSSQLSERVICE","no");
            	}
            }
            // "yes" and "all" are treated alike here: both return the stored probe group IDs, and
            // "all" is not expanded.
            if(((String)row.get("IPSLAMONITOR")).equals("yes")||((String)row.get("IPSLAMONITOR")).equals("all")){
            	String[] myVec= getRuleList(getDataObject("IPSLAMonitorRuleList","CRITERIAID",criteriaID),"IPSLAMonitorRuleList");
            	if(myVec!=null)
            	p.put("selectIPSLAMonitors",myVec);
            }
            p.setProperty("VIRTUALDEVICEMONITOR",(String)row.get("VIRTUALDEVICEMONITOR"));
            // Virtual-device selections are returned as a Vector of MONITORTYPE strings, unlike
            // the String[] used by the other add-on monitor lists.
            if(((String)row.get("VIRTUALDEVICEMONITOR")).equals("yes") || ((String)row.get("VIRTUALDEVICEMONITOR")).equals("all")){
            	Vector myVec= getRuleListVec(getDataObject("VirtualDeviceMonitorRuleList","CRITERIAID",criteriaID),"VirtualDeviceMonitorRuleList");
            	p.put("selectedVirtualDeviceMonitors",myVec);
            }
            // HARDWAREMONITOR and UCSFAULT are flags only; no child table is read for them.
            p.setProperty("HARDWAREMONITOR",(String)row.get("HARDWAREMONITOR"));
            p.setProperty("UCSFAULT",(String)row.get("UCSFAULT"));
            
            // getNotificationSeverity returns {"0"} when nothing is stored, so notifySeverity is
            // present for any criteria that reaches this point.
            String[] notifySeverity = getNotificationSeverity(criteriaID);
            p.put("notifySeverity", notifySeverity);
            p.setProperty("AGENTDOWN",(String)row.get("AGENTDOWN"));
            p.setProperty("NCMBACKUP",(String)row.get("NCMBACKUP"));
            p.setProperty("NCMCONFIGCHANGES",(String)row.get("NCMCONFIGCHANGES"));
            p.setProperty("NFAALARM",(String)row.get("NFAALARM"));
        }catch(Exception e){
        	e.printStackTrace();
        }
        return p;
    }
    
    /**Getting the value of the NotificationSeverity table in a array for a particular criteriaID
	 * if the data object does not contain any entry for this id , then 0 will be returned
	 * This will work only for the criteria id
	 */
	public String[] getNotificationSeverity(long criteriaID)
	{
		try
		{
			// A null DataObject from getDataObject makes size throw, and the method then returns
			// null.
			DataObject dataObject = getDataObject("NotificationSeverity","CRITERIAID",criteriaID); 
			Vector severityVec = new Vector();
			String[] toRet = null;
			// The row count decides between the stored severities and the single "0" placeholder.
			int rowCount = dataObject.size("NotificationSeverity");
			if (rowCount>0)
			{
				Iterator iter = dataObject.getRows("NotificationSeverity");
				while(iter.hasNext())
				{
					Row row = (Row)iter.next();
					// getRuleListinArray later casts each SEVERITY value to String, so the column
					// values must be strings.
					severityVec.addElement(row.get("SEVERITY"));
				}
				toRet = getRuleListinArray(severityVec);
				return toRet;
			}
			else
			{
				// The one-element {"0"} array matches addNotificationSeverities, which skips "0";
				// saving it back therefore adds no rows.
				toRet = new String[1];
				toRet[0] = "0";
				return toRet;
			}
		}
		catch (Exception excep)
		{
			excep.printStackTrace();
		}
		// null is reached only through the catch, so callers must handle it apart from the {"0"}
		// case.
		return null;
	}
    
    
    
    /**
     * Lists every Exchange service definition ID as a string; getCriteria uses the result for the
     * "all" selection.
     */
    private String[] getExchangeServiceList(DataObject dbObj) {
    	try
    	{
    		Vector v = new Vector();
            // A null DataObject throws here, and the method then returns null.
            Iterator itr = dbObj.getRows("XCHGSERVICES");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                v.addElement(row.get("SERVICEDEFINITIONID")+"");
                }
            String result[] = getRuleListinArray(v);
            return result;
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
		return null;
		
	}
    
    /**
     * Builds the same kind of list from MSSQLServicesDefinition rows for the MSSQL "all"
     * selection.
     */
    private String[] getMSSQLServiceList(DataObject dbObj) {
    	try
    	{
    		Vector v = new Vector();
            Iterator itr = dbObj.getRows("MSSQLServicesDefinition");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                v.addElement(row.get("SERVICEDEFINITIONID")+"");
                }
            String result[] = getRuleListinArray(v);
            return result;
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
		return null;
		
	}
    
    /**
     * Builds the same kind of list from ADServicesDefinition rows for the AD "all" selection.
     */
    private String[] getADServiceList(DataObject dbObj) {
    	try
    	{
    		Vector v = new Vector();
            Iterator itr = dbObj.getRows("ADServicesDefinition");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                v.addElement(row.get("SERVICEDEFINITIONID")+"");
                }
            String result[] = getRuleListinArray(v);
            return result;
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
		return null;
		
	}
    
    
    /**
     * When getRuleListVec returns null, getRuleListinArray throws NullPointerException, and the
     * exception reaches the caller instead of a null result.
     */
    public String[] getRuleList(DataObject data, String tableName) {
    	Vector v = getRuleListVec(data, tableName);
        String result[] = getRuleListinArray(v);
        return result;
	}
    
    /**
     * Reads one column from every row of tableName and returns the values as strings; the column
     * depends on the table name, with RULEID as the default.
     */
    public Vector getRuleListVec(DataObject data, String tableName) {
        try{
            
            Iterator itr = data.getRows(tableName);
            Vector v = new Vector();
            int i =0;
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                // The three add-on monitor tables hold POLLEDDATANAME; for example a row with
                // POLLEDDATANAME "Disk" yields "Disk".
                if (tableName.equals("ADMonitorRuleList") || tableName.equals("ExchangeMonitorRuleList") || tableName.equals("MSSQLMonitorRuleList")) {
                	v.addElement(row.get("POLLEDDATANAME")+"");
                }
                else if(tableName.equals("IPSLAMonitorRuleList")){
                	// Probe group tables key on PROBEGROUP_ID, and virtual-device and hardware
                	// tables key on MONITORTYPE.
                	v.addElement(row.get("PROBEGROUP_ID")+"");
                }
                else if(tableName.equals("VirtualDeviceMonitorRuleList")){
                	v.addElement(row.get("MONITORTYPE")+"");
                }
                else if(tableName.equals("HardwareMonitorRuleList")){
                	v.addElement(row.get("MONITORTYPE")+"");
                }
                else{
                	v.addElement(row.get("RULEID")+"");
                }
                }
            return v;
        }
        catch(Exception e){
        }
        return null;
    }
    
    /**
     * Turns stored event-log RULEIDs into alarm codes through CriteriaUtil; rules with no code are
     * left out, so the array can be shorter than the row count.
     */
    public String[] getEventLogRuleList(DataObject data) {
        try{
            
            Iterator itr = data.getRows("EventLogRuleList");
            Vector v = new Vector();
            int i =0;
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                String ac = CriteriaUtil.getInstance().getAlarmCode(row.get("RULEID")+"");
                // A missing alarm code skips the row instead of adding null, which keeps the
                // String[] free of null entries.
                if(ac==null){
                	continue;
                }
                v.addElement(ac);
                }
            String result[] = getRuleListinArray(v);
            return result;
        }
        catch(Exception e){
        }
        return null;
    }
    
    /**
     * Returns the RULEID of every syslog rule row as a string, or null if anything fails.
     */
    public String[] getSysLogRuleList(DataObject data) {
        try{
            
            Iterator itr = data.getRows("SysLogNotifyRuleList");
            Vector v = new Vector();
            int i =0;
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                v.addElement(row.get("RULEID")+"");
                }
            String result[] = getRuleListinArray(v);
            return result;
        }
        catch(Exception e){
        }
        return null;
    }
    /**
     * Copies a Vector into a String[] in the same order; an empty Vector gives a zero-length
     * array, a null Vector throws, and a non-String element throws ClassCastException.
     */
    private String[] getRuleListinArray(Vector v) {
    	
    	String[] result = new String[v.size()];
        int i = 0;
        for(Enumeration e=v.elements();e.hasMoreElements();){
            result[i]=(String)e.nextElement();
            i++;
        }
    	return result;
	}

	/**
	 * Reads RULEID strings from any rule-list table with that column; getCriteria uses it for the
	 * service, Windows-service, printer and UPS lists.
	 */
	public Vector getServicesList(DataObject data, String tableName) {
        try{
            
            Iterator itr = data.getRows(tableName);
            Vector v = new Vector();
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                v.addElement(row.get("RULEID")+"");
                }
            return v;
        }
        catch(Exception e){
        }
        return null;
    }
    /**
     * Returns the POLLEDDATA values as stored, without converting them to strings.
     */
    public Vector getMonitorsList(DataObject data) {
        try{
            
            Iterator itr = data.getRows("ThresholdRuleList");
            Vector v = new Vector();
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                v.addElement(row.get("POLLEDDATA"));
                }
            return v;
        }
        catch(Exception e){
        }
        return null;
    }
    /**
     * Returns the INTFNAME values as stored; a failure is silent and gives null.
     */
    public Vector getIntfList(DataObject data) {
        try{
            
            Iterator itr = data.getRows("InterfaceRuleList");
            Vector v = new Vector();
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                v.addElement(row.get("INTFNAME"));
                }
            return v;
        }
        catch(Exception e){
        }
        return null;
    }
    
    
    /**
     * Process-monitor selections are the ID values rendered as strings.
     */
    public Vector getProcessMonitorList(DataObject dataObj) {
    	try{
    		
    		Iterator itr = dataObj.getRows("ProcessMonitorRuleList");
    		Vector v = new Vector();
    		while(itr.hasNext()){
    			Row row = (Row)itr.next();
    			v.addElement(row.get("ID")+"");
    		}
    		return v;
    	}
    	catch(Exception e){
    	}
    	return null;
    }
    
    /**
     * Script-monitor selections are the ID values rendered as strings.
     */
    public Vector getScriptMonitorList(DataObject dataObj)
    {
    	try{
    		
    		Iterator itr = dataObj.getRows("ScriptMonitorRuleList");
    		Vector v = new Vector();
    		while(itr.hasNext()){
    			Row row = (Row)itr.next();
    			v.addElement(row.get("ID")+"");
    		}
    		return v;
    	}
    	catch(Exception e){
    	}
    	return null;
    }
    
    
    
    /**
     * Returns the TRAPNAME of every stored row as a string, or null on failure.
     */
    public String[] getTrapsList(DataObject dataObj) {
        try{
            
            Iterator itr = dataObj.getRows("TrapRuleList");
            Vector v = new Vector();
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                v.addElement(row.get("TRAPNAME")+"");
                }
            String result[] = getRuleListinArray(v);
            return result;
        }
        catch(Exception e){
        }
        return null;
    }
    /**
     * Uses the stored TRAPNAME values as PARSERID values to select TrapParsers rows and returns
     * their NAME values; the order follows the returned DataObject, not the stored names.
     */
    public String[] getTrapNameList(DataObject dataObj) {
        try{
        	String[] trapIdArr = getTrapsList(dataObj);
        	Vector v = new Vector();
        	// If getTrapsList returned null, building or running this criteria fails and the
        	// method returns null.
        	Criteria idCriteria = new Criteria(new Column("TrapParsers","PARSERID"),trapIdArr,8);
    		DataObject dataObject =  DataAccess.get("TrapParsers",idCriteria);
    		Iterator iterator = dataObject.getRows("TrapParsers");
    		while(iterator.hasNext()){
    			Row valueRow = (Row)iterator.next();
    			v.addElement((String) valueRow.get("NAME"));
    			
    		}
              String result[] = getRuleListinArray(v);
            return result;
        }
        catch(Exception e){
        }
        return null;
    }
    
    /**
     * Returns ID strings from FileMonitorRuleList; file and folder selections share this table.
     */
    public Vector getFileMonitorsList(DataObject dataObj) {
    	try{
    		
    		Iterator itr = dataObj.getRows("FileMonitorRuleList");
    		Vector v = new Vector();
    		while(itr.hasNext()){
    			Row row = (Row)itr.next();
    			v.addElement(row.get("ID")+"");
    		}
    		return v;
    	}
    	catch(Exception e){
    	}
    	return null;
    }
    
    /**
     * Returns the URLNAME values as stored, or null on failure.
     */
    public Vector getURLRuleList(DataObject data) {
        try{
            
            Iterator itr = data.getRows("URLRuleList");
            Vector v = new Vector();
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                v.addElement(row.get("URLNAME"));
                }
            return v;
        }
        catch(Exception e){
        }
        return null;
    }
    
    /**
     * Reads one criteria joined with its profile associations, severities and time windows,
     * limited to associations whose AGENT equals deviceName; data-access errors are thrown, not
     * caught.
     */
    public DataObject getCriteriaDataObject(long criteriaID,String deviceName) throws DataAccessException{
    	SelectQuery sq = new SelectQueryImpl(new Table("ProfileCriteria"));
    	sq.addSelectColumn(new Column("ProfileCriteria","*"));
    	sq.addSelectColumn(new Column("ProfileAssociation","*"));
    	sq.addSelectColumn(new Column("NotificationSeverity","*"));
    	sq.addSelectColumn(new Column("NotificationTimeWindow","*"));
    	
    	// The association join uses join type 2 and the other two joins use type 1, so those two
    	// tables are joined differently from the association table.
    	sq.addJoin(new Join("ProfileCriteria","ProfileAssociation", new String[] {"CRITERIAID"},new String[] {"CRITERIAID"},2));
    	sq.addJoin(new Join("ProfileCriteria","NotificationSeverity", new String[] {"CRITERIAID"},new String[] {"CRITERIAID"},1));
    	sq.addJoin(new Join("ProfileAssociation","NotificationTimeWindow", new String[] {"PROFILEID"},new String[] {"PROFILEID"},1));
    	// Both conditions must hold: the criteria ID matches and the association AGENT equals the
    	// device name.
    	sq.setCriteria((new Criteria(new Column("ProfileCriteria", "CRITERIAID"), Long.valueOf(criteriaID), 0)).and(
				new Criteria(new Column("ProfileAssociation", "AGENT"),deviceName, 0)));
		
        return DataAccess.get(sq);
    }
    
    //returning the dataobject for the criteria id
    public DataObject getCriteriaDO(long criteriaID){
        return getDataObject("ProfileCriteria","CRITERIAID",criteriaID);
    }
    //returning the dataobject for the services
    public DataObject getServicesListDO(long criteriaID, String serv){
        return getDataObject(serv,"CRITERIAID",criteriaID);
    }
    //returning the dataobject for a table based on the column name and
    //the criteria id
    public DataObject getDataObject(String tableName,String columnName,long id){
        DataObject dataObject=null;
        try{
            // The ID is passed as a String, so the persistence layer compares it with the column
            // value itself.
            Criteria idCriteria = new Criteria(new Column(tableName,columnName),id+"",0);
            dataObject =  DataAccess.get(tableName,idCriteria);
        }catch(Exception e){
            e.printStackTrace();
        }
        return dataObject;
    }
     
    
    
    /**
     * Builds a ProfileCriteria row straight from flag strings in prop and adds no child rule rows;
     * STATUSPOLL and three add-on flags are fixed to "no". Returns the new CRITERIAID, or -1 on
     * any failure.
     */
    public long addURLCriteria(Properties prop){
    	try{
	        
	        DataObject data = DataAccess.constructDataObject();
	        Row row = new Row("ProfileCriteria");
	        // The name comes from "criteriaName", the same key addCriteria uses.
	        row.set("CRITERIANAME",prop.getProperty("criteriaName"));
	        row.set("STATUSPOLL","no");
	        row.set("SERVICE",prop.getProperty("SERVICE"));
	        row.set("WINSERVICE",prop.getProperty("WINSERVICE"));
	        row.set("THRESHOLD",prop.getProperty("THRESHOLD"));
	        row.set("TRAP",prop.getProperty("TRAP"));
	        row.set("CLEAR",prop.getProperty("CLEAR"));
	        row.set("URL",prop.getProperty("URL"));
	        row.set("EVENTLOG",prop.getProperty("EVENTLOG"));
	        row.set("SYSLOG",prop.getProperty("SYSLOG"));
	        row.set("MSSQLMONITOR","no");
	        row.set("MSSQLSERVICE","no");
	        row.set("IPSLAMONITOR","no");
	        row.set("EXCHANGEMONITOR",prop.getProperty("EXCHANGEMONITOR"));
	        row.set("EXCHANGESERVICE",prop.getProperty("EXCHANGESERVICE"));
	        row.set("ADMONITOR",prop.getProperty("ADMONITOR"));
	        row.set("ADSERVICE",prop.getProperty("ADSERVICE"));
	        row.set("INTF",prop.getProperty("INTF"));
	        row.set("PROCESSMONITOR",prop.getProperty("PROCESSMONITOR"));
	        row.set("SCRIPTMONITOR",prop.getProperty("SCRIPTMONITOR"));
	        row.set("FILEMONITOR",prop.getProperty("FILEMONITOR"));
	        row.set("FOLDERMONITOR",prop.getProperty("FOLDERMONITOR"));
	        
	        row.set("VIRTUALDEVICEMONITOR",prop.getProperty("VIRTUALDEVICEMONITOR"));
            row.set("PRINTERMONITOR",prop.getProperty("PRINTERMONITOR"));
            row.set("UPSMONITOR",prop.getProperty("UPSMONITOR"));
            row.set("PROBEDOWN",prop.getProperty("PROBEDOWN"));
            
            row.set("AGENTDOWN",prop.getProperty("AGENTDOWN"));

            row.set("HARDWAREMONITOR",prop.getProperty("HARDWAREMONITOR"));
            row.set("UCSFAULT",prop.getProperty("UCSFAULT"));
            row.set("STORAGEALARM",prop.getProperty("STORAGEALARM"));
	        data.addRow(row);
	        // DataAccess.add returns the persisted DataObject, and the generated CRITERIAID is
	        // read from it.
	        DataObject retDO = DataAccess.add(data);
	        Row crRow = retDO.getRow("ProfileCriteria");
	        // Parsing the value through a string accepts any numeric type for CRITERIAID.
	        return Long.parseLong(crRow.get("CRITERIAID")+"");
    	}catch(Exception e){
    		e.printStackTrace();
    		return -1;
    	}
    }
    
    /**
     * Expects prop to hold flag strings (read with getProperty) and selection lists as Vector or
     * String[] values (read with get); returns the new CRITERIAID, or -1 after printing the error.
     */
    public long addCriteria(Properties prop){
    	boolean flag = true;
        try{
        	
            DataObject data = DataAccess.constructDataObject();
            Row row = new Row("ProfileCriteria");
            row.set("CRITERIANAME",prop.getProperty("criteriaName"));
            String critDesc = prop.getProperty("criteriaDesc");
            if(critDesc!=null)
            {
            	row.set("CRITERIADESCRIPTION",critDesc);
            }
            
            // STATUSPOLL holds the number of missed polls and is stored only when
            // devicemissespolls is "yes" or "all".
            String noofpolls = prop.getProperty("STATUSPOLL");
            // devicemissespolls, SERVICE, WINSERVICE and the other flags read with equals must be
            // present; a missing one throws before DataAccess.add, so nothing is saved and -1 is
            // returned.
            if(prop.getProperty("devicemissespolls").equals("yes") || prop.getProperty("devicemissespolls").equals("all"))
            {
            	row.set("STATUSPOLL",noofpolls);
			}
            else
            {
            	row.set("STATUSPOLL","no");
			}
            
            if(prop.getProperty("SERVICE").equals("yes")){
            	// Child rows copy CRITERIAID from this row, so they can be staged before the
            	// remaining flag columns are set.
            	addServices(data,row,(Vector)prop.get("selectedServices"));
            }
            row.set("SERVICE",prop.getProperty("SERVICE"));
            if(prop.getProperty("WINSERVICE").equals("yes")){
            	addNTServices(data,row,(Vector)prop.get("selectedNTServices"));
            }
            row.set("WINSERVICE",prop.getProperty("WINSERVICE"));
             
            row.set("THRESHOLD",prop.getProperty("THRESHOLD"));
            if(prop.getProperty("THRESHOLD").equals("yes")){
            	// A "yes" flag with a missing or empty selection stores the flag alone, with no
            	// child rows.
            	Vector thresVec = ((Vector)prop.get("selectedMonitors")); 
            	if(thresVec!=null && thresVec.size()>0) 
            	addThreshold(data,row,thresVec);
            }
            row.set("TRAP",prop.getProperty("TRAP"));
            if(prop.getProperty("TRAP").equals("yes")){
            	// Selections are read with get because getProperty returns null for non-String
            	// values.
            	String[] traps = ((String[])prop.get("selectedTraps"));
            	if(traps!=null && traps.length>0) 
            	addTrapToCriteria(data,row,traps,"TrapRuleList","TRAPNAME");
            }
            row.set("CLEAR",prop.getProperty("CLEAR"));
            row.set("URL",prop.getProperty("URL"));
            if(prop.getProperty("URL").equals("yes")){
            	Vector rules = ((Vector)prop.get("selectedURL")); 
            	if(rules!=null && rules.size()>0) 
            	addURLToCriteria(data,row,rules,"URLRuleList","URLNAME");
            }
            row.set("EVENTLOG",prop.getProperty("EVENTLOG"));
            if(prop.getProperty("EVENTLOG").equals("yes")){
            	String[] rules = ((String[])prop.get("selectedEventLogRules")); 
            	if(rules!=null && rules.length>0) 
            	addEventLogRulesToCriteria(data,row,rules);
            }
            else if(prop.getProperty("EVENTLOG").equals("all")){
            	// For "all", the keys of the current event-log rules list are stored after each is
            	// resolved back to a rule ID; codes with no rule ID are skipped.
            	String[] alarmCodes = getStringArrFromProps(CriteriaUtil.getInstance().getRulesList("EVENTLOG"));
            	if(alarmCodes!=null && alarmCodes.length>0) 
            		addEventLogAlarmCodesToCriteria(data,row,alarmCodes);
            }
            
            
            row.set("SYSLOG",prop.getProperty("SYSLOG"));
            if(prop.getProperty("SYSLOG").equals("yes")){
            	String[] rules = ((String[])prop.get("selectedSysLogRules")); 
            	if(rules!=null && rules.length>0) 
            	addSysLogRulesToCriteria(data,row,rules);
            }
            else if(prop.getProperty("SYSLOG").equals("all")){
            	// SYSLOG "all" stores a snapshot of the syslog rule IDs that exist now; rules
            	// added later are not included.
            	String[] rules = getStringArrFromVector(SysLogDBUtil.getInstance().getSysLogRuleID()); 
            	if(rules!=null && rules.length>0) 
            	addSysLogRulesToCriteria(data,row,rules);
            }
            row.set("EXCHANGEMONITOR",prop.getProperty("EXCHANGEMONITOR"));
           
            if(prop.getProperty("EXCHANGEMONITOR").equals("yes")){
            	String[] rules = ((String[])prop.get("selectExchangeMonitors")); 
            	if(rules!=null && rules.length>0) 
            	addRulesToCriteria(data,row,rules,"ExchangeMonitorRuleList","POLLEDDATANAME");
            }
            
            row.set("EXCHANGESERVICE",prop.getProperty("EXCHANGESERVICE"));
           
            if(prop.getProperty("EXCHANGESERVICE").equals("yes")){
            	String[] rules = ((String[])prop.get("selectExchangeServices")); 
            	if(rules!=null && rules.length>0) 
            	addRulesToCriteria(data,row,rules,"ExchangeServiceRuleList","RULEID",true);
            }
            
            row.set("MSSQLMONITOR",prop.getProperty("MSSQLMONITOR"));
            if(prop.getProperty("MSSQLMONITOR").equals("yes")){
            	String[] rules = ((String[])prop.get("selectMSSQLMonitors")); 
            	if(rules!=null && rules.length>0) 
            	addRulesToCriteria(data,row,rules,"MSSQLMonitorRuleList","POLLEDDATANAME");
            }
            row.set("MSSQLSERVICE",prop.getProperty("MSSQLSERVICE"));
            if(prop.getProperty("MSSQLSERVICE").equals("yes")){
            	String[] rules = ((String[])prop.get("selectMSSQLServices")); 
            	if(rules!=null && rules.length>0) 
            	addRulesToCriteria(data,row,rules,"MSSQLServiceRuleList","RULEID",true);
            }
            
            
            row.set("ADMONITOR",prop.getProperty("ADMONITOR"));
            if(prop.getProperty("ADMONITOR").equals("yes")){
            	String[] rules = ((String[])prop.get("selectADMonitors")); 
            	if(rules!=null && rules.length>0) 
            	addRulesToCriteria(data,row,rules,"ADMonitorRuleList","POLLEDDATANAME");
            }
            
            row.set("ADSERVICE",prop.getProperty("ADSERVICE"));
            if(prop.getProperty("ADSERVICE").equals("yes")){
            	String[] rules = ((String[])prop.get("selectADServices")); 
            	if(rules!=null && rules.length>0) 
            	addRulesToCriteria(data,row,rules,"ADServiceRuleList","RULEID",true);
            }
            
            row.set("INTF",prop.getProperty("INTF"));
            if(prop.getProperty("INTF").equals("yes")){
            	Vector intfVec = ((Vector)prop.get("selectedIntf")); 
            	if(intfVec!=null && intfVec.size()>0) 
            	addInterfacesToCriteria(data,row,intfVec);
            }
            
            
            row.set("PROCESSMONITOR",prop.getProperty("PROCESSMONITOR"));
            if(prop.getProperty("PROCESSMONITOR").equals("yes")){
            	Vector processVec = ((Vector)prop.get("selectedProcesses")); 
            	// The criteria named GLOBAL keeps the "yes" flag but never gets process child
            	// rows.
            	if(processVec!=null && processVec.size()>0 && !prop.getProperty("criteriaName").equals("GLOBAL")) 
            	addProcessMonitorsToCriteria(data,row,processVec);
            }
            
            row.set("SCRIPTMONITOR",prop.getProperty("SCRIPTMONITOR"));
            if(prop.getProperty("SCRIPTMONITOR").equals("yes")){
            	Vector scriptVec = ((Vector)prop.get("selectedScripts")); 
            	if(scriptVec!=null && scriptVec.size()>0 && !prop.getProperty("criteriaName").equals("GLOBAL")) 
            	addScriptMonitorsToCriteria(data,row,scriptVec);
            }
            
            
            row.set("FILEMONITOR",prop.getProperty("FILEMONITOR"));
            if(prop.getProperty("FILEMONITOR").equals("yes")){
            	Vector fileMonitorsVec = ((Vector)prop.get("selectedFileMonitors")); 
            	if(fileMonitorsVec!=null && fileMonitorsVec.size()>0) 
            	addFileMonitorsToCriteria(data,row,fileMonitorsVec);
            }
            
            row.set("FOLDERMONITOR",prop.getProperty("FOLDERMONITOR"));
            if(prop.getProperty("FOLDERMONITOR").equals("yes")){
            	Vector folderMonitorsVec = ((Vector)prop.get("selectedFolderMonitors")); 
            	if(folderMonitorsVec!=null && folderMonitorsVec.size()>0) 
            	addFileMonitorsToCriteria(data,row,folderMonitorsVec);
            }
            
            row.set("PROBEDOWN",prop.getProperty("PROBEDOWN"));
            
            
            
            // PRINTERMONITOR is optional; when absent the column is set to "no" and no rows are
            // added.
            if(prop.getProperty("PRINTERMONITOR")!=null){
            if(prop.getProperty("PRINTERMONITOR").equals("yes")){
            	Vector rules = ((Vector)prop.get("selectedPrinterMonitors")); 
            	// Printer rule IDs are stored as Integer; the Vector must be present for "yes",
            	// because addMonitorsToDB iterates it directly.
            	addMonitorsToDB(data,row,rules,"PrinterRuleList");
            }
            else if(prop.getProperty("PRINTERMONITOR").equals("all")) {
            	// "all" takes the keys of the PRINTERMONITOR rules list and resolves each through
            	// getRuleID with the EVENTLOG category; keys with no rule ID are dropped.
            	String[] alarmCodes = getStringArrFromProps(CriteriaUtil.getInstance().getRulesList("PRINTERMONITOR"));
            	addMonitorsToDB(data,row,alarmCodes,"PrinterRuleList");
            }
            row.set("PRINTERMONITOR",prop.getProperty("PRINTERMONITOR"));
            }else {
            	row.set("PRINTERMONITOR","no");
            }
                      
            if(prop.getProperty("UPSMONITOR")!=null){
            if(prop.getProperty("UPSMONITOR").equals("yes")){
            	Vector rules = ((Vector)prop.get("selectedUPSMonitors")); 
            	addMonitorsToDB(data,row,rules,"UPSRuleList");
            }
            else if(prop.getProperty("UPSMONITOR").equals("all")) {
            	// The UPS "all" branch resolves its keys the same way as the printer branch.
            	String[] alarmCodes = getStringArrFromProps(CriteriaUtil.getInstance().getRulesList("UPSMONITOR"));
            	addMonitorsToDB(data,row,alarmCodes,"UPSRuleList");
            }
            row.set("UPSMONITOR",prop.getProperty("UPSMONITOR"));
            }
            else {
            	row.set("UPSMONITOR","no");
            }
            
            // Only "yes" is kept for the probe group flag; any other value, "all" included, is
            // saved as "no".
            if(prop.getProperty("IPSLAMONITOR")!=null && prop.getProperty("IPSLAMONITOR").equals("yes")){
            	row.set("IPSLAMONITOR",prop.getProperty("IPSLAMONITOR"));
            	String[] rules = ((String[])prop.get("selectIPSLAMonitors"));
            	if(rules!=null && rules.length>0) 
                	addRulesToCriteria(data,row,rules,"IPSLAMonitorRuleList","PROBEGROUP_ID",true);
            }
            else{
            	row.set("IPSLAMONITOR","no");
            }
            
              if(prop.getProperty("VIRTUALDEVICEMONITOR")!=null){
            	row.set("VIRTUALDEVICEMONITOR",prop.getProperty("VIRTUALDEVICEMONITOR"));
            	// "all" with no explicit selection expands to every monitor type
            	// VirtualizationUtil offers for notification; any other value uses the submitted
            	// Vector.
            	if("all".equals(prop.getProperty("VIRTUALDEVICEMONITOR")) && prop.get("selectedVirtualDeviceMonitors")==null)
            	{
            		java.util.Properties monitors = VirtualizationUtil.getVIMonitorsForNotification();
            		int monSize = monitors.size();
            		String[] monArr = new String[monSize];
            		Iterator itr = monitors.keySet().iterator();
            		int i=0;
            		while(itr.hasNext())
            		{
            			// Each key is cast to String; monArr is sized from monitors.size(), so one
            			// slot is filled per key.
            			monArr[i++] = (String)itr.next();
            		}
            		addRulesToCriteria(data,row,monArr ,"VirtualDeviceMonitorRuleList","MONITORTYPE");
            	}
            	else
            	{
	            	// The raw Vector is treated as Vector<String>; a non-String element fails when
	            	// it is read from the list.
	            	Vector<String> monitors = (Vector)prop.get("selectedVirtualDeviceMonitors");
	            	if(monitors!=null && monitors.size()>0)
	            	{
	            		int monSize = monitors.size();
	            		String[] monArr = new String[monSize];
	            		for (int i = 0; i < monSize; i++) {
							monArr[i] = monitors.get(i);
						}
		            	addRulesToCriteria(data,row,monArr ,"VirtualDeviceMonitorRuleList","MONITORTYPE");
	            	}
            	}
              }
            
            else
            {
            	row.set("VIRTUALDEVICEMONITOR","no");
            }

            // HARDWAREMONITOR keeps only "yes" or "all"; anything else, null included, becomes
            // "no".
            if((prop.getProperty("HARDWAREMONITOR")) != null && (prop.getProperty("HARDWAREMONITOR").equals("yes") || prop.getProperty("HARDWAREMONITOR").equals("all"))) {
                row.set("HARDWAREMONITOR",prop.getProperty("HARDWAREMONITOR"));
            }
            else{
                row.set("HARDWAREMONITOR","no");
            }

            row.set("AGENTDOWN",prop.getProperty("AGENTDOWN"));
            
            if(prop.getProperty("UCSFAULT")!=null){        	
            	row.set("UCSFAULT",prop.getProperty("UCSFAULT"));
            }else{
            	row.set("UCSFAULT","no");
            }
            
            // The NCM, NFA and storage columns read checkbox keys with different names, and an
            // unchecked box (absent key) stores "no".
            if(prop.getProperty("chkConfigBackupFailed")!=null){        	
            	row.set("NCMBACKUP",prop.getProperty("chkConfigBackupFailed"));
            }else{
            	row.set("NCMBACKUP","no");
            }
            if(prop.getProperty("chkConfigChangeDown")!=null){        	
            	row.set("NCMCONFIGCHANGES",prop.getProperty("chkConfigChangeDown"));
            }else{
            	row.set("NCMCONFIGCHANGES","no");
            }
            
            if(prop.getProperty("chkNFAAlarm")!=null){        	
            	row.set("NFAALARM",prop.getProperty("chkNFAAlarm"));
            }else{
            	row.set("NFAALARM","no");
            }
            
            if(prop.getProperty("storageAlarm")!=null){        	
            	row.set("STORAGEALARM",prop.getProperty("storageAlarm"));
            }else{
            	row.set("STORAGEALARM","no");
            }
 
            
            // The parent row is added after its children were staged; all of them are in the same
            // DataObject, so the order within it does not matter before add.
            data.addRow(row);
          //Add the notification severities
            addNotificationSeverities(data, row,(String[])prop.get("notifySeverity"));
            
            // One add call persists the criteria row and every staged child row together.
            DataObject retDO = DataAccess.add(data);
        	Row crRow = retDO.getRow("ProfileCriteria");
        	
            return Long.parseLong(crRow.get("CRITERIAID")+"");
        }catch(Exception e){
        	flag = false;
            e.printStackTrace();
        }
		return -1;	
    }
    
    /**This function is used to set the notification severities to the NotificationSeverity table for a criteria
	 * This function will be used in Add and Edit.For this function to work we will have to send the dataobject and the
	 * actual row on which the activities are being done and the severity
	 */
	public void addNotificationSeverities(DataObject data, Row row,
			String[] severities)
	{
		// Each severity produces one NotificationSeverity row except the "0" placeholder; for
		// example {"1","0","3"} adds two rows and {"0"} adds none.
		for(int i=0;i<severities.length;i++)
		{
			String sev = severities[i];
			// A null element throws here; this exception is outside the try and reaches the
			// caller.
			if (!sev.equals("0"))
			{
				Row row1 = new Row("NotificationSeverity");
				row1.set("CRITERIAID",row.get("CRITERIAID"));
				row1.set("SEVERITY",sev);
				try
				{
					// A row that cannot be added is printed and skipped, and the loop continues
					// with the next severity.
					data.addRow(row1);
				}
				catch (Exception excep)
				{
					excep.printStackTrace();
				}
			}
		}
	}
	
	/**This function is used to delete the NotificationSeverity table values for a criteria id . This is called in the update
	 * so that it you would be able to use new criteria
	 */
	private void deleteNotificationSeverities(long criteriaID){
		try
		{
			// Rows are deleted at once through DataAccess, separately from the caller's later
			// update; a failure is printed and the remaining rows are left in place.
			DataObject dObject = getDataObject("NotificationSeverity","CRITERIAID",criteriaID);
			Iterator itr = dObject.getRows("NotificationSeverity");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				DataAccess.delete(row);
			}
		}
		catch(Exception excep)
		{
			excep.printStackTrace();
		}
	}
    
    /**
     * Stages one ThresholdRuleList row per POLLEDDATA string; every element must be a String.
     */
    public void addThreshold(DataObject data,Row row,Vector supportedServices){
        for(Enumeration e=supportedServices.elements();e.hasMoreElements();){
            String service=(String)e.nextElement();
            Row row1 = new Row("ThresholdRuleList");
            row1.set("CRITERIAID",row.get("CRITERIAID"));
            row1.set("POLLEDDATA",service);
            try{
                data.addRow(row1);
            }
            catch(Exception en){
                en.printStackTrace();
            }
        }
    }

    public void addRulesToCriteria(DataObject data, Row row, String[] supportedRules, String tableName, String rowName) {
    	// The default keeps values as strings, for columns such as POLLEDDATANAME and MONITORTYPE.
    	addRulesToCriteria(data, row, supportedRules, tableName, rowName, false);
    }
    
    public void addRulesToCriteria(DataObject data,Row row,String[] supportedRules, String tableName, String rowName, boolean strToLong){
        for(int i=0;i<supportedRules.length;i++){
            String name=(String)supportedRules[i];
            Row row1 = new Row(tableName);
            row1.set("CRITERIAID",row.get("CRITERIAID"));
            // With strToLong, new Long(name) runs outside the try, so a non-numeric value throws
            // NumberFormatException to the caller and stops the remaining rules.
            row1.set(rowName,strToLong?new Long(name):name);
            try{
                // Only failures from addRow are caught per row; those rows are skipped and the
                // loop goes on.
                data.addRow(row1);
            }
            catch(Exception en){
                en.printStackTrace();
            }
        }
    }
    
    /**
     * Like addRulesToCriteria, but takes a Vector of String URL names and never converts them.
     */
    public void addURLToCriteria(DataObject data,Row row,Vector supportedRules, String tableName, String rowName){
        for(int i=0;i<supportedRules.size();i++){
            String name=(String)supportedRules.elementAt(i);
            Row row1 = new Row(tableName);
            row1.set("CRITERIAID",row.get("CRITERIAID"));
            row1.set(rowName,name);
            try{
                data.addRow(row1);
            }
            catch(Exception en){
                en.printStackTrace();
            }
        }
    }
    
    /**
     * Stores trap names as strings in the given table and column.
     */
    public void addTrapToCriteria(DataObject data,Row row,String[] supportedRules, String tableName, String rowName){
        for(int i=0;i<supportedRules.length;i++){
            String name=(String)supportedRules[i];
            Row row1 = new Row(tableName);
            row1.set("CRITERIAID",row.get("CRITERIAID"));
            row1.set(rowName,name);
            try{
                data.addRow(row1);
            }
            catch(Exception en){
                en.printStackTrace();
            }
        }
    }
    
    public void addEventLogRulesToCriteria(DataObject data,Row row,String[] supportedRules){
        for(int i=0;i<supportedRules.length;i++){
            Row row1 = new Row("EventLogRuleList");
            row1.set("CRITERIAID",row.get("CRITERIAID"));
            // RULEID is parsed as Long outside the try, so one non-numeric rule ID stops the loop
            // and propagates.
            row1.set("RULEID",new Long(supportedRules[i]));
            try{
                data.addRow(row1);
            }
            catch(Exception en){
                en.printStackTrace();
            }
        }
    }
    
    public void addEventLogAlarmCodesToCriteria(DataObject data,Row row,String[] alarmCodes){
        for(String alarmCode  : alarmCodes){
        	// Each alarm code is mapped back to an event-log rule ID; codes with no rule ID are
        	// skipped, so the number of rows can be smaller than the number of codes.
        	String name = CriteriaUtil.getInstance().getRuleID(alarmCode,"EVENTLOG");
        	if(name != null){
	            Row row1 = new Row("EventLogRuleList");
	            row1.set("CRITERIAID",row.get("CRITERIAID"));
	            row1.set("RULEID",new Long(name));
	            try{
	                data.addRow(row1);
	            }
	            catch(Exception en){
	                en.printStackTrace();
	            }
        	}
        }
    }
    
    public void addSysLogRulesToCriteria(DataObject data,Row row,String[] supportedRules){
        for(int i=0;i<supportedRules.length;i++){
            Row row1 = new Row("SysLogNotifyRuleList");
            row1.set("CRITERIAID",row.get("CRITERIAID"));
            // Syslog rule IDs must be numeric strings; parsing happens outside the per-row try.
            row1.set("RULEID",new Long(supportedRules[i]));
            try{
                data.addRow(row1);
            }
            catch(Exception en){
                en.printStackTrace();
            }
        }
    }
    
    public void addInterfacesToCriteria(DataObject data,Row row,Vector supportedIntf){
        for(Enumeration e=supportedIntf.elements();e.hasMoreElements();){
            String name=(String)e.nextElement();
            Row row1 = new Row("InterfaceRuleList");
            row1.set("CRITERIAID",row.get("CRITERIAID"));
            // Interface names are stored as given in INTFNAME.
            row1.set("INTFNAME",name);
            try{
                data.addRow(row1);
            }
            catch(Exception en){
                en.printStackTrace();
            }
        }
    }
    
    public void addProcessMonitorsToCriteria(DataObject data,Row row,Vector supportedProcesses){
    	for(Enumeration e=supportedProcesses.elements();e.hasMoreElements();){
    		// toString before Long.valueOf accepts both Long and String elements in the Vector.
    		Long id=Long.valueOf(e.nextElement().toString());
    		Row row1 = new Row("ProcessMonitorRuleList");
    		row1.set("CRITERIAID",row.get("CRITERIAID"));
    		row1.set("ID",id);
    		try{
    			data.addRow(row1);
    		}
    		catch(Exception en){
    			en.printStackTrace();
    		}
    	}
    }
    
    public void addScriptMonitorsToCriteria(DataObject data,Row row,Vector supportedScripts){
    	for(Enumeration e=supportedScripts.elements();e.hasMoreElements();){
    		// Script monitor IDs are converted the same way as process monitor IDs.
    		Long id=Long.valueOf(e.nextElement().toString());
    		Row row1 = new Row("ScriptMonitorRuleList");
    		row1.set("CRITERIAID",row.get("CRITERIAID"));
    		row1.set("ID",id);
    		try{
    			data.addRow(row1);
    		}
    		catch(Exception en){
    			en.printStackTrace();
    		}
    	}
    }
    
    public void addFileMonitorsToCriteria(DataObject data,Row row,Vector supportedFileMonitors){
    	// One try wraps the whole loop, so the first failure stops the remaining IDs, while rows
    	// already staged stay in data.
    	try{
    		for(Enumeration e=supportedFileMonitors.elements();e.hasMoreElements();){
    			Long id=Long.valueOf(e.nextElement().toString());
    			// Linked monitors are staged before the template's own row; for example template 5
    			// linked to monitors 11 and 12 stages rows 11, 12, 5.
    			addTemplateRelatedMonitors(data, row, id);
    			Row row1 = new Row("FileMonitorRuleList");
    			row1.set("CRITERIAID",row.get("CRITERIAID"));
    			row1.set("ID",id);
    			data.addRow(row1);
    		}
    	}
    	catch(Exception en){
    		en.printStackTrace();
    	}
    }
    /**
     * Stages a FileMonitorRuleList row for every monitorId mapped to templateID in
     * filemonitorsvstemplateid; query errors are thrown to the caller.
     */
    public void addTemplateRelatedMonitors(DataObject data,Row row,Long templateID) throws Exception{
    	
       	SelectQuery templateQuery = null;
		Criteria templateCriteria = null;
		DataObject templateDO = null;
	    Iterator ite = null;
	    Row monitorRow = null;
	    Long monitorID = null;
    	
		templateQuery = new SelectQueryImpl(new Table("filemonitorsvstemplateid"));
		templateQuery.addSelectColumn(new Column("filemonitorsvstemplateid", "*"));
		templateCriteria = new Criteria(new Column("filemonitorsvstemplateid", "templateId"), templateID, 0);
		
		templateQuery.setCriteria(templateCriteria);
        
		templateDO = DataAccess.get(templateQuery);
		if (!(templateDO.isEmpty())) {
			ite = templateDO.getRows("filemonitorsvstemplateid");			
			while (ite.hasNext()) {
				monitorRow = (Row) ite.next();
				// monitorId is cast to Long, so the mapping column must hold Long values.
				monitorID = (Long) monitorRow.get("monitorId");
				Row ruleListRow = new Row("FileMonitorRuleList");
	    		ruleListRow.set("CRITERIAID",row.get("CRITERIAID"));
	    		ruleListRow.set("ID",monitorID);
	    		data.addRow(ruleListRow);
			} 
		}
    }
    /**
     * Service rule IDs are parsed as Long; each element must be a numeric String.
     */
    public void addServices(DataObject data,Row row,Vector supportedServices){
        for(Enumeration e=supportedServices.elements();e.hasMoreElements();){
            String service=(String)e.nextElement();
            Row row1 = new Row("ServiceRuleList");
            row1.set("CRITERIAID",row.get("CRITERIAID"));
            row1.set("RULEID",new Long(service));
            try{
                data.addRow(row1);
            }
            catch(Exception en){
                en.printStackTrace();
            }
        }
    }
    
    /**
     * Stores each selected monitor ID as an Integer in RULEID of the given table.
     */
    public void addMonitorsToDB(DataObject data,Row row,Vector selectedMonitors,String tableName){
        for(Enumeration e=selectedMonitors.elements();e.hasMoreElements();){
            String monitor = (String)e.nextElement();
            Row row1 = new Row(tableName);
            row1.set("CRITERIAID",row.get("CRITERIAID"));
            // new Integer runs outside the try, so a non-numeric value stops the loop and
            // propagates.
            row1.set("RULEID",new Integer(monitor));
            try{
                data.addRow(row1);
            }
            catch(Exception en){
                en.printStackTrace();
            }
            
        }
    }
    
    /**
     * Resolves each key through getRuleID with the EVENTLOG category and stores the resulting rule
     * ID as an Integer; keys that resolve to null are skipped.
     */
    public void addMonitorsToDB(DataObject data,Row row,String[] alarmCodes,String tableName){
        for(String alarmCode  : alarmCodes){
        	String name = CriteriaUtil.getInstance().getRuleID(alarmCode,"EVENTLOG");
        	if(name != null){
        		Row row1 = new Row(tableName);
        		row1.set("CRITERIAID",row.get("CRITERIAID"));
        		row1.set("RULEID",new Integer(name));
        		try{
        			data.addRow(row1);
        		}
        		catch(Exception en){
        			en.printStackTrace();
        		}
        	}
        }
    }
    
    //    	setting the nt services configured for the criteria into the dataobject
    public void addNTServices(DataObject data,Row row,Vector supportedServices){
        for(Enumeration e=supportedServices.elements();e.hasMoreElements();){
            String service=(String)e.nextElement();
            Row row1 = new Row("NTServiceRuleList");
            row1.set("CRITERIAID",row.get("CRITERIAID"));
            // Windows-service rule IDs are stored as Long, like the other service rows.
            row1.set("RULEID",new Long(service));
            try{
                data.addRow(row1);
            }
            catch(Exception en){
                en.printStackTrace();
            }
        }
    }
    
    /**
     * Loads the existing row and replaces child lists table by table; old child rows are deleted
     * through DataAccess at once, separately from the final DataAccess.update. An unknown ID gives
     * a null row and throws.
     */
    public void updateCriteria(long criteriaID,Properties prop)
    		throws DataAccessException {
    	
        DataObject data =  getCriteriaDO(criteriaID);

        Row row = data.getRow("ProfileCriteria");
        String critDesc = prop.getProperty("criteriaDesc");
        if(critDesc!=null)
        {
        	row.set("CRITERIADESCRIPTION",critDesc);
        }
        
        String noofpolls = prop.getProperty("STATUSPOLL");
        // devicemissespolls must be present, since equals is called on it.
        if(prop.getProperty("devicemissespolls").equals("yes") || prop.getProperty("devicemissespolls").equals("all"))
        {
        	row.set("STATUSPOLL",noofpolls);
		}
        else
        {
        	row.set("STATUSPOLL","no");
		}
        
        
        // The service list is replaced only when SERVICE is "yes"; with any other value the old
        // ServiceRuleList rows stay in the table.
        if(prop.getProperty("SERVICE").equals("yes")){
        	updateServiceList((Vector)prop.get("selectedServices"),criteriaID,data,row);
        }
        if(prop.getProperty("WINSERVICE").equals("yes")){
        	updateNTServiceList((Vector)prop.get("selectedNTServices"),criteriaID,data,row);
        }
        row.set("SERVICE",prop.getProperty("SERVICE"));
        row.set("WINSERVICE",prop.getProperty("WINSERVICE"));
         
        row.set("THRESHOLD",prop.getProperty("THRESHOLD"));
        if(prop.getProperty("THRESHOLD").equals("yes")){
        	Vector thresVec = ((Vector)prop.get("selectedMonitors")); 
        	// A "yes" flag with an empty selection leaves the previous threshold rows unchanged
        	// instead of clearing them.
        	if(thresVec!=null && thresVec.size()>0) 
        	updateRuleList(getStringArrFromVector(thresVec),criteriaID,data,row,"THRESHOLD","ThresholdRuleList","POLLEDDATA");
        }
        
        row.set("TRAP",prop.getProperty("TRAP"));
        if(prop.getProperty("TRAP").equals("yes")){
        	// Trap rows are replaced through updateTrapList, which stores names without numeric
        	// conversion.
        	String[] traps = (String[]) ((String[])prop.get("selectedTraps"));
        	if(traps!=null && traps.length>0) 
        	updateTrapList(traps,criteriaID,data,row,"TRAP","TrapRuleList","TRAPNAME");
        }
        row.set("CLEAR",prop.getProperty("CLEAR"));
        row.set("URL",prop.getProperty("URL"));
        
        if(prop.getProperty("URL").equals("yes")){
        	Vector urlVec = ((Vector)prop.get("selectedURL")); 
        	if(urlVec!=null && urlVec.size()>0) 
        	updateRuleList(getStringArrFromVector(urlVec),criteriaID,data,row,"URL","URLRuleList","URLNAME");
        }
        row.set("EVENTLOG",prop.getProperty("EVENTLOG"));
        row.set("SYSLOG",prop.getProperty("SYSLOG"));
        row.set("PROCESSMONITOR",prop.getProperty("PROCESSMONITOR"));
        row.set("SCRIPTMONITOR",prop.getProperty("SCRIPTMONITOR"));
        row.set("INTF",prop.getProperty("INTF"));
        
        // UCSFAULT and AGENTDOWN fall back to "no" when the key is absent.
        if(prop.getProperty("UCSFAULT")!=null)
        {        	
        	row.set("UCSFAULT",prop.getProperty("UCSFAULT"));
        }
        else{
        	row.set("UCSFAULT","no");
        }
        
        if(prop.getProperty("AGENTDOWN")!=null)
        {        	
        	row.set("AGENTDOWN",prop.getProperty("AGENTDOWN"));
        }
        else{
        	row.set("AGENTDOWN","no");
        }

        if(prop.getProperty("INTF").equals("yes")){
        	Vector intfVec = ((Vector)prop.get("selectedIntf")); 
        	if(intfVec!=null && intfVec.size()>0) 
        	updateRuleList(getStringArrFromVector(intfVec),criteriaID,data,row,"INTF","InterfaceRuleList","INTFNAME");
        }
        
        if(prop.getProperty("PROCESSMONITOR").equals("yes")){
        	Vector processVec = ((Vector)prop.get("selectedProcesses")); 
        	// The trailing true stores process IDs as Long in the ID column.
        	if(processVec!=null && processVec.size()>0) 
        	updateRuleList(getStringArrFromVector(processVec),criteriaID,data,row,"PROCESSMONITOR","ProcessMonitorRuleList","ID",true);
        }
        
        if(prop.getProperty("SCRIPTMONITOR").equals("yes")){
        	Vector scriptVec = ((Vector)prop.get("selectedScripts")); 
        	if(scriptVec!=null && scriptVec.size()>0) 
        	updateRuleList(getStringArrFromVector(scriptVec),criteriaID,data,row,"SCRIPTMONITOR","ScriptMonitorRuleList","ID",true);
        }
        
        
        
        // EVENTLOG: "yes" replaces the rows with the selected rule IDs, "all" with every current
        // rule resolved from alarm codes, and any other value removes all event-log rows.
        if(prop.getProperty("EVENTLOG").equals("yes")){
        	updateEventLogRuleList((String[])((String[])prop.get("selectedEventLogRules")),criteriaID,data,row,false);
        }
        else if(prop.getProperty("EVENTLOG").equals("all")){
        	// isSelectAll=true sends the values through alarm-code resolution instead of direct
        	// Long parsing.
        	updateEventLogRuleList(getStringArrFromProps(CriteriaUtil.getInstance().getRulesList("EVENTLOG")),criteriaID,data,row,true);
        }
        else{
            APIDBUtil.getInstance().deleteRule(criteriaID,"EventLogRuleList");
        }
        
        row.set("FILEMONITOR",prop.getProperty("FILEMONITOR"));
        if(prop.getProperty("FILEMONITOR").equals("yes")){
        	Vector fileMonitorsVec = ((Vector)prop.get("selectedFileMonitors")); 
        	// File and folder selections both replace rows in FileMonitorRuleList; when both are
        	// "yes", the folder pass deletes the rows written by the file pass before adding its
        	// own.
        	if(fileMonitorsVec!=null && fileMonitorsVec.size()>0) 
        	updateRuleList(getStringArrFromVector(fileMonitorsVec),criteriaID,data,row,"FILEMONITOR","FileMonitorRuleList","ID",true);
        }
                
        row.set("FOLDERMONITOR",prop.getProperty("FOLDERMONITOR"));
        if(prop.getProperty("FOLDERMONITOR").equals("yes")){
        	Vector folderMonitorsVec = ((Vector)prop.get("selectedFolderMonitors")); 
        	if(folderMonitorsVec!=null && folderMonitorsVec.size()>0) 
        	updateRuleList(getStringArrFromVector(folderMonitorsVec),criteriaID,data,row,"FOLDERMONITOR","FileMonitorRuleList","ID",true);
        }
        
        row.set("PRINTERMONITOR",prop.getProperty("PRINTERMONITOR"));
        // There is no null or empty check here; getStringArrFromVector calls size on the Vector,
        // so selectedPrinterMonitors must be present when the flag is "yes".
        if(prop.getProperty("PRINTERMONITOR").equals("yes")){
        	Vector printerMonitorsVec = ((Vector)prop.get("selectedPrinterMonitors")); 
        	updateRuleList(getStringArrFromVector(printerMonitorsVec),criteriaID,data,row,"PRINTERMONITOR","PrinterRuleList","RULEID",true);
        }
        
        row.set("UPSMONITOR",prop.getProperty("UPSMONITOR"));
        if(prop.getProperty("UPSMONITOR").equals("yes")){
        	Vector printerMonitorsVec = ((Vector)prop.get("selectedUPSMonitors")); 
        	updateRuleList(getStringArrFromVector(printerMonitorsVec),criteriaID,data,row,"UPSMONITOR","UPSRuleList","RULEID",true);
        }
        
        // SYSLOG follows the EVENTLOG pattern: selected IDs, all current IDs, or deletion of every
        // syslog row.
        if(prop.getProperty("SYSLOG").equals("yes")){
        	updateSysLogRuleList((String[]) ((String[])prop.get("selectedSysLogRules")) ,criteriaID,data,row);
        }
        else if(prop.getProperty("SYSLOG").equals("all")){
        	updateSysLogRuleList(getStringArrFromVector(SysLogDBUtil.getInstance().getSysLogRuleID()) ,criteriaID,data,row);
        }
        else{
            APIDBUtil.getInstance().deleteRule(criteriaID,"SysLogNotifyRuleList");
        }
        row.set("ADMONITOR",prop.getProperty("ADMONITOR"));
        if(prop.getProperty("ADMONITOR").equals("yes")){
            // The String[] is passed straight in; a null selection throws inside
            // addRulesToCriteria after the old rows were already deleted.
            updateRuleList((String[])((String[])prop.get("selectADMonitors")),criteriaID,data,row,"ADMONITOR","ADMonitorRuleList","POLLEDDATANAME");
        }
        row.set("ADSERVICE",prop.getProperty("ADSERVICE"));
        if(prop.getProperty("ADSERVICE").equals("yes")){
            updateRuleList((String[])((String[])prop.get("selectADServices")),criteriaID,data,row,"ADSERVICE","ADServiceRuleList","RULEID",true);
        }
        
        row.set("EXCHANGEMONITOR",prop.getProperty("EXCHANGEMONITOR"));
        if(prop.getProperty("EXCHANGEMONITOR").equals("yes")){
            updateRuleList((String[])((String[])prop.get("selectExchangeMonitors")),criteriaID,data,row,"EXCHANGEMONITOR","ExchangeMonitorRuleList","POLLEDDATANAME");
        }
        
        row.set("EXCHANGESERVICE",prop.getProperty("EXCHANGESERVICE"));
        if(prop.getProperty("EXCHANGESERVICE").equals("yes")){
            updateRuleList((String[])((String[])prop.get("selectExchangeServices")),criteriaID,data,row,"EXCHANGESERVICE","ExchangeServiceRuleList","RULEID",true);
        }
        
        row.set("MSSQLMONITOR",prop.getProperty("MSSQLMONITOR"));
        if(prop.getProperty("MSSQLMONITOR").equals("yes")){
            updateRuleList((String[])((String[])prop.get("selectMSSQLMonitors")),criteriaID,data,row,"MSSQLMONITOR","MSSQLMonitorRuleList","POLLEDDATANAME");
        }
        row.set("MSSQLSERVICE",prop.getProperty("MSSQLSERVICE"));
        if(prop.getProperty("MSSQLSERVICE").equals("yes")){
            updateRuleList((String[])((String[])prop.get("selectMSSQLServices")),criteriaID,data,row,"MSSQLSERVICE","MSSQLServiceRuleList","RULEID",true);
        }
        row.set("IPSLAMONITOR",prop.getProperty("IPSLAMONITOR"));
        if(prop.getProperty("IPSLAMONITOR").equals("yes")){
            // The rowName argument ("IPSLA", "VIRTUALDEVICE" and the others) is not read by
            // deleteRule, which deletes by table and criteria ID only.
            updateRuleList((String[])((String[])prop.get("selectIPSLAMonitors")),criteriaID,data,row,"IPSLA","IPSLAMonitorRuleList","PROBEGROUP_ID",true);
        }
        row.set("VIRTUALDEVICEMONITOR",prop.getProperty("VIRTUALDEVICEMONITOR"));
        if(prop.getProperty("VIRTUALDEVICEMONITOR").equals("yes")){
            updateRuleList(getStringArrFromVector((Vector)prop.get("selectedVirtualDeviceMonitors")),criteriaID,data,row,"VIRTUALDEVICE","VirtualDeviceMonitorRuleList","MONITORTYPE");
        }
        
        // HARDWAREMONITOR must be present; it is kept as "yes" or "all" and stored as "no"
        // otherwise.
        if(prop.getProperty("HARDWAREMONITOR").equals("yes") || prop.getProperty("HARDWAREMONITOR").equals("all")){
            row.set("HARDWAREMONITOR",prop.getProperty("HARDWAREMONITOR"));
        }else{
            row.set("HARDWAREMONITOR","no");
        }
        
        // These four columns are set straight from the checkbox keys, so an absent key stores null
        // here, while addCriteria stores "no".
        row.set("NCMBACKUP",prop.getProperty("chkConfigBackupFailed"));
        row.set("NCMCONFIGCHANGES",prop.getProperty("chkConfigChangeDown"));
        row.set("NFAALARM",prop.getProperty("chkNFAAlarm"));
        row.set("STORAGEALARM",prop.getProperty("storageAlarm"));
        
        // Old severities are deleted at once and the new ones are staged into data before the
        // update.
        updateNotificationSeverity((String[]) prop.get("notifySeverity"), criteriaID, data, row);
        // updateRow marks the criteria row as changed, so the update call writes it together with
        // every staged child row.
        data.updateRow(row);
        DataAccess.update(data);
    }
    
    /**This function updates the notification severity values here we are calling the deleteNotifcationSeverity()
	 * so that we can add the new values only
	 */
	private void updateNotificationSeverity(String[] notifSeverity, long criteriaID, DataObject data, Row row)
	{
		// Deleting first keeps the severities from piling up, since addNotificationSeverities only
		// inserts.
		deleteNotificationSeverities(criteriaID);
		addNotificationSeverities(data, row,notifSeverity);
	}
    
    private void updateRuleList(String[] rules, long criteriaID, DataObject data, Row row, String rowName, String tableName, String colName)
	{
    	
    	// Without strToLong the values are stored as strings.
    	updateRuleList(rules, criteriaID, data, row, rowName, tableName, colName,false);
	}    	
   
	private void updateRuleList(String[] rules, long criteriaID, DataObject data, Row row, String rowName, String tableName, String colName,boolean strToLong)
	{
		try
		{
			// When deletion fails, no new rows are staged, but the caller still saves the flag
			// column.
			if (!deleteRule(criteriaID,rowName,tableName)) return; 
			if(strToLong)
				addRulesToCriteria(data,row,rules ,tableName ,colName, strToLong);
			else
				addRulesToCriteria(data,row,rules ,tableName ,colName);
			
		}
		catch (Exception e)
		{
			// The stack trace is printed and the update of the other sections goes on.
			e.printStackTrace();
			return;
		}
		
	}
	
	private void updateTrapList(String[] rules, long criteriaID, DataObject data, Row row, String rowName, String tableName, String colName)
	{
		
		try
		{
			// A failed delete prints a message and leaves the old trap rows in place.
			if (!deleteRule(criteriaID,rowName,tableName)) {
				System.out.println("Entering Delete Rule ");
				return; 
			}
			addTrapToCriteria(data,row,rules ,tableName ,colName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		
	}
     
    /**
     * Deletes every row of tableName for the criteria, one DataAccess.delete per row; it returns
     * false on the first failure, and rows already deleted stay deleted.
     */
    public boolean deleteRule(long criteriaID, String rowName, String tableName){
    	boolean flag = true;
    	try{
    		// The service-list loader is the same table-and-criteria lookup used for every rule
    		// table.
    		DataObject dbObj = getServicesListDO(criteriaID,tableName);
    		Iterator itr = dbObj.getRows(tableName);
    		while(itr.hasNext()){
    			Row row = (Row)itr.next();
    			DataAccess.delete(row);
    		}
    	}catch(Exception e){
    		flag = false;
    		e.printStackTrace();
    	}
    	return flag;
    }
    
    /**
     * Replaces the event-log rows: clears them first, then stages either resolved alarm codes
     * (isSelectAll) or rule IDs parsed as Long.
     */
    public void updateEventLogRuleList(String[] rules, long criteriaID, DataObject data, Row row, boolean isSelectAll) { 
    	try{
    		if(!deleteEventLogRule(criteriaID)){
    			return;
    		}
    		if(isSelectAll){
    			addEventLogAlarmCodesToCriteria(data,row,rules);
    		}else{
    			addEventLogRulesToCriteria(data,row,rules);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    /**
     * Clears the syslog rows, then stages the given rule IDs; nothing is staged if the delete
     * fails.
     */
    public void updateSysLogRuleList(String[] rules, long criteriaID, DataObject data, Row row) { 
    	try{
    		if(!deleteSysLogRule(criteriaID)){
    			return;
    		}
    		addSysLogRulesToCriteria(data,row,rules);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Clears the Windows-service rows, then stages the Vector of service IDs.
     */
    public void updateNTServiceList(Vector servVec, long criteriaID, DataObject data, Row row) {
    	try{
    		if(!deleteNTServiceList(criteriaID)){
    			return;
    		}
    		addNTServices(data,row,servVec);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    /**
     * Clears the service rows, then stages the Vector of service IDs.
     */
    public void updateServiceList(Vector servVec, long criteriaID, DataObject data, Row row) {
    	try{
    		if(!deleteServiceList(criteriaID)){
    			return;
    		}
    		addServices(data,row,servVec);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    /**
     * Deletes each EventLogRuleList row of the criteria; false means a delete or the lookup
     * failed.
     */
    public boolean deleteEventLogRule(long criteriaID){
    	boolean flag = true;
    	try{
    		DataObject dbObj = getServicesListDO(criteriaID,"EventLogRuleList");
    		Iterator itr = dbObj.getRows("EventLogRuleList");
    		while(itr.hasNext()){
    			Row row = (Row)itr.next();
    			DataAccess.delete(row);
    		}
    	}catch(Exception e){
    		flag = false;
    		e.printStackTrace();
    	}
    	return flag;
    }
    
    /**
     * Deletes each SysLogNotifyRuleList row of the criteria and reports failure as false.
     */
    public boolean deleteSysLogRule(long criteriaID){
    	boolean flag = true;
    	try{
    		DataObject dbObj = getServicesListDO(criteriaID,"SysLogNotifyRuleList");
    		Iterator itr = dbObj.getRows("SysLogNotifyRuleList");
    		while(itr.hasNext()){
    			Row row = (Row)itr.next();
    			DataAccess.delete(row);
    		}
    	}catch(Exception e){
    		flag = false;
    		e.printStackTrace();
    	}
    	return flag;
    }
    
    /**
     * Deletes each ServiceRuleList row of the criteria and reports failure as false.
     */
    public boolean deleteServiceList(long criteriaID){
    	boolean flag = true;
    	try{
    		DataObject dbObj = getServicesListDO(criteriaID,"ServiceRuleList");
    		Iterator itr = dbObj.getRows("ServiceRuleList");
    		while(itr.hasNext()){
    			Row row = (Row)itr.next();
    			DataAccess.delete(row);
    		}
    	}catch(Exception e){
    		flag = false;
    		e.printStackTrace();
    	}
    	return flag;
    }
    /**
     * Deletes each NTServiceRuleList row of the criteria and reports failure as false.
     */
    public boolean deleteNTServiceList(long criteriaID){
    	boolean flag = true;
    	try{
    		DataObject dbObj = getServicesListDO(criteriaID,"NTServiceRuleList");
    		Iterator itr = dbObj.getRows("NTServiceRuleList");
    		while(itr.hasNext()){
    			Row row = (Row)itr.next();
    			DataAccess.delete(row);
    		}
    	}catch(Exception e){
    		flag = false;
    		e.printStackTrace();
    	}
    	return flag;
    }
    //getting the threshold-enabled monitors associated with a device
    public Properties getAssociatedMonitor(String nameOfTheMO){
    	// clone gives a shallow copy, so the nested per-group Properties are still shared with
    	// DataCollectionForDevice; getThresholdList only reads them.
    	Properties p = (Properties)DataCollectionForDevice.getInstance().getAllDataCollPropsAssociatedWithAgent(nameOfTheMO).clone();
    	return getThresholdList(p,nameOfTheMO);
    }
    /**
     * Builds the map of threshold choices for a device: every key of the "stat" group maps to
     * "checked", and each other enabled group maps name_id to its display name.
     */
    public Properties getThresholdList(Properties p,String deviceName){
        
        Properties prop=new Properties();
        for(Enumeration e=p.keys();e.hasMoreElements();){
            String key=(String)e.nextElement();
            if(key.equals("stat")){
            	Properties tempProp = new Properties();
            	tempProp.setProperty("agent",deviceName);
            	tempProp.setProperty("name","stat");
                Properties availableList=new Properties();
                Properties alreadyDefinedList=new Properties();
                // Thresholds for the "stat" group come from ThresholdSupport for this device, and
                // each threshold key is marked "checked".
                Properties thresProp= ThresholdSupport.getInstance().getMulThresholdProp(tempProp);
                for(Enumeration en=thresProp.keys();en.hasMoreElements();){
                    String thresKey=(String)en.nextElement();
                    prop.put(thresKey,"checked");
                }
               continue;
            }
            Properties grpProp=(Properties)p.get(key);
            String vendor = grpProp.getProperty("Vendor");
            // Groups from three add-on vendors are skipped, since their monitors have their own
            // rule lists.
            if(vendor!=null && (vendor.equals("MSExchange") || vendor.equals("MSSQL") || vendor.equals("Active Directory") )) continue;
            // A missing THRESHOLDENABLED value throws NullPointerException here; only the exact
            // string "true" passes.
            if(!((String)grpProp.getProperty("THRESHOLDENABLED")).equals("true")) continue;
            	// The key joins name and id with an underscore, so a group named CPU with id 3
            	// becomes "CPU_3".
            	prop.put((String)grpProp.getProperty("name")+"_"+grpProp.getProperty("id"),grpProp.getProperty("DISPLAYNAME"));
            
            
        }
        return prop;
    }

    
    /**
     * Lists the managed interfaces under a device, keyed by ifIndex, each value a Properties of
     * ifIndex, name and displayName; returns null if the query fails before any row.
     */
    public Properties getIntfListFromDevice(OpManagerObject obj){
        PreparedStatement stmt=null;
        ResultSet rs = null;
        Properties retProp=null;
        try{
            String query="";
            // Interfaces are found through IpAddress rows whose PARENTNODE is the device name, and
            // only managed objects are kept.
            query="select SnmpInterface.IFINDEX,ManagedObject.NAME,ManagedObject.DISPLAYNAME from ManagedObject,IpAddress,SnmpInterface where ManagedObject.NAME=IpAddress.NAME AND ManagedObject.managed='true' AND IpAddress.NAME=SnmpInterface.NAME AND IpAddress.PARENTNODE=? order by SnmpInterface.IFINDEX";
            stmt=ConnectionPool.getInstance().getConnection().prepareStatement(query);
            stmt.setString(1,obj.getName());
            rs=stmt.executeQuery();
            retProp=new Properties();
            while(rs.next()){
                Properties rowProp=new Properties();
                String ifIndex=rs.getString(1);
                rowProp.setProperty("ifIndex",ifIndex);
                String name=rs.getString(2);
                rowProp.setProperty("name",name);
                String displayName=rs.getString(3);
                rowProp.setProperty("displayName",displayName);
                // Two interfaces with the same ifIndex share one key, so the later row replaces
                // the earlier one.
                retProp.put(ifIndex,rowProp);
            }
            
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return retProp;
    }
    
    /**
     * Copies the keys, not the values, of a Properties into an array in Hashtable order; a
     * non-String key throws ClassCastException.
     */
    public String[] getStringArrFromProps(Properties prop)
    {
    	String[] result = new String[prop.size()];
        int i = 0;
        for(Enumeration e=prop.keys();e.hasMoreElements();){
            result[i]=(String)e.nextElement();
            i++;
        }
        return result;
    }
    public String[] getStringArrFromVector(Vector v)
    {
    	// A null Vector throws here; every element must be a String.
    	String[] result = new String[v.size()];
        int i = 0;
        for(Enumeration e=v.elements();e.hasMoreElements();){
            result[i]=(String)e.nextElement();
            i++;
        }
        return result;
    }
    
    /**
     * Collects the probe group IDs stored for a criteria and expands them to probe IDs through
     * IPSLADBUtil; no rows give an empty Vector, and a failure gives null.
     */
    public Vector getIPSLARuleList(DataObject dataObj) {
        Vector<Long> probeIds = null;
        try{
            Long probeGroupIds[];
            int size = dataObj.size("IPSLAMonitorRuleList");
            if(size == 0){
                return new Vector<Long>();
            }
            probeGroupIds = new Long[size];
            int i=0;
            Iterator<Row> ite = dataObj.getRows("IPSLAMonitorRuleList");
            while(ite.hasNext()){
                // PROBEGROUP_ID is cast to Long; the array is sized from the row count, so exactly
                // one slot is filled per row.
                probeGroupIds[i++] = (Long)ite.next().get("PROBEGROUP_ID");
            } 
            probeIds = IPSLADBUtil.getInstance().getAllProbeIds(probeGroupIds);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return probeIds;
    }  
    
    /**
     * For each selected template ID and each selected device, finds ProcessDetails rows that match
     * the template's fields on that device and collects the first matching row's ID as a string.
     */
    public Vector getassoProcessmonitor(HttpServletRequest request) {
    	Vector provector = new Vector();
    	try {
    		String[] selectedTemplates = (String[])request.getParameterMap().get("processmonitor");
    		String[] assoDevList = (String[])request.getParameterMap().get("selectedDevicesStr");
    		
    		DataObject tempDO = null;
    		tempDO = new WritableDataObject();
    		Row tempRow = null;
    		
    		DataObject assoDO = null;
    		Row assoRow = null;
    		if(selectedTemplates!=null && selectedTemplates.length>0)
    		{
				for(int i=0;i<selectedTemplates.length;i++)
				{
					// Template IDs are parsed as Long; a non-numeric value throws, and the IDs
					// collected so far are returned.
					tempDO = DataAccess.get("ProcessTemplates", new Criteria(new Column("ProcessTemplates","TID"), Long.valueOf(selectedTemplates[i]), 0));
					if(!tempDO.isEmpty())
					{
						tempRow = tempDO.getRow("ProcessTemplates");
						// The device list is needed whenever templates are selected, since its
						// length is read without a null check.
						for(int j=0;j<assoDevList.length;j++)
						{
							// All six template fields must equal the process row's values, and the
							// device must match too.
							assoDO = DataAccess.get("ProcessDetails", new Criteria(new Column("ProcessDetails","DEVICEID"), assoDevList[j], 0)
															.and(new Column("ProcessDetails","PROCESSNAME"), tempRow.get("TEMPLATENAME"), 0)
															.and(new Column("ProcessDetails","EXECUTABLEPATH"), tempRow.get("EXECUTABLEPATH"), 0)
															.and(new Column("ProcessDetails","ARGUMENTS"), tempRow.get("ARGUMENTS"), 0)
															.and(new Column("ProcessDetails","MATCHPATH"), tempRow.get("MATCHPATH"), 0)
															.and(new Column("ProcessDetails","MATCHARGS"), tempRow.get("MATCHARGS"), 0)
															.and(new Column("ProcessDetails","PROTOCOL"), tempRow.get("PROTOCOL"), 0));
							if(!assoDO.isEmpty())
							{
								assoRow = assoDO.getRow("ProcessDetails");
								// Only the first matching row counts per device and template, so
								// one template can add at most one ID per device.
								provector.add(assoRow.get("ID").toString());
							}
						}
					}
				}
    		}
    	} catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return provector;
    }
    
    /**
     * Returns, for every process template, TID mapped to "checked" when some process in prolist
     * matches all the template's fields, and to "" otherwise.
     */
    public Properties setassoProcessmonitor(Vector prolist) {
    	Properties provector = new Properties();
    	try {
    		DataObject assoDO = null;
    		Row assoRow = null;
    		
    		
    		DataObject procDO = null;
    		Row tempRow = null;
    		Iterator ite1 = null;
    		
    		procDO = new WritableDataObject();
    		// The WritableDataObject created just above is replaced by the templates DataObject
    		// returned here.
    		procDO = ProcessMonitorDBUtil.getInstance().getProcessTemplatesDO();
    		if(!procDO.isEmpty()){
                ite1 = procDO.getRows("ProcessTemplates");
                while (ite1.hasNext()) {
                	tempRow = (Row) ite1.next();
                	
					assoDO = DataAccess.get("ProcessDetails", new Criteria(new Column("ProcessDetails","PROCESSNAME"), tempRow.get("TEMPLATENAME"), 0)
							.and(new Column("ProcessDetails","EXECUTABLEPATH"), tempRow.get("EXECUTABLEPATH"), 0)
							.and(new Column("ProcessDetails","ARGUMENTS"), tempRow.get("ARGUMENTS"), 0)
							.and(new Column("ProcessDetails","MATCHPATH"), tempRow.get("MATCHPATH"), 0)
							.and(new Column("ProcessDetails","MATCHARGS"), tempRow.get("MATCHARGS"), 0)
							.and(new Column("ProcessDetails","PROTOCOL"), tempRow.get("PROTOCOL"), 0)
							.and(new Criteria(new Column("ProcessDetails","ID"), (String[])prolist.toArray(new String[prolist.size()]), 8)));
					if(!assoDO.isEmpty())
					{
						// The key is the TID as a string, so callers can look up each template on
						// the form.
						provector.put(tempRow.get("TID").toString(),"checked");
					}
					else
					{
						provector.put(tempRow.get("TID").toString(),"");
					}
                }
    		}
    	} catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return provector;
    }
    
    /**
     * Maps a script poll ID to its graph ID through GRAPHTOPOLLMAP; returns "" when no mapping
     * exists or when any step fails.
     */
    public String getGraphIDofScriptPollID(String pollOrGraphID)
    {
    	String toRet = "";
    	try
    	{
    		Criteria c3 = null;  
    		SelectQuery sqi = new SelectQueryImpl(new Table("GRAPHTOPOLLMAP"));
    		sqi.addSelectColumn(new Column("GRAPHTOPOLLMAP", "*"));
    		// A non-numeric pollOrGraphID throws NumberFormatException, which is caught, and "" is
    		// returned.
    		c3 = new Criteria(new Column("GRAPHTOPOLLMAP", "POLLID"), Long.valueOf(Long.parseLong(pollOrGraphID)), 0);
    		sqi.setCriteria(c3);
    		DataObject dataObj = DataAccess.get(sqi);
    		if(dataObj.isEmpty())
    		{
    			return toRet;
    		}
    		// getRow takes the first GRAPHTOPOLLMAP row when several rows share the poll ID.
    		Row grphToPollRow = dataObj.getRow("GRAPHTOPOLLMAP");
    		return grphToPollRow.get("GRAPHID").toString();
    	}
    	catch (Exception excep){
			excep.printStackTrace();
    	}
		return toRet;
    }
}
