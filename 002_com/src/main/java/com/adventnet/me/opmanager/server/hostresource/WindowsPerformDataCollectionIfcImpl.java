/*
 * Collects Windows host data for a batch of polled data and acts as its own asynchronous data
 * store. doAndGetResult runs the command table on the target host through WindowsScriptExecuter,
 * taking process CPU samples before and after when the table has cpu.vbs. executeAndSaveResult
 * passes those outputs to Monitor for parsing and saving, using the agent, collection time and
 * category maps held in the inherited store fields. schedulePoll sends out-of-sync batches to the
 * WMI scheduler and runs the rest at once on the calling thread.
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

/**
 * Does the data collection for Windows devices.
 */

public class WindowsPerformDataCollectionIfcImpl extends AbstractAsyncOperDataStore implements PerformDataCollectionIfc
{

    public void initialize(Properties props) {
    }

    public Hashtable doAndGetResult(Properties objProps, Hashtable listOfCmds) {
        WindowsScriptExecuter wse = new WindowsScriptExecuter();
        String host       = objProps.getProperty("agentName");
        String userName   = objProps.getProperty("userName");
        String password   = objProps.getProperty("passWord");
        String dnsName = objProps.getProperty("dnsName");
        Vector tableVector1 = null;
        Vector tableVector2 = null;
        Hashtable output = null;
        boolean containsCPU = false;
        // Counts one WMI poll per entry in the command table.
        DataCollectionAudit.getInstance().incrementWmiPollCount(listOfCmds.size());
        // Only the exact string "true" turns stats collection on; a missing value means off.
        boolean isCollStats = "true".equals(objProps.getProperty("iscollStats"));//NO I18N
        // The value must be a Boolean object, not a string; if absent it means false.
        boolean isSimulated = (objProps.get("isWinSimulated") != null) ? ((Boolean)objProps.get("isWinSimulated")).booleanValue() : false;
        if(listOfCmds.containsKey("cpu.vbs")) //No Internationalisation
        {
            containsCPU = true;
            // First CPU snapshot, taken before the commands run; it is paired with the second
            // snapshot after execution to work out the top three processes by CPU.
            tableVector1 = ProcessUtil.getInstance().getWMICPUData4Process(objProps);
        }
        String target = APIUtil.getInstance().getPollUsing(host);
        // A null or empty poll-using value falls back to the DNS name.
        if(target == null || target.length() < 1) {
            target = dnsName;
        }
        if(wse.isResourceLocalHost(target)) { //No Internationalisation
            // The local host is run with empty credentials, remote hosts with the stored user name
            // and password.
            output = wse.executeCommands(target,"","",listOfCmds,new Vector(),isCollStats,isSimulated);
        } else {
            output = wse.executeCommands(target,userName,password,listOfCmds,new Vector(),isCollStats,isSimulated);
        }
        if(containsCPU) {
            tableVector2 = ProcessUtil.getInstance().getWMICPUData4Process(objProps);
            int cpuCount = ProcessMonitorUtil.getInstance().getProcessorCount(objProps);
            ProcessUtil.getInstance().getCounterTypeMap(tableVector1,tableVector2,3,cpuCount);
            Monitor.getInstance().setTop3ProcessInMemory(host,ProcessUtil.getInstance().getStringFromMap(ProcessUtil.getInstance().getCounterTypeMap(tableVector1,tableVector2,3,cpuCount)));
        }
        return output;
    }

    /**
     * Runs the commands in <b>listOfCmds</b>, processes their outputs
     * and saves the data.
     * @param hostProps
     * properties related to the host like agent name, user name, password, type, etc.,
     * @param listOfCmds
     * commands to execute on the Windows host.
     */
    public void executeAndSaveResult(Properties hostProps, Hashtable listOfCmds)
    {
        // Outputs are keyed as the command table was; processOutput maps them back to categories
        // through catIdVsCmd.
        Hashtable outputs=null;
        outputs = doAndGetResult(hostProps,listOfCmds);

        ResultProperties resultProps=new ResultProperties();
        /** Process Outputs
         * resultProps is data returned by reference
         * Whole data processing of HostReource Profile can be seen in Monitor class
         */
        Monitor.getInstance().processOutput(outputs,resultProps,catIdVsCmd,hostProps.getProperty("type"));
        /** Save data */
        Monitor.getInstance().saveData(agent,dcTime,catVsPDs,resultProps);

        return;
    }

   public boolean doesSupportAsync()
   {
       return true;
   }

   /**
    * Returns true only when the WMI scheduler accepted the batch. The first polled data decides
    * the path for the whole batch, so an empty list throws NoSuchElementException.
    */
   public boolean schedulePoll(AbstractAsyncOperDataStore aaods) {
       Vector pdList = aaods.polledDataList;
       PolledData pd = (PolledData)pdList.firstElement();
       if(!pd.testDataInSync()) {
           try{
             return WMIScheduler.getInstance().scheduleNow(aaods);
           }catch(BadInitializeException bie){
               bie.printStackTrace();
               return false;
           }
       }
       // Runs the collection inline on the calling thread and reports false, since nothing was
       // scheduled.
       aaods.run();
       return false;
   }

   public AbstractAsyncOperDataStore getDataStore() {
       return this;
   }
}
