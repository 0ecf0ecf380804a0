/*
 * Reads and writes status-poll settings for each device type, and the per-severity device polling
 * thresholds. The file-based pair works as a round trip. getStatusPollSettings asks the
 * RequestDispatcher for the contents of the intervals file and turns them, through getFileValues,
 * into a Hashtable whose keys are upper-case type names (plus mixed-case Firewall and Wireless)
 * and whose values hold MONITOR and INTERVAL in minutes. setProperties turns such a Hashtable back
 * into seconds, rewrites the file and dispatches the data together with the PO names. The category
 * methods go through CategoryHandler, and the polling-configuration methods read and write the
 * DevicePollingConfigurations rows keyed by SEVERITY 1, 2 and 3.
 */
package com.adventnet.me.opmanager.server.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.category.CategoryObject;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Only static helpers with no mutable state, so calls from different threads share nothing here
 * beyond the file and the table they touch.
 */
public class StatusPollUtil
{
    /**
     * PO names sent under PO_NAMES by setProperties, each keyed by the file-side type name
     * (Server, Switch and so on) it belongs to.
     */
    private static final String SERVERS_PO= "OpManagerServerObjectStatusPoll";
    private static final String SWITCHES_PO= "OpManagerSwitchObjectStatusPoll";
    private static final String PRINTERS_PO= "OpManagerPrinterObjectStatusPoll";
    private static final String ROUTERS_PO= "OpManagerRouterObjectStatusPoll";
    private static final String DESKTOPS_PO= "OpManagerDesktopObjectStatusPoll";
    private static final String UPS_PO = "OpManagerUPSObjectStatusPoll";
    private static final String FIREWALL_PO = "OpManagerFirewallObjectStatusPoll";    
    private static final String WIRELESS_PO = "OpManagerWirelessObjectStatusPoll";
    private static final String DC_PO = "OpManagerDCObjectStatusPoll";

    
    /**
     * Dispatches a read request naming the intervals file and expects a Properties reply holding
     * the parsed file under FileContents; when that entry is absent the hard-coded defaults are
     * returned instead of an empty table.
     */
    public static Hashtable getStatusPollSettings() throws Exception{
    RequestDispatcher req = RequestDispatcher.getInstance();
    int requestid = 109;
    Properties props = new Properties();
    props.setProperty("FileName", "./conf/statuspollintervals.conf"); 
    Properties props1 = (Properties)req.getResultForRequest(props, requestid,1);
    Properties savedValues = (Properties) props1.get("FileContents");
    if(savedValues==null)return getDefaultValues();
    return getFileValues(savedValues);
    
    }

    /**
     * Builds the fallback table: nine device types, each monitored with an interval of 3, in the
     * same minute unit that getFileValues produces. The Hashtable keys must match the ones
     * setProperties looks up, because that method reads every one of them.
     */
    public static Hashtable getDefaultValues(){
    Properties serverProps = new Properties();
    Properties routerProps = new Properties();
    Properties desktopProps = new Properties();
    Properties printerProps = new Properties();
    Properties switchProps = new Properties();
    Properties upsProps = new Properties();
    Properties firewallProps = new Properties();    
    Properties wirelessProps = new Properties();
    Properties dcProps = new Properties();
    
    Hashtable Hash = new Hashtable();
    serverProps.setProperty("MONITOR","true");
    serverProps.setProperty("INTERVAL","3");
    
    Hash.put("SERVER",serverProps);

    dcProps.setProperty("MONITOR","true");
    dcProps.setProperty("INTERVAL","3");

    Hash.put("DOMAINCONTROLLER",dcProps);
    
    routerProps.setProperty("MONITOR","true");
    routerProps.setProperty("INTERVAL","3");
    
    Hash.put("ROUTER",routerProps);
    
    printerProps.setProperty("MONITOR","true");
    printerProps.setProperty("INTERVAL","3");
    
    Hash.put("PRINTER",printerProps);
    
    desktopProps.setProperty("MONITOR","true");
    desktopProps.setProperty("INTERVAL","3");
    
    Hash.put("DESKTOP",desktopProps);
    
    switchProps.setProperty("MONITOR","true");
    switchProps.setProperty("INTERVAL","3");
    
    Hash.put("SWITCH",switchProps);
    
    upsProps.setProperty("MONITOR","true");
    upsProps.setProperty("INTERVAL","3");

    Hash.put("UPS",upsProps);

    firewallProps.setProperty("MONITOR","true");
    firewallProps.setProperty("INTERVAL","3");

    // Firewall and Wireless are stored mixed-case, unlike the other keys, and getFileValues and
    // setProperties use the same spelling.
    Hash.put("Firewall",firewallProps);
    
    wirelessProps.setProperty("MONITOR","true");
    wirelessProps.setProperty("INTERVAL","3");
    Hash.put("Wireless",wirelessProps);
    
    return Hash;
    }
    
    /**
     * Maps the file-side type names (Server, DomainController, Printer and so on) to the table
     * keys and converts each interval from seconds to minutes. Only types present in props appear
     * in the result; missing ones are not filled with defaults, and unknown names are skipped. A
     * null props gives an empty Hashtable.
     */
    public static Hashtable getFileValues(Properties props){
    String type=null;
    Properties serverProps = new Properties();
    Properties routerProps = new Properties();
    Properties desktopProps = new Properties();
    Properties printerProps = new Properties();
    Properties switchProps = new Properties();
    Properties upsProps = new Properties();
    Properties firewallProps = new Properties();    
    Properties wirelessProps = new Properties();
    Properties dcProps = new Properties();    
    
    String prop = null; 
    String vval = null;
    String enabled = null;
    String changed = null;
    
    Hashtable hash = new Hashtable();
    if(props != null)
        {
            Enumeration en = props.propertyNames();
            while(en.hasMoreElements())
            {
            type = (String)en.nextElement();
            prop = props.getProperty(type);
            // Guards against an entry whose key or value cannot be read as a string property.
            if(type != null && prop != null)
            {
               OpManagerLogger.printLog(4,type+" "+props) ;
               // each entry is "enabled,interval in seconds,changed"; intervals are returned in minutes
               StringTokenizer token = new StringTokenizer(prop, ",");
               // An entry with fewer than three comma-separated fields makes nextToken throw
               // NoSuchElementException, and that exception leaves this method uncaught.
               enabled = token.nextToken().toString();
               vval = token.nextToken().toString();
               changed = token.nextToken().toString();
            // The names are compared case-sensitively with the file-side spelling. The checks are
            // separate ifs rather than else-ifs, but the names differ, so at most one branch runs
            // per entry.
            if(type.equals("Server"))
            {
                serverProps.setProperty("MONITOR",enabled);
                // The division is integer division, so "300" becomes 5, "90" becomes 1 and "30"
                // becomes 0. A value that is not a number throws NumberFormatException.
                serverProps.setProperty("INTERVAL",""+(new Long(vval).longValue()/60)+"");
                hash.put("SERVER",serverProps);
            }
            if(type.equals("DomainController"))
            {
                dcProps.setProperty("MONITOR",enabled);
                dcProps.setProperty("INTERVAL",""+(new Long(vval).longValue()/60)+"");
                hash.put("DOMAINCONTROLLER",dcProps);
            }
            if(type.equals("Printer"))
            {
                printerProps.setProperty("MONITOR",enabled);
                printerProps.setProperty("INTERVAL",""+(new Long(vval).longValue()/60)+"");
                hash.put("PRINTER",printerProps);
            }
            if(type.equals("Router"))
            {
                routerProps.setProperty("MONITOR",enabled);
                routerProps.setProperty("INTERVAL",""+(new Long(vval).longValue()/60)+"");
                hash.put("ROUTER",routerProps);
            }
            if(type.equals("Desktop"))
            {
                desktopProps.setProperty("MONITOR",enabled);
                desktopProps.setProperty("INTERVAL",""+(new Long(vval).longValue()/60)+"");
                hash.put("DESKTOP",desktopProps);
            }
            if(type.equals("Switch"))
            {
               OpManagerLogger.printLog(4,"Inside switch") ;
               OpManagerLogger.printLog(4,enabled+" "+vval);
               switchProps.setProperty("MONITOR",enabled);
               switchProps.setProperty("INTERVAL",""+(new Long(vval).longValue()/60)+"");
               hash.put("SWITCH",switchProps);
            }
            if(type.equals("UPS"))
            {
                upsProps.setProperty("MONITOR",enabled);
                upsProps.setProperty("INTERVAL",""+(new Long(vval).longValue()/60)+"");
                hash.put("UPS",upsProps);
            }
            if(type.equals("Firewall"))
            {
                firewallProps.setProperty("MONITOR",enabled);
                firewallProps.setProperty("INTERVAL",""+(new Long(vval).longValue()/60)+"");
                hash.put("Firewall",firewallProps);
            }
            if(type.equals("Wireless")){
                wirelessProps.setProperty("MONITOR",enabled);
                wirelessProps.setProperty("INTERVAL",""+(new Long(vval).longValue()/60)+"");
                hash.put("Wireless",wirelessProps);
            }
            }

            } 
        }
        return hash;
    }
    
    /**
     * Needs all nine keys in Hash, each with an INTERVAL that parses as a long, or the lookups
     * throw. Each entry is written as MONITOR, INTERVAL times 60, and CHANGED, so an INTERVAL of
     * "5" is stored as 300 seconds, which getFileValues turns back into 5.
     */
    public static void setProperties(Hashtable Hash){
    RequestDispatcher req = RequestDispatcher.getInstance();
        Properties props = new Properties();
        Properties props1 = new Properties();
        props1 = (Properties)Hash.get("SERVER");
        props.setProperty("Server",props1.get("MONITOR")+","+new Long((String)props1.get("INTERVAL")).longValue()*60+","+props1.get("CHANGED"));
        props1 = (Properties)Hash.get("DOMAINCONTROLLER");
        props.setProperty("DomainController",props1.get("MONITOR")+","+new Long((String)props1.get("INTERVAL")).longValue()*60+","+props1.get("CHANGED"));
        props1 = (Properties)Hash.get("ROUTER");
        props.setProperty("Router",props1.get("MONITOR")+","+new Long((String)props1.get("INTERVAL")).longValue()*60+","+props1.get("CHANGED")); 
        props1 = (Properties)Hash.get("SWITCH");
        props.setProperty("Switch",props1.get("MONITOR")+","+new Long((String)props1.get("INTERVAL")).longValue()*60+","+props1.get("CHANGED"));
        props1 = (Properties)Hash.get("DESKTOP");
        props.setProperty("Desktop",props1.get("MONITOR")+","+new Long((String)props1.get("INTERVAL")).longValue()*60+","+props1.get("CHANGED")); 
        props1 = (Properties)Hash.get("PRINTER");
        props.setProperty("Printer",props1.get("MONITOR")+","+new Long((String)props1.get("INTERVAL")).longValue()*60+","+props1.get("CHANGED")); 
        props1 = (Properties)Hash.get("UPS");
        props.setProperty("UPS",props1.get("MONITOR")+","+new Long((String)props1.get("INTERVAL")).longValue()*60+","+props1.get("CHANGED")); 
        props1 = (Properties)Hash.get("Firewall");
        props.setProperty("Firewall",props1.get("MONITOR")+","+new Long((String)props1.get("INTERVAL")).longValue()*60+","+props1.get("CHANGED"));
        props1 = (Properties)Hash.get("Wireless");
        props.setProperty("Wireless",props1.get("MONITOR")+","+new Long((String)props1.get("INTERVAL")).longValue()*60+","+props1.get("CHANGED"));
        
        OpManagerLogger.printLog(4, "Printing props "+props);
        Properties reqProps = new Properties();
        // The file is written before the dispatch. A write failure is only printed, and the
        // request below is still sent with the same data.
        try
            {
                File propsFile = new File("./conf/statuspollintervals.conf");
                try (FileOutputStream fos = new FileOutputStream(propsFile))
                {
                    // The text here is written as the header comment line of the properties file.
                    props.save(fos, "Saved Statuspoll Settings for device types");
                }
            }
            catch(Exception xpp)
            {
                xpp.printStackTrace();
            }
        // DATA carries the same seconds-based entries that were just written to the file.
        reqProps.put("DATA",props);
        
        // Lets the receiver of the request pair each DATA key with its PO name, so both tables
        // must use identical type keys.
        Properties poNames=new Properties();
        poNames.setProperty("Server", SERVERS_PO);
        poNames.setProperty("DomainController", DC_PO);
        poNames.setProperty("Switch", SWITCHES_PO);
        poNames.setProperty("Printer", PRINTERS_PO);
        poNames.setProperty("Router", ROUTERS_PO);
        poNames.setProperty("Desktop", DESKTOPS_PO);
        poNames.setProperty("UPS", UPS_PO);
        poNames.setProperty("Firewall", FIREWALL_PO);
        poNames.setProperty("Wireless", WIRELESS_PO);
        reqProps.put("PO_NAMES", poNames);
        try
        {
         // Dispatch failures are printed and not rethrown. The method is void, so a caller cannot
         // tell whether the settings took effect.
         req.getResultForRequest(reqProps,213,1);
        }
        catch (Exception e)
        {
         e.printStackTrace();
        }
    
    
    }
    
    /**
     * Builds one Properties per category known to CategoryHandler, holding poll state, interval in
     * minutes (seconds divided by 60, truncated), a display name resolved through
     * NmsUtil.GetString, the category name and an icon file name. If anything throws, the list
     * built so far is returned.
     */
    public static ArrayList getStatusPollDetails()
    {
        ArrayList<Properties> cateList=new ArrayList<Properties>();
        
        try
        {
            CategoryHandler cateHandle=CategoryHandler.getInstance();
            CategoryObject cateObj=null;
            Properties prop=null;
            String categoryName="";
            
            Iterator it=cateHandle.getAllCategoriesInfo().iterator();
            while(it.hasNext())
            {
                cateObj= (CategoryObject)it.next();
                categoryName=cateObj.getName();
                prop=new Properties();
                // The entry is added before it is filled, so if a later setter throws, the
                // returned list ends with a partly filled entry.
                cateList.add(prop);
                prop.setProperty("MONITOR",String.valueOf(cateObj.getIsPollEnabled()));
                prop.setProperty("INTERVAL",String.valueOf(cateObj.getPollInterval()/60));
                prop.setProperty("CatDispName",NmsUtil.GetString(String.valueOf(cateObj.getMapDisplay())));
                prop.setProperty("CategoryName",categoryName);
                // Lower-casing happens only after CategoryName has been stored, so that property
                // keeps the category's own case while the icon checks compare lower-case text.
                categoryName=categoryName.toLowerCase();
                
                // The double negation is true only for router, server or printer, which get a
                // plural icon name such as set_status_poll_routers.gif.
                if ( !(!categoryName.equals("router")&&!categoryName.equals("server")&&!categoryName.equals("printer")))
                {
                    prop.setProperty("iconName","set_status_poll_"+categoryName+"s.gif");
                }                            
                else if((!categoryName.equals("ups"))&&(!categoryName.equals("firewall"))&&(!categoryName.equals("wireless"))&&(!categoryName.equals("desktop"))&&(!categoryName.equals("switch"))&&(!categoryName.equals("domaincontroller"))&&(!categoryName.equals("loadbalancer"))&&(!categoryName.equals("wanaccelerator")))
                {
                    // Any category outside both lists, such as a user-defined one, shares the
                    // desktop icon.
                    prop.setProperty("iconName","set_status_poll_desktop.gif");
                }
                else
                {
                    // The listed categories use their own singular name, for example
                    // set_status_poll_ups.gif or set_status_poll_domaincontroller.gif.
                    prop.setProperty("iconName","set_status_poll_"+categoryName+".gif");
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    return cateList;
    }
    
    
    /**
     * Each map key is passed to modifyPollProps as the category name, and its value must be a
     * Properties object. Empty Properties are skipped. The first exception, including a cast
     * failure or a null value, stops the loop and returns false, and categories modified before it
     * stay modified.
     */
    public static boolean saveStatusPollDetails(Map reqMap)
    {
        try
        {
            CategoryHandler cateHandle=CategoryHandler.getInstance();
            String key=null;
            Properties props=null;
            Iterator it=reqMap.keySet().iterator();
            while(it.hasNext())
            {
                key=(String)it.next();
                props=(Properties)reqMap.get(key);
                if(!props.isEmpty())
                {
                    cateHandle.modifyPollProps(key,props);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;       
        }
    return true;
    }
    
    /**
     * Collects the three severity rows into flat keys: SEVERITY 1 fills the critical keys, 2 the
     * trouble keys and 3 the attention keys. Other severities are ignored, and a missing row
     * leaves its keys absent. Poll counts are stored as boxed Integers and messages are resolved
     * through NmsUtil.GetString. On an exception the entries gathered so far are returned.
     */
    public static Map getDevicePollingConfigurations()
    {
        Map devicePollingMap = new HashMap();
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("DevicePollingConfigurations"));
            sq.addSelectColumn(new Column("DevicePollingConfigurations","*"));
            DataObject dataObj = DataAccess.get(sq);
            Iterator it = dataObj.getRows("DevicePollingConfigurations");
            while(it.hasNext())
            {
                Row row = (Row)it.next();
                int severity = ((Integer) row.get("SEVERITY")).intValue();
                switch(severity)
                {
                    case 1:
                        devicePollingMap.put("criticalPollCount",((Integer) row.get("POLLCOUNT")).intValue());
                        devicePollingMap.put("criticalMsg",NmsUtil.GetString((String) row.get("ALERTMESSAGE")));
                        break;
                    case 2:
                        devicePollingMap.put("troublePollCount",((Integer) row.get("POLLCOUNT")).intValue());
                        devicePollingMap.put("troubleMsg",NmsUtil.GetString((String) row.get("ALERTMESSAGE")));
                        break;
                    case 3:
                        devicePollingMap.put("attentionPollCount",((Integer) row.get("POLLCOUNT")).intValue());
                        devicePollingMap.put("attentionMsg",NmsUtil.GetString((String) row.get("ALERTMESSAGE")));
                        break;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return devicePollingMap;
    }
    
    /**
     * Loads every row once, then updates or adds the row for each severity in the order critical,
     * trouble, attention, which differs from the parameter order. All three changes are persisted
     * by the single update at the end.
     */
    public static boolean updateDevicePollingConfigurations(int attentionPoll,int troublePoll,int criticalPoll,
                                                            String attentionMsg,String troubleMsg,String criticalMsg)
    {
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("DevicePollingConfigurations"));
            sq.addSelectColumn(new Column("DevicePollingConfigurations","*"));
            DataObject dataObj = DataAccess.get(sq);
            // Selects the row whose SEVERITY is 1 from the rows already loaded into dataObj.
            Criteria crit1 = new Criteria(new Column("DevicePollingConfigurations","SEVERITY"),1,0);
            Row criticalRow = dataObj.getRow("DevicePollingConfigurations",crit1);
            if(criticalRow != null)
            {
                criticalRow.set("POLLCOUNT",criticalPoll);
                // The critical message is always overwritten, whatever the poll count.
                criticalRow.set("ALERTMESSAGE",criticalMsg);
                dataObj.updateRow(criticalRow);
            }
            else
            {
                Row rowToAdd = new Row("DevicePollingConfigurations");
                rowToAdd.set("SEVERITY",1);
                rowToAdd.set("POLLCOUNT",criticalPoll);
                rowToAdd.set("ALERTMESSAGE",criticalMsg);
                dataObj.addRow(rowToAdd);
            }
            
            Criteria crit2 = new Criteria(new Column("DevicePollingConfigurations","SEVERITY"),2,0);
            Row troubleRow = dataObj.getRow("DevicePollingConfigurations",crit2);
            if(troubleRow != null)
            {
                troubleRow.set("POLLCOUNT",troublePoll);
                // A poll count of -1 keeps the existing trouble message while still storing -1 as
                // the count.
                if(troublePoll != -1)
                {
                    troubleRow.set("ALERTMESSAGE",troubleMsg);
                }
                dataObj.updateRow(troubleRow);
            }
            else
            {
                Row rowToAdd = new Row("DevicePollingConfigurations");
                rowToAdd.set("SEVERITY",2);
                rowToAdd.set("POLLCOUNT",troublePoll);
                // A newly added row always takes the supplied message, even when the count is -1.
                rowToAdd.set("ALERTMESSAGE",troubleMsg);
                dataObj.addRow(rowToAdd);
            }
            
            Criteria crit3 = new Criteria(new Column("DevicePollingConfigurations","SEVERITY"),3,0);
            Row attentionRow = dataObj.getRow("DevicePollingConfigurations",crit3);
            if(attentionRow != null)
            {
                attentionRow.set("POLLCOUNT",attentionPoll);
                // As with trouble, -1 leaves the stored attention message untouched.
                if(attentionPoll != -1)
                {
                    attentionRow.set("ALERTMESSAGE",attentionMsg);
                }
                dataObj.updateRow(attentionRow);
            }
            else
            {
                Row rowToAdd = new Row("DevicePollingConfigurations");
                rowToAdd.set("SEVERITY",3);
                rowToAdd.set("POLLCOUNT",attentionPoll);
                rowToAdd.set("ALERTMESSAGE",attentionMsg);
                dataObj.addRow(rowToAdd);
            }
            // The rows changed or added on dataObj are written back here in one call. If this call
            // or any step before it throws, the method returns false.
            DataAccess.update(dataObj);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
   
}
