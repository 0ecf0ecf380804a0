/*
 * Ranks the processes on a monitored device by CPU or memory use and turns the top entries into
 * maps and short text summaries. Three collection paths feed the same output shape: SNMP table
 * walks (getProcesses), CLI commands for Linux, Solaris, IBM AIX and HP-UX (getProcessesUsingCLI),
 * and WMI queries for Microsoft hosts (getProcessesUsingWMI, getResultForWin2k). Every path builds
 * a LinkedHashMap keyed by process ID whose values are Properties holding ProcID, ProcName and
 * usually Usage, and getStringFromMap or getTopThreeStringFromMap then flattens that map into
 * "name - usage%" text. The instance fields nf and cmd are shared between calls, and
 * getProcessesUsingCLI must set cmd before processOutputs reads it.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.hostresource.HostResourceUtil;
import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.applnfw.datacollection.server.PerformDataCollectionIfc;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Normally reached through getInstance. Its constructor waits until the TopoAPI service is
 * registered, so it must not be built before that service exists.
 */
public class ProcessUtil {

         /**
          * Filled only by the constructor's wait loop and cleared by releaseResources; lookups go
          * through NmsUtil in getOpManagerObject instead.
          */
         private TopoAPI topoApi;
         /**
          * Static and set again by each constructor call, so it becomes usable again after
          * releaseResources once a new instance is built.
          */
         private static HostResourceUtil hrUtil = null;
         private static ProcessUtil procUtil = null;
         /**
          * Shared formatter for every percentage produced here; it starts at three fraction digits
          * but drops to two for good after the HP-UX memory conversion runs.
          */
         NumberFormat nf;
         /**
          * Command text set by getProcessesUsingCLI and read again by processOutputs as the key
          * into the output table; it keeps its value between calls.
          */
         String cmd=null;
         
         /**
          * Builds the shared instance lazily on first call; after releaseResources clears
          * procUtil, the next call builds a new one.
          */
         public static ProcessUtil getInstance()
         {
                  if(procUtil==null)
                           procUtil = new ProcessUtil();
                  return procUtil;
         }
         
         /**
          * Blocks the caller until the TopoAPI service can be looked up, polling every 100 ms, and
          * then prepares the shared formatter and host-resource helper.
          */
         public ProcessUtil()
         {
        	 // The loop has no limit, so construction never returns while the TopoAPI service is
        	 // missing; an interrupted sleep is ignored and polling goes on.
        	 while(topoApi== null)
        	 {
        		 topoApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        		  try
        		  {
        			  Thread.sleep(100);
        		  }
        		  catch(Exception ex)
        		  {
        			  
        		  }
        	 }
        	 nf = NumberFormat.getInstance();
        	 // Three fraction digits means, for example, 9.765625 is rendered as 9.766.
        	 nf.setMaximumFractionDigits(3);
        	 hrUtil = HostResourceUtil.getInstance();
         }
         
         /**
          * Collects the process table over SNMP, reads total memory and returns at most cnt rows
          * as a map. It returns null when the table walk gives no rows.
          */
         public LinkedHashMap getProcesses( String deviceName, Properties diagProp, int cnt){
                  // SORTBYCOLUMN decides in processResult how the third column is read:
                  // "CPU_Usage" keeps it as it is, "Mem_Usage" converts it to a percentage of
                  // total memory.
                  String sortBy = diagProp.getProperty("SORTBYCOLUMN");
                  Properties cpuProp = new Properties();                 

                  String[][] result = getValuesFromDevice(deviceName, diagProp);
                  
                  // OID5 holds the total-memory OID, read separately from the three column OIDs
                  // OID1 to OID3.
                  String oidMem = diagProp.getProperty("OID5");	
                  String totalMemoryinKB=getTotalMemory(deviceName, oidMem);
                  long longMemVal=0;
                  // An SNMP reply may come back as the text "NULL"; that and a null reply both
                  // leave longMemVal at 0, which keeps every memory percentage at "0".
                  if ( totalMemoryinKB!=null && !totalMemoryinKB.equalsIgnoreCase("NULL")) {
                               longMemVal=Long.parseLong(totalMemoryinKB.trim());
                  }
                  if (result!=null && result.length!= 0){
                           // The rows are ordered by TheStringArrayComparator before processResult
                           // keeps only the first cnt of them, so that comparator decides which
                           // processes count as top.
                           Arrays.sort(result, new TheStringArrayComparator());
                           LinkedHashMap lhm = processResult(result, longMemVal, sortBy, cnt);
                           return lhm;
                           }
                  return null;
         }
         
          /**
           * Converts the first cnt rows of an already sorted SNMP table into the map format. Each
           * row is read as ID, name and raw usage value.
           */
          public LinkedHashMap processResult(String[][] result, long longMemVal, String sortBy, int cnt){
                  LinkedHashMap lhm = new LinkedHashMap();
                  
                  int len = result.length;
                  // A cnt larger than the table simply returns every row; a cnt of 0 or less
                  // returns an empty map.
                  if (len > cnt){
                           len = cnt;
                  }

                  for(int i=0; i<len ; i++)
                  {
                           Properties resultProp = new Properties();
                           resultProp.put("ProcID", result[i][0]);
                           resultProp.put("ProcName", result[i][1]);
                           String cpuPerc = "";
                           String memPerc="";
                           long resVal=0;
                           String finVal = "0";
                           // For any sortBy other than the two known values, the row is stored
                           // without a Usage key; getStringFromMap then fails to parse that entry
                           // and leaves it out of the text.
                           if (sortBy!=null && sortBy.equals("CPU_Usage")) {
                                    cpuPerc = result[i][2];
                                    resultProp.put("Usage", cpuPerc);
                           }
                           else if (sortBy!=null && sortBy.equals("Mem_Usage")) {
                                    memPerc = result[i][2];
                                    // The memory column must be a whole number here; a decimal or
                                    // non-numeric value throws NumberFormatException out of this
                                    // method.
                                    resVal = Long.parseLong(memPerc.trim());
                                    if (resVal>0 && longMemVal>0) {
                                             // Usage in KB times 100 over total KB; for example
                                             // 2048 KB on an 8192 KB device gives 2048*100/8192 =
                                             // "25". If either value is 0, finVal stays "0".
                                             finVal=nf.format((double)(resVal*100)/(double)longMemVal);
                                    }
                                    resultProp.put("Usage", finVal);
                           }
                           // Keyed by process ID, so a later row with the same ID replaces the
                           // earlier one while keeping the original insertion position.
                           lhm.put(result[i][0], resultProp);
                  }
                  return lhm;
         }

         
         /**
          * Walks the three column OIDs from diagProp in one request and returns the rows as
          * strings, one inner array per row, with the columns in OID1, OID2, OID3 order.
          */
         public String[][] getValuesFromDevice(String deviceName, Properties diagProp){

                  String[] oids = new String[3];
                  oids[0] = diagProp.getProperty("OID1");
                  oids[1] = diagProp.getProperty("OID2");
                  oids[2] = diagProp.getProperty("OID3");
                  
                  SnmpTarget target = null;
                  target = getTarget(deviceName);

                  target.setObjectIDList(oids);
                  String[][] firstResult = target.snmpGetAllList();
                  // Resources are released right after the walk; if snmpGetAllList throws, this
                  // line is skipped, unlike in getTotalMemory, which releases in a finally block.
                  target.releaseResources();
                  
                  return firstResult;
         }
         
         /**
          * Reads a single scalar OID, the device's total memory, as a string. The caller treats
          * that string as a whole number of KB.
          */
         public String getTotalMemory(String deviceName, String memOidVal)
         {
                  SnmpTarget target = null;
                  String result = null;
                  try{
                           target = getTarget(deviceName);

                           SnmpOID memOid = new SnmpOID(memOidVal);
                           target.setSnmpOID(memOid);
                           result = target.snmpGet();
                           }
                  finally{
                           // Released in finally so the SNMP session is closed even if the OID
                           // string cannot be parsed or the get throws.
                           target.releaseResources();
                           }
                  return result;
         }
         
         /**
          * Resolves the device name through the topology database and builds an SNMP target for
          * it; the result is null when the device is unknown.
          */
         public SnmpTarget getTarget (String deviceName){
                  return getTarget(getOpManagerObject(deviceName));
         }
         
         /**
          * Copies the device's SNMP settings onto a new SnmpTarget: host, timeout, retries, port,
          * community and version, plus user and context for v3.
          */
         public SnmpTarget getTarget(OpManagerObject obj)
         {
                  SnmpTarget target = new SnmpTarget();
                  if(obj == null) return null;
                  
                  String collectMachineName = "";
                  String pollUsingIPAddress = obj.getPollUsingIPAddress();
                  // Devices flagged to poll by IP are addressed by IP address; any other value,
                  // including "false", uses the DNS name.
                  if(pollUsingIPAddress.equalsIgnoreCase("true")){
                           collectMachineName = obj.getIpAddress();
                  }
                  else{
                           collectMachineName = obj.getDnsName();
                  }
                  target.setTargetHost(collectMachineName);
                  // A failure while setting timeout or retries is only printed, and the target
                  // keeps the library defaults for those values.
                  try{
                           target.setTimeout(obj.getSnmpTimeout());
                           target.setRetries(obj.getSnmpRetries());
                           }
                  catch(Exception e){
                           e.printStackTrace();
                           }
                  target.setTargetPort(obj.getSnmpport());
                  target.setCommunity(obj.getCommunity());
                  target.setAttemptPartial(true);
                  String snmpVersion = obj.getVersion();
                  // A null version leaves the library's default version on the target; "v2" is
                  // mapped to 1, "v3" to 3, and any other string to 0.
                  if(snmpVersion != null)
                  {
                           if(snmpVersion.equals("v3"))
                           {
                                    target.setSnmpVersion(3);
                                    target.setPrincipal(obj.getUserName());
                                    target.setContextName(obj.getContextName());
                           }
                           else if(snmpVersion.equals("v2"))
                           {
                                    target.setSnmpVersion(1);
                           }
                           else
                           {
                                    target.setSnmpVersion(0);
                           }
                  }
                  return target;
         }
         
         /**
          * Looks the name up in the topology database, fetching TopoAPI afresh on each call. The
          * result is null when the API is missing, the name is unknown, or the lookup throws.
          */
         public OpManagerObject getOpManagerObject(String objName)
         {
                  OpManagerObject obj = null;
                  TopoAPI tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");

                  try
                  {
                           if(tApi!=null &&((obj = (OpManagerObject)tApi.getByName(objName)) != null))
                           {
                                    return obj;
                           }
                  }
                  catch (Exception e)
                  {
                           e.printStackTrace();
                  }
                  return null;
         }
         
         /**
          * Returns the host-resource properties used for CLI and WMI collection, with "dnsName"
          * added. The result is null when the device is unknown, or when user name or password is
          * empty and the device is not the local host.
          */
         public java.util.Properties getHRProps(String deviceName){
         	
                 String dnsName = "";
                 OpManagerObject obj = getOpManagerObject(deviceName);
                 if (obj!= null)
                 	dnsName = obj.getDnsName();
                 if ( obj == null ) {
                     return null;
                 }
                 // The HRDetails record is looked up by device name together with the topology
                 // type of the object.
                 HRDetails hrd = HostResourceAPI.getInstance().getObject(deviceName, obj.getType());
                 Properties hrProp = null;
                 if ( hrd != null ) {
                	 hrProp = hrd.getProperties();
                	 String userName = hrProp.getProperty("userName");
                	 String password = hrProp.getProperty("passWord");
                	 // For example, a remote host with an empty password yields null, and
                	 // getTopThreeProcessesForMemory then falls back to SNMP; the local host
                	 // passes even without credentials.
                	 if ((userName==null || userName.equals("") || password==null || password.equals("")) && !OpmCommonUtil.isResourceLocalHost(dnsName)){
                    	 return null;
                	 }
                    hrProp.setProperty( "dnsName", obj.getDnsName() );
                 }
                 // A device with no HRDetails record returns null here as well, because hrProp is
                 // never assigned.
                 return hrProp;
         }
         
         /**
          * Applies the same credential check as getHRProps but returns the HRDetails object itself
          * and does not add "dnsName".
          */
         public HRDetails getHRDetails(String deviceName){
         	
                 String dnsName = "";
                 OpManagerObject obj = getOpManagerObject(deviceName);
                 if (obj!= null)
                 	dnsName = obj.getDnsName();
                 if ( obj == null ) {
                     return null;
                 }
                 HRDetails hrd = HostResourceAPI.getInstance().getObject(deviceName, obj.getType());
                 Properties hrProp = null;
                 if ( hrd != null ) {
                	 hrProp = hrd.getProperties();
                	 String userName = hrProp.getProperty("userName");
                	 String password = hrProp.getProperty("passWord");
                	 if ((userName==null || userName.equals("") || password==null || password.equals("")) && !OpmCommonUtil.isResourceLocalHost(dnsName)){
                    	 return null;
                	 }
                 }
                 return hrd;
         }        
         
         /**
          * Sorts the rows in place with TheStringArrayComparator, then copies the first cnt rows
          * into the map with the third column stored as Usage unchanged.
          */
         public LinkedHashMap getSortedMap(String res[][], int cnt){
                  LinkedHashMap lhm = new LinkedHashMap();
                  // The caller's array is reordered by this call.
                  Arrays.sort(res, new TheStringArrayComparator());
                  int len = res.length;
                  if(len>cnt)
                           len=cnt;
                  for(int s=0; s<len; s++){
                           Properties valProp = new Properties();
                           valProp.put("ProcID", res[s][0]);
                           valProp.put("ProcName", res[s][1]);
                           valProp.put("Usage", res[s][2]);
                           lhm.put(res[s][0], valProp);
                  }
                  return lhm;
         }
         
         /**
          * Builds the map from sorted WMI rows, working in one of two modes. When totalMemInKB is
          * above 0 it reads rows as name, ID, bytes; otherwise, if cpuCount is not -1, it reads
          * them as ID, name, counter delta, time delta.
          */
         public LinkedHashMap getSortedMapForWMI(Object[] va, int cnt, int totalMemInKB, int cpuCount){                
        	 
    		int length=va.length;
            LinkedHashMap map = new LinkedHashMap();
            if (length > cnt){
                      length = cnt;
            }
    		
    		for(int i=0; i< length ; i++){
    			Vector procVect = (Vector)va[i];
    			Properties procProps = new Properties();
    			// Memory mode expects a positive total and is selected by it; the CPU path always
    			// passes 0 here so that the CPU branch runs instead.
    			if(totalMemInKB > 0){
    				procProps.put( "ProcID", procVect.get(1));
    				procProps.put( "ProcName", procVect.get(0));
    				
    				// The byte count is first divided by 1024 to get KB; for example 104857600
    				// bytes on a 1048576 KB host gives 102400*100/1048576 = "9.766".
    				String memoryPercent = nf.format( ((Double.parseDouble((String)procVect.get(2))/1024)*100)/totalMemInKB );				
                    procProps.put( "Usage", memoryPercent);

    			}
    			else if(cpuCount != -1){
    				procProps.put( "ProcID", procVect.get(0));
    				procProps.put( "ProcName", procVect.get(1));
    				// The counter delta is spread over all processors and then divided by the time
    				// delta; for example counter 5000000, time 10000000 and two CPUs give
    				// (2500000*100)/10000000 = "25".
    				String usage = nf.format(((Double.parseDouble((String)procVect.get(2))/cpuCount)*100)/Double.parseDouble((String)procVect.get(3)));
    				procProps.put( "Usage", usage );
    			}
                // Avoiding Idle, System and _Total in the process lists
                if(procProps != null && !((String)procProps.get( "ProcName")).equalsIgnoreCase("_Total") && !((String)procProps.get( "ProcName")).equalsIgnoreCase("System") &&
                                !((String)procProps.get( "ProcName")).equalsIgnoreCase("Idle") ){
                         map.put(procProps.get( "ProcID"), procProps);
                }
                else{
                         // Raising the limit for each skipped _Total, System or Idle row keeps cnt
                         // real processes in the map; the loop still reads from the same va array.
                         length++;
                }
    		}
    		return map;
         }
         
          /**
           * Turns two WMI CPU samples into per-process deltas and ranks them. Only processes
           * present in both samples are kept, matched on the first column.
           */
          public LinkedHashMap getCounterTypeMap(Vector v1, Vector v2, int cnt, int cpuCount){
                  if (v1 != null && v2 != null){
                           Hashtable ht1 = getHashTable(v1);
                           Hashtable ht2 = getHashTable(v2);
                           Vector tempVec = new Vector();
                           Vector finalVect = new Vector();
                           
                           Vector procVec1, procVec2;
                           Enumeration en = ht1.keys();
                           while (en.hasMoreElements()) {
                                    String key = (String) en.nextElement();
                                    tempVec = new Vector();
                                    if (ht2.containsKey(key)) {
                                             procVec1 = (Vector)ht1.get(key);
                                             procVec2 = (Vector)ht2.get(key);
                                             tempVec.add(0, procVec1.get(0));
                                             tempVec.add(1, procVec1.get(1));
                                             // Column 2 is the raw processor counter and column 3
                                             // the timestamp; both are subtracted, second sample
                                             // minus first, and stored back as strings.
                                             tempVec.add(2, (Double.parseDouble((String)procVec2.get(2))-Double.parseDouble((String)procVec1.get(2)))+"");
                                             tempVec.add(3, (Double.parseDouble((String)procVec2.get(3))-Double.parseDouble((String)procVec1.get(3)))+"");
                                             finalVect.add(tempVec);
                                    }
                           }
                           Object[] o3 = finalVect.toArray();
                           // Sorting with VectorofVectorComparator decides which processes come
                           // first before getSortedMapForWMI cuts the list to cnt.
                           Arrays.sort(o3, new VectorofVectorComparator());
                           // A memory total of 0 forces the CPU branch of getSortedMapForWMI.
                           LinkedHashMap lhm = getSortedMapForWMI(o3,cnt, 0, cpuCount);
                           return lhm;
                  }
                  else
                           return null;
         }
         
         /**
          * Indexes the rows by their first column; when two rows share a key, the later row wins.
          */
         public Hashtable getHashTable(Vector v) {
                  Hashtable ht = new Hashtable();
                  Vector procVec = null;
                  for(int i=0; i<v.size(); i++){
                           procVec = (Vector)v.get(i);
                           ht.put((String)procVec.get(0), procVec);
                  }
                  return ht;
         }
                  
         /**
          * Makes one map entry from a parsed CLI line of ID, name and usage. The result is an
          * empty Properties when any of the three is missing.
          */
         private Properties getPropFromValues(String[] val, String monitorType, String osType, Properties hrProp)
         {
         	Properties valProp = new Properties();
            if(val[0] != null && val[1] != null && val[2] != null)
            {
            	valProp.put("ProcID", val[0]);
            	valProp.put("ProcName", val[1]);
            	if (monitorType.equals("Memory") && osType.equals("HP-UX")){
         		/*
         		 * For HP-UX the memory value in the CLI output is in KB,
         		 * whereas the property is expected in percentage. hence convert it.
         		 */
         			String memUtilizationInPercentage = getMemUtilizationOfAHPUXProcessInPercentage(hrProp.getProperty("agentName"), val[2]);
         			// A failed HP-UX conversion returns null, and processOutputs leaves that
         			// process out of the map.
         			if(memUtilizationInPercentage == null)
         				return null;
        			valProp.put("Usage",memUtilizationInPercentage);
        			
        			return valProp;
         		}
            	valProp.put("Usage", val[2]);
            }
            return valProp;
         }
         
	/**
	 * @param deviceName
	 * @param memUtilizationInKB
	 * This method is used to convert the memory usage of an HP-UX process from KB into percentage
	 * of the total RAM of the device.
	 * 
	 * @return memUtilizationInPercentage String
	 */
	 public String getMemUtilizationOfAHPUXProcessInPercentage(String deviceName, String memUtilizationInKB){
		// Any parse, lookup or collection failure below is caught and turns into null, so callers
		// only need to check for null.
		String toReturn = "";
		try{
			Properties moProps = new Properties();
			moProps.setProperty("MOName", deviceName);
			// The stored RAM size, read from the managed-object properties, is in MB; it is 0 when
			// it has not been recorded yet.
			int ramSize = Integer.parseInt(((Properties)RequestDispatcher.getInstance().getResultForRequest(moProps, 105, 0).get("MO_PROPS")).getProperty("ramSize"));
			if(ramSize == 0){
				// With no stored RAM size, the HP-UX "Total Memory" command is run over the
				// device's host-resource credentials to measure it.
				String totMemCmd = hrUtil.getCategoryIdVsCmdForOs("HP-UX").getProperty("Total Memory"); 
				java.util.Hashtable ht = ProcessMonitorUtil.getInstance().getOutputHashtable(totMemCmd, "HP-UX", getHRProps(deviceName));
				ProcessOutput outputObj = (ProcessOutput)ht.get(totMemCmd);
				if(outputObj == null || !outputObj.getCollectedStatus())		
				{			
					OpManagerLogger.printLog(4," Unable to get Total Memory Details "+" for de device::"+deviceName+"ProcessOutput ::"+outputObj);
					return null;
				}
				Vector result = outputObj.getOutputData();
				// The command output's first line is taken as MB and multiplied by 1024 to get KB;
				// it is stored that way and then converted back to MB for the calculation.
				int ramSizeInKB = new Double((String)(result.get(0))).intValue() *1024;
				ProcessMonitorUtil.getInstance().setRamSizeinDB(ramSizeInKB,deviceName);
				HostDetail hostDetailUtil  = new HostDetail();
				ramSize = hostDetailUtil.getRamSizeInMB(ramSizeInKB);
			}
			// This changes the shared formatter, so every later percentage from this instance, on
			// any path, has at most two fraction digits.
			nf.setMaximumFractionDigits(2);
			// the value got here is in MB hence convert it to KB for calculation. 
			toReturn = nf.format((Double.parseDouble(memUtilizationInKB)*100)/(ramSize*1024)); 
		}catch(Exception e){
			OpManagerLogger.printLog(4," Unable to get Total Memory Details "+" for de device::"+deviceName+"Exceptions are::"+e);
			return null;
		}
		return toReturn;
			 
	 }
         
         /**
          * Reads at most the first ten rows of the array.
          */
         public Properties getPropsFromArray(String[][] res)
         {
         	Properties valProp = new Properties();
            int len = res.length;
            if(len > 10) len=10;
            for(int i=0; i< len; i++)
            {
            	valProp.put("ProcID", res[i][0]);
            	valProp.put("ProcName", res[i][1]);
            	valProp.put("Usage", res[i][2]);
            }
            return valProp;
         }
         
         /**
          * Parses command output into a table keyed by process ID with ProcID, ProcName, Usage and
          * TimeStamp. The first two lines and the last line are skipped.
          */
         public Hashtable getHash(Vector outVec)
         {
         	if(outVec == null)
         		return null;
         	Hashtable ht = new Hashtable();
         	String eachVal = null;
         	for(int i=2; i<outVec.size(); i++)
         	{
         		if(i != outVec.size() - 1)
         		{
	         		eachVal = (String)outVec.elementAt(i);
	         		eachVal = eachVal.trim();
	        		 String[] val = new String[4];
	         		 // Columns must be separated by two whitespace characters, for example "120
	         		 // notepad  4500  9000"; names with single spaces stay whole.
	         		 val=eachVal.split("\\s\\s");
	         		
	         		// A single line with fewer than four fields makes the whole result null, and
	         		// processWMIOutputForW2k then returns null.
	         		if(val == null || val.length < 4)
	         			return null;
	         		if(val[0] != null && val[1] != null && val[2] != null && val[3] != null)
	         		{
	         			Properties firstProp = new Properties();
	            		firstProp.put("ProcID", val[0]);
	            		firstProp.put("ProcName", val[1]);
	            		firstProp.put("Usage", val[2]);
	            		firstProp.put("TimeStamp",val[3]);
	            		ht.put(val[0],firstProp);
	         		}
         		}
         	}
         	
         	return ht;
         }
         
         /**
          * Pairs the two samples by process ID and turns usage and timestamp deltas into a
          * percentage per process.
          */
         public Vector getResultVector(Hashtable ht1, Hashtable ht2)
         {
				Vector vec1 = new Vector();
				Enumeration en = ht1.keys();
				while(en.hasMoreElements())
				{
					String key = (String)en.nextElement();
					if(ht2.containsKey(key))
					{
						Properties eachProp1 = (Properties)ht1.get(key);
						Properties eachProp2 = (Properties)ht2.get(key);
						String arr[] = new String[3];
						arr[0] = eachProp1.getProperty("ProcID");
						arr[1] = eachProp1.getProperty("ProcName");
						String usage1 = eachProp1.getProperty("Usage");
						String usage2 = eachProp2.getProperty("Usage");
						
						String time1 = eachProp1.getProperty("TimeStamp");
						String time2 = eachProp2.getProperty("TimeStamp");
						
						double usageVal = 0.0;
						double timeVal = 0.0;
						if(usage1 != null && usage2 != null)
							usageVal = Double.parseDouble(usage2.trim()) - Double.parseDouble(usage1.trim());
						if(time1 != null && time2 != null)
							timeVal = Double.parseDouble(time2.trim()) - Double.parseDouble(time1.trim());
						String finVal = "0";
						if (timeVal>0) {
							// For example usage going from 100 to 130 while the timestamp goes
							// from 1000 to 1200 gives 30*100/200 = "15"; a time delta of 0 or less
							// gives "0".
							finVal = nf.format((usageVal*100.0)/timeVal);
						}
						arr[2] = finVal;
						vec1.addElement(arr);
					}
				}
				return vec1;
		 }
         
         /**
          * Splits on single whitespace characters and keeps the first three non-empty tokens; for
          * example "1234   java   12.5" gives {"1234","java","12.5"}.
          */
         public String[] removeAdditionalSpaces(String eachVal )
         {
         	String[] val = eachVal.split("\\s");
         	// With fewer than three tokens, the unused slots stay null, and getPropFromValues then
         	// produces an empty entry.
         	String[] newVal = new String[3];
         	int j=0;
  			for(int i=0; i<val.length && j<3; i++)
  			{
  				val[i] = val[i].trim();
  				if(val[i] != null && !val[i].equals("") && !val[i].equals(" "))
  				{
  					newVal[j] = val[i];
  					j++;
  				}
  			}
         	
  			return newVal;
         }
         
         /**
          *  This method is used to return the top processes 
          *  using MonitorType (CPU/Memory).
          *  @param hrProp To check the WMI config
          *  @param monitorType Can be CPU/Memory
          *  @param cnt Maximum number of processes to be returned
          *  @param diagProp To get the respective commands if using CLI Process
          *  @return LinkedHashMap A LinkedHashMap containing the process ID, Process Name and
          *  usage percentage.
          */
         public LinkedHashMap getTopProcesses(Properties hrProp, String monitorType, int cnt, Properties diagProp)
         {
                 // The "type" property picks the path: the four Unix-like OS names use CLI,
                 // checked first, and otherwise a vendor name containing "microsoft" uses WMI.
                 String osType    =  hrProp.getProperty("type");
                 String vendorName=OpManagerUtil.getVendorName(hrProp.getProperty("agentName"));
                
                 if(osType!=null && (osType.equals("Linux") || osType.equals("Solaris") || osType.equals("IBM AIX") || osType.equals("HP-UX")))
                 {
                         return getProcessesUsingCLI(hrProp, monitorType,cnt, diagProp);
                 }
                 if(vendorName != null && vendorName.toLowerCase().indexOf("microsoft") != -1){
                         return getProcessesUsingWMI(hrProp, monitorType, cnt);
                 }
                 
                 // Any other OS and vendor combination gets null rather than an empty map.
                 return null;
      }
         
         /**
          * Runs the OS's process command from diagProp and parses its output into the map. It
          * returns null when the command did not run or was not collected.
          */
         public LinkedHashMap getProcessesUsingCLI(Properties hrProp, String monitorType, int cnt, Properties diagProp){
                 
              String osType    =  hrProp.getProperty("type");
              
              // diagProp maps each OS type to a command, and cnt is appended as its last argument,
              // for example "<cmd> 5". With no entry, the cmd field keeps the value from an
              // earlier call.
              String cmdFromFile = diagProp.getProperty(osType);
              if(cmdFromFile!=null){
          		cmd = cmdFromFile+" "+cnt;
                 }
              
              Hashtable outputs = processCommands(cmd, hrProp, osType);
              NmsLogMgr.MONITORS.log("CLI Output:"+outputs,4);
              // The output table is keyed by the exact command string, so the same cmd must be
              // used here and in processOutputs.
              ProcessOutput outputObj = (ProcessOutput)outputs.get(cmd);
              if ((outputObj == null) || (!outputObj.getCollectedStatus())){
                      return null;
              }else{
              //..LinkedHashMap method for getting the result in the OPM format
              LinkedHashMap lhm = processOutputs(outputs, osType, cnt, monitorType, hrProp);
              return lhm;
              }
         }

         /**
          * Runs one command through the protocol class for the OS and returns the table of command
          * to ProcessOutput. The initial command and session limit are written into the caller's
          * hrProp first.
          */
         public Hashtable processCommands(String cmd, Properties hrProp, String osType){
               Hashtable cmdVsOutputVec = new Hashtable();
               // The empty Vector marks which command doAndGetResult should run; with a null cmd,
               // the table is passed on empty.
               if(cmd != null)
                       cmdVsOutputVec.put(cmd, new Vector());
                 //..Get the protocol class using the OSType   
                 PerformDataCollectionIfc pdcifc = hrUtil.getProtocolClass(osType);
                 //..get initial command
                 String initCmd =  hrUtil.getInitialCommand(osType);
                 if(initCmd != null){                    
                         hrProp.setProperty("initialCommand", initCmd);
                 }
                 String maxSessions =  hrUtil.getMaxSessions(osType);
                 if(maxSessions != null){                
                         hrProp.setProperty("maxSessions", maxSessions);
                 }
                 //..calls doAndGetResult method with the respective cmdVsOutputvec hastable
                 Hashtable outputs = pdcifc.doAndGetResult(hrProp, cmdVsOutputVec);               
                 NmsLogMgr.MONITORS.log("Cmd Output:"+outputs,4);
                 return outputs;
         }
         
         /**
          * Parses collected CLI or WMI output into the map, reading the ProcessOutput stored under
          * the cmd field.
          */
         private LinkedHashMap processOutputs(Hashtable outputs, String osType, int cnt, String monitorType, Properties hrProp){
                 if(outputs != null && !outputs.isEmpty()){
                 	String vendorName=OpManagerUtil.getVendorName(hrProp.getProperty("agentName"));
                 	LinkedHashMap lhm = new LinkedHashMap();
                         ProcessOutput outputObj = (ProcessOutput)outputs.get(cmd);
                         // outputObj is not null-checked here; getProcessesUsingCLI checks it
                         // before calling.
                         Vector outVec = outputObj.getOutputData();
                         if(outVec!= null && !outVec.isEmpty()){//..if not null

                                 if(osType != null && (osType.equals("Linux") || osType.equals("Solaris") || osType.equals("IBM AIX") || osType.equals("HP-UX"))){
        							int n=0;
                                     int totLen = outVec.size();
                                     // When there are more lines than cnt, Linux, IBM AIX and
                                     // HP-UX read cnt+1 lines and Solaris reads exactly cnt; lines
                                     // that do not parse into an entry are skipped.
                                     if (totLen > cnt){
                                          totLen = cnt;
                                          if (osType.equals("Linux") || osType.equals("IBM AIX") || osType.equals("HP-UX")){
                                        	  totLen = cnt+1;
                                          }
                                     }
 									for (int i=n; i<totLen; i++) {
 										String eachVal = (String) outVec.elementAt(i);
 										eachVal = eachVal.trim();
 										String[] val1 = new String[3];
 										val1 = getValuesForCLI(osType, eachVal);
 										Properties valProp = null;
 										if (!(val1 == null || val1.length < 3)) {
 											valProp = getPropFromValues(val1, monitorType, osType,hrProp);
 										}
 										if (valProp != null) {
 											// Keyed by the first token, the process ID, so
 											// duplicate IDs keep only the last entry.
 											lhm.put(val1[0], valProp);
											}
									}
                                }
                                
                                 // For Microsoft vendors, the whole CLI map is replaced by the
                                 // two-space column parse of processWMIOutput.
                                 if(vendorName != null && vendorName.toLowerCase().indexOf("microsoft") != -1){
                                         lhm = processWMIOutput(outVec, cnt);
                                }
                }
                 return lhm;
        }
        else
                return null;
         }     
         

     
      /**
       * Parses WMI command output, skipping the first two lines and the last, into rows of ID,
       * name and usage, then ranks them with getSortedMap.
       */
      public LinkedHashMap processWMIOutput(Vector outVec, int cnt){
              LinkedHashMap lhm = null;
              if(outVec!= null && outVec.size()>3){

                      // The array has one row per parsed line, that is size minus three; for
                      // example 10 output lines give 7 rows.
                      String res[][] = new String[outVec.size()-3][3];
                      String eachVal = null;
                      int j = 0;
                      for(int i=2; i<outVec.size(); i++){
                              if(i != outVec.size() - 1){
                                      eachVal = (String)outVec.elementAt(i);
                                      eachVal = eachVal.trim();
                                      String[] val = new String[3];
                                      // columns are separated by two spaces
                                      val=eachVal.split("\\s\\s");                   
                                      // One short line aborts the parse and returns null for the
                                      // whole output.
                                      if(val == null || val.length < 3)
                                              return null;

                                      if(val[0] != null && val[1] != null && val[2] != null){
                                              res[j][0] = val[0];
                                              res[j][1] = val[1];
                                              res[j][2] = val[2];
                                              j++;
                                      }
                              }
                      }
                      lhm = getSortedMap(res, cnt);
                  }
                 return lhm;
            }
     
     /**
      * The OS type is not used; every CLI output line goes through the same whitespace split.
      */
     public String[] getValuesForCLI(String osType, String eachVal)
     {
		 String[] val = new String[3];
		 val = removeAdditionalSpaces(eachVal);
		 return val;
     }
             
         /**
          * Queries WMI directly: Win32_Process for memory, or two samples of the raw process
          * performance class for CPU. Any exception, or a monitor type other than "Memory" or
          * "CPU", gives null.
          */
         public LinkedHashMap getProcessesUsingWMI(Properties hrProp, String monitorType, int cnt){
                 try{
                         int totalMemInKB = 0;
                         String deviceName=hrProp.getProperty("agentName");
                         OpManagerObject obj = getOpManagerObject(deviceName);

                         if ( obj == null )
                                 return null;

                         HRDetails hrd = HostResourceAPI.getInstance().getObject(deviceName, obj.getType());
                         ProcessMonitorUtil procUtil=ProcessMonitorUtil.getInstance();
                         ArrayList variableColumns = new ArrayList();
                         String className ="";

                         String pollStr = obj.getPollUsingIPAddress();
                         String collectMachineName = "";

                         // The poll setting is matched on "true" or "false" only; any other value
                         // leaves the machine name empty.
                         if(pollStr!= null && "true".equalsIgnoreCase(pollStr)){
                                 collectMachineName = obj.getIpAddress();
                         }
                         else if(pollStr!= null && "false".equalsIgnoreCase(pollStr)){
                                 collectMachineName = obj.getDnsName();
                         }
                         if(monitorType != null && monitorType.equals("Memory"))
                         {
                        	 // The stored RAM size is in MB; for example 4096 MB becomes 4194304
                        	 // KB as the total for the percentages.
                        	 totalMemInKB = obj.getRamSize()*1024;
                        	 if(totalMemInKB == 0){
                        		 // When no RAM size is stored, it is measured over WMI, saved to
                        		 // the database, and converted through HostDetail to MB and then
                        		 // back to KB.
                        		 int totalMem = procUtil.getTotalMemory( collectMachineName, obj.getIpAddress(), hrd, true );
	                     			procUtil.setRamSizeinDB(totalMem,deviceName);
	                     			totalMemInKB=new HostDetail().getRamSizeInMB(totalMem)*1024;
                        	 }
                        	 variableColumns.add("ProcessId");
                        	 variableColumns.add("Name");
                        	 variableColumns.add("WorkingSetSize");
                        	 className = "Win32_Process";
                        	 Vector tableVector = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, className, variableColumns, null, true)).getDataVector();
                        	 
                        	 Object[] va= tableVector.toArray();
                        	 Arrays.sort(va, new VectorofVectorComparator());                
                           
                        	 return getSortedMapForWMI(va, cnt, totalMemInKB, -1);
                         }
                         else if(monitorType != null && monitorType.equals("CPU"))
                         {
                                 variableColumns.add("IDProcess");
                                 variableColumns.add("PercentProcessorTime");
                                 variableColumns.add("Name");
                                 variableColumns.add("Timestamp_Sys100NS");
                                 className = "Win32_PerfRawData_PerfProc_Process";

                                 //FirstIteration

                                 Vector tableVector1 = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, className, variableColumns, null, true)).getDataVector();

                                 // The one-second gap gives the counter and timestamp deltas
                                 // between the two samples something to measure.
                                 Thread.sleep(1000);
                                 //SecondIteration
                                 Vector tableVector2 = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, className, variableColumns, null, true)).getDataVector();

                                 // The processor count divides each process's counter delta, so
                                 // the percentages are shares of the whole machine rather than of
                                 // one CPU.
                                 int cpuCount = procUtil.getProcessorCount(collectMachineName, obj.getIpAddress(), hrd, true);
                                 
                                 //Calculate the final Result
                                 return getCounterTypeMap(tableVector1, tableVector2, cnt, cpuCount);
                         }           
                         
                         
                 }
                 catch (Exception exc){
                         exc.printStackTrace();
                 }
                 
                 return null;
       }
         
       /**
        * Runs the same command twice, one second apart, over the OS's protocol class, and passes
        * both output tables on for delta calculation.
        */
       public LinkedHashMap getResultForWin2k(String osType, Properties hrProp, Hashtable cmdVsOutputVec, String cmd, int cnt){
             LinkedHashMap lhm  = new LinkedHashMap();
                
             PerformDataCollectionIfc pdcifc = hrUtil.getProtocolClass(osType);
             Hashtable outputs = pdcifc.doAndGetResult(hrProp, cmdVsOutputVec);                
             NmsLogMgr.MONITORS.log("WMI Output(Win2k first iter):"+outputs,4);           
             try{
                     Thread.sleep(1000);
             }
             catch(Exception e){
                     // An interrupted sleep is only printed; the second sample is still taken
                     // right away.
                     System.out.println("Exception in Thread.sleep() in getResultForW2k:"+e);
             }  
             Hashtable new_outputs = pdcifc.doAndGetResult(hrProp, cmdVsOutputVec);               
             NmsLogMgr.MONITORS.log("WMI Output(Win2k second iter):"+new_outputs,4);
             lhm = processWMIOutputForW2k(outputs, new_outputs, cmd, cnt);
             
             return lhm;
         }       
         
         
      /**
       * Turns two timed samples of the same command into ranked percentages. The result is null
       * when either sample is missing, the first was not collected, or no process appears in both.
       */
      public LinkedHashMap processWMIOutputForW2k(Hashtable outputs, Hashtable new_outputs, String cmd, int cnt){
              if(outputs != null && new_outputs != null){
                      ProcessOutput outputObj = (ProcessOutput)outputs.get(cmd);
                      ProcessOutput newoutputObj = (ProcessOutput)new_outputs.get(cmd);
                      // Only the first sample's collected status is checked before both outputs
                      // are read.
                      if(outputObj.getCollectedStatus()){
                              Vector outVec = outputObj.getOutputData();  
                              Vector new_outVec = newoutputObj.getOutputData(); 
                              //..to remove null values
                              Hashtable ht1 = getHash(outVec);
                              Hashtable ht2 = getHash(new_outVec);
                              Vector resVec = null;
                              
                              if( ht1 != null && ht2 != null ){ 
                                      resVec = getResultVector(ht1, ht2);
                                      }

                              if (resVec ==null || resVec.isEmpty()) 
                                      return null;
                              else{
                                      // The String[] rows from getResultVector are copied into a
                                      // 2D array so that getSortedMap can sort and cut them.
                                      String res[][] = new String[resVec.size()][3];
                                      for(int i=0; i<resVec.size(); i++){
                                              String[] eachRes = (String[])resVec.elementAt(i);
                                              res[i][0] = eachRes[0];
                                              res[i][1] = eachRes[1];
                                              res[i][2] = eachRes[2];
                                      }
                                      LinkedHashMap lhm = getSortedMap(res, cnt);
                                      return lhm;
                              }
                      }
                      else
                              return null;
              }
              else
                      return null;  
        }
         
         /**
          * Maps the diagnostic name to a monitor type, "Lin-Win-Sol-CPU" to CPU and
          * "Lin-Win-Sol-Memory" to Memory, and returns the top-three text; other names pass a null
          * monitor type on.
          */
         public String getTopThreeProcesses(String deviceName, String diagName)
         {
                  String result= "";
                  // The properties are looked up before the null check on diagName.
                  Properties diagProp = DiagnosticsXMLParser.getInstance().getDiagnosticProperties(diagName);
                  
                 if(diagName != null)
                  {
                         String monitorType=null;
                         if(diagName.equals("Lin-Win-Sol-CPU"))
                         {
                                 monitorType =  "CPU";
                         }
                         else if(diagName.equals("Lin-Win-Sol-Memory"))
                         {
                                 monitorType =  "Memory";
                         }
                         result =  getTopThreeProcessesUsingHRProps(deviceName, monitorType, diagProp);
         
                  }
                  
                  return result;
         }
         
         
         
         /**
          * This method is used to retrieve top three processes with highest memory utilization using both CLI and SNMP
          * @param deviceName
          * @param diagProp
          * @return String,881914 - 7.446%
          */
         public String getTopThreeProcessesForMemory(String deviceName, Properties diagProp)
         {
         	String result= "";
         	Properties hrProp = getHRProps(deviceName);
         	String monitorType = null;
         	if(hrProp != null)
         	{
         	 monitorType =  "Memory";
        	 result =  getTopThreeProcessesByCLI(deviceName, monitorType, diagProp);
         	}
         	else
         		result = getTopThreeProcessesBySNMP(deviceName, diagProp);
         	return result;
         }
         
         
        /**
         * Returns the top three processes as text over CLI or WMI. It returns null when getHRProps
         * gives nothing, and an empty string for an OS and vendor that neither path supports.
         */
        public String getTopThreeProcessesByCLI(String deviceName, String monitorType, Properties diagProp)
        {
        	 String res = "";
             Properties hrProp = getHRProps(deviceName);
             LinkedHashMap lhm;
             if(hrProp == null)
                 return null;
             
        	 if(hrProp != null)
             {
                     String osType    =  hrProp.getProperty("type");
                     // Here the vendor name is looked up by the device name passed in, while
                     // getTopProcesses uses hrProp's agentName.
                     String vendorName=OpManagerUtil.getVendorName(deviceName);
                     if(osType!=null && (osType.equals("Linux") || osType.equals("Solaris") || osType.equals("IBM AIX") || osType.equals("HP-UX")))
                     {
                     	lhm = getProcessesUsingCLI(hrProp, monitorType,3, diagProp);
                     	// CLI results go through getStringFromMap, which drops zero-usage entries;
                     	// WMI results go through getTopThreeStringFromMap, which does not.
                     	res = getStringFromMap(lhm);
                     }
                     else if(vendorName != null && vendorName.toLowerCase().indexOf("microsoft") != -1){
                             lhm = getProcessesUsingWMI(hrProp, monitorType, 3);
                             res = getTopThreeStringFromMap(lhm);
                     }
             }
             return res;
        }

		/**
		 * Uses the SNMP table with a limit of three; a null map from getProcesses turns into an
		 * empty string.
		 */
		public String getTopThreeProcessesBySNMP(String deviceName, Properties diagProp) {
		
			LinkedHashMap lhm = getProcesses(deviceName, diagProp, 3);
			String result = getStringFromMap(lhm);
         
	     return result;
		}
     
         
         /**
          * Returns null when host-resource properties are not available; otherwise it runs
          * getTopProcesses with a limit of three and formats the result.
          */
         public String getTopThreeProcessesUsingHRProps(String deviceName, String monitorType, Properties diagProp)
         {
                 Properties hrProp = getHRProps(deviceName);
                 LinkedHashMap outputs =  new LinkedHashMap();
                 
                 if(hrProp == null)
                         return null;
                 
                 if(hrProp != null)
                         outputs = getTopProcesses(hrProp, monitorType, 3, diagProp);
                 
                 String result = getStringFromMap(outputs);
                 return result;
         }
         

        /**
         * Joins the entries as "name - usage%" separated by ";" and skips entries that are empty
         * or whose usage parses to zero, such as "0.000".
         */
        public String getStringFromMap(LinkedHashMap lhm){
         String result = "";
         if(lhm != null)
         {
         Iterator it = (lhm.keySet()).iterator();
         
         while(it.hasNext())
         {
         	try{
         	String key = (String)it.next();
         	Properties prop = (Properties)lhm.get(key);
         	// An entry whose Usage is missing or not numeric throws inside the try block; the
         	// error is printed and that entry is left out.
         	if(!prop.isEmpty() && Float.parseFloat(prop.getProperty("Usage")) != 0.000)
         	{
        	result = result + prop.getProperty("ProcName") + " - " +prop.getProperty("Usage") + "%";
				// The separator is added whenever another key follows, even if that next entry is
				// then skipped.
				if(it.hasNext())
         			result = result + ";";
         	}
         	}
         	catch(Exception ex)
         	{
         		ex.printStackTrace();
         	}
         }
         }
         return result;
       }
		
		 /**
		 * This method returns the string for the values obtained from the LinkedHashMap
		 * which will give the top three values, for the macros used in other products.
		 * The result gives the result with ProcName and the usage Percentage seperated by ';'
		 */
		public String getTopThreeStringFromMap(LinkedHashMap lhm){
        	 // At most three entries are written, and a ";" follows each of the first two, so two
        	 // entries give "a - 5%;b - 3%;".
        	 String result = "";
        	 if(lhm != null){
        		 Iterator it = (lhm.keySet()).iterator();
        		 int i=0;
        		 while(it.hasNext() && i<3){
        			 String key = (String)it.next();
        			 Properties prop = (Properties)lhm.get(key);
        			 result = result + prop.getProperty("ProcName") + " - " +prop.getProperty("Usage") + "%";
        			 if(i<2)
        				 result = result + ";";
        			 i++;
        		 }
        	 }
        	 return result;
         }

		/* This method is used to get the raw CPU counters of each process over WMI
		 * @param hrd
		 * @param collectMachineName 
		 * @return Vector */
		public Vector getWMICPUData4Process(HRDetails hrd, String collectMachineName) {
			// Asks for the same raw counters as the CPU branch of getProcessesUsingWMI, from the
			// given machine name and credentials; any failure gives null.
			ArrayList variableColumns = new ArrayList();
			String className = "";
			variableColumns.add("IDProcess");
			variableColumns.add("PercentProcessorTime");
			variableColumns.add("Name");
			variableColumns.add("Timestamp_Sys100NS");
			className = "Win32_PerfRawData_PerfProc_Process";

			try {
				return WMIDataFetcherUtil
						.getWMIDataFetcherInterface()
						.getWMIDataAsTableModel(
								WMIDataFetcherUtil.getDataFetcherProps(
										collectMachineName, hrd, null,
										className, variableColumns, null, true))
						.getDataVector();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
         }
		 /* This method is used to get the raw CPU counters of each process over WMI
		 * @param hostProp
		 * @return Vector */
		public Vector getWMICPUData4Process(Properties hostProp) {
			// Builds the credentials from hostProp and addresses the host by its topology IP
			// address.
			ArrayList variableColumns = new ArrayList();
			String className = "";
			variableColumns.add("IDProcess");
			variableColumns.add("PercentProcessorTime");
			variableColumns.add("Name");
			variableColumns.add("Timestamp_Sys100NS");
			className = "Win32_PerfRawData_PerfProc_Process";

			// The device comes from hostProp's agentName; if it is not in the topology database,
			// obj is null and the resulting exception is caught, giving null.
			OpManagerObject obj = getOpManagerObject(hostProp.getProperty("agentName"));
			HRDetails hrd = new HRDetails();
			hrd.setProperties(hostProp);
			try {
				return WMIDataFetcherUtil
						.getWMIDataFetcherInterface()
						.getWMIDataAsTableModel(
								WMIDataFetcherUtil.getDataFetcherProps(
										obj.getIpAddress(), hrd, null,
										className, variableColumns, null, true))
						.getDataVector();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
         }
		/**
		 * Clears the static singleton and helper; a later getInstance builds a new instance, which
		 * waits for TopoAPI again and restores hrUtil.
		 */
		public void releaseResources() {
			if (topoApi != null) {
				topoApi = null;
			}
			hrUtil = null;
			procUtil = null;
		}
}
