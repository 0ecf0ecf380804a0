// Stand-in for the host framework's asynchronous data-collection store
// (com.adventnet.nms.applnfw.datacollection.server.AbstractAsyncOperDataStore): one run of a protocol class's
// commands for an agent's polls (polledDataList), with the command of each category (catIdVsCmd) and the polls of
// each category (catVsPDs); run() collects and saves them at the time it runs (dcTime).
package com.adventnet.nms.applnfw.datacollection.server;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public abstract class AbstractAsyncOperDataStore implements Runnable
{
    public Vector polledDataList = new Vector();
    public String agent;
    public long dcTime;
    public Hashtable catIdVsCmd = new Hashtable();
    public Hashtable catVsPDs = new Hashtable();
    public Properties hostProps = new Properties();
    public Hashtable listOfCmds = new Hashtable();

    public abstract void executeAndSaveResult(Properties hostProps, Hashtable listOfCmds);

    public void run()
    {
        dcTime = System.currentTimeMillis();
        executeAndSaveResult(hostProps, listOfCmds);
    }
}
