/*
 * Runs a batch of Windows script commands against one host and, when a CPU script is included,
 * records the host's top three processes. doAndGetResult picks the target and credentials,
 * executes the commands and returns their output table. executeAndSaveResult passes that table to
 * Monitor for parsing and saving, using the catIdVsCmd, agent, dcTime and catVsPDs fields it
 * inherits. schedulePoll either queues the store with WMIScheduler or runs it on the calling
 * thread, and getDataStore returns this object as its own data store.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.server.WMIScheduler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.util.ProcessUtil;
import com.adventnet.nms.applnfw.datacollection.server.AbstractAsyncOperDataStore;
import com.adventnet.nms.applnfw.datacollection.server.PerformDataCollectionIfc;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.poll.PolledData;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class WindowsPerformDataCollectionIfcImpl extends
    AbstractAsyncOperDataStore implements PerformDataCollectionIfc {

  public WindowsPerformDataCollectionIfcImpl() {}

  public void initialize(java.util.Properties props) {
  }

  public java.util.Hashtable doAndGetResult(java.util.Properties objProps,
      java.util.Hashtable listOfCmds) {
    WindowsScriptExecuter wse = new WindowsScriptExecuter();
    String host = objProps.getProperty("agentName");
    String userName = objProps.getProperty("userName");
    String password = objProps.getProperty("passWord");
    String dnsName = objProps.getProperty("dnsName");
    String ipAddress = objProps.getProperty("ipAddress");
    Vector tableVector1 = null;
    Vector tableVector2 = null;
    Hashtable output = null;
    boolean containsCPU = false;
		// Each command in the batch counts as one WMI poll.
		DataCollectionAudit.getInstance().incrementWmiPollCount(listOfCmds.size());
    boolean isCollStats = "true".equals(objProps.getProperty("iscollStats"))? true : false;
    // isWinSimulated is stored as a Boolean object, not a string; when it is missing the value is
    // false.
    boolean isSimulated= objProps.get("isWinSimulated")!=null? (Boolean)objProps.get("isWinSimulated"): Boolean.FALSE;
      if (listOfCmds.containsKey("cpu.vbs")) {
        containsCPU = true;
        // Process CPU data is sampled before the commands and again after them. The two samples,
        // with the processor count, give per-process usage over that interval, from which the top
        // three are taken.
        tableVector1 = com.adventnet.me.opmanager.server.util.ProcessUtil.getInstance().getWMICPUData4Process(objProps);
      }
    // A configured poll-using address replaces the agent name, and a null or empty value falls
    // back to the host.
    String target = APIUtil.getInstance().getPollUsing(host);
    if (target == null || target.length()<1) {
      target = host;
    } 
    // For the local host the commands run with empty credentials, so the stored user name and
    // password are not sent.
    if (wse.isResourceLocalHost(dnsName)) {
      output = wse.executeCommands(target, "", "",
                             listOfCmds, new Vector(), isCollStats,isSimulated);
    }
    else {
      output = wse.executeCommands(target, userName, password,
                             listOfCmds, new Vector(), isCollStats,isSimulated);
    } 
    if (containsCPU) {
      tableVector2 = ProcessUtil.getInstance().getWMICPUData4Process(objProps);
			int cpuCount = ProcessMonitorUtil.getInstance().getProcessorCount(objProps);
      ProcessUtil.getInstance().getCounterTypeMap(tableVector1,tableVector2,3, cpuCount);
      Monitor.getInstance().setTop3ProcessInMemory(host, ProcessUtil.getInstance().getStringFromMap(ProcessUtil.getInstance().getCounterTypeMap(tableVector1,tableVector2,3, cpuCount)));
    } 
    return output;
  }

  public void executeAndSaveResult(java.util.Properties hostProps,
      java.util.Hashtable listOfCmds)
  {
    Hashtable outputs = doAndGetResult(hostProps, listOfCmds);
    ResultProperties resultProps = new ResultProperties();
    Monitor.getInstance().processOutput(outputs,resultProps, catIdVsCmd, (String) hostProps.getProperty("type"));
    Monitor.getInstance().saveData(agent, dcTime, catVsPDs, resultProps);
  }
  
  public boolean doesSupportAsync()
  {
    return true;
  }
  
  public boolean schedulePoll(AbstractAsyncOperDataStore dataStore)
  {
    // The first polled-data entry alone decides the path for the whole store.
    Vector pdList = dataStore.polledDataList;
    PolledData pd = (PolledData) pdList.firstElement();
    // When testDataInSync is false, the store is queued and the scheduler's result is returned.
    // Otherwise it runs on this thread and false is returned, which is also the result when the
    // scheduler fails to initialize.
    if(!pd.testDataInSync())
    {
    	try
      {
        return WMIScheduler.getInstance().scheduleNow(dataStore);
      }  
      catch(BadInitializeException bie){
    	  bie.printStackTrace();
      }
    }
    else
    {
      dataStore.run();
    }
		return false;
  }

  public AbstractAsyncOperDataStore getDataStore()
  {
    return this;
  }
}
