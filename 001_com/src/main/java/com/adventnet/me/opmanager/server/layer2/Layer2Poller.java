/*
 * A singleton that periodically collects layer-2 data over SNMP from switches and routers and
 * redraws the network map. Outside the standard edition, construction starts a scheduler that runs
 * run() about 100 ms later. Each run bumps the sampling count, collects data, redraws, reschedules
 * itself after the sampling interval, then deletes table rows from other counts. collectData gives
 * each device to LazyScheduler and blocks until every task has added its name to polledDevices.
 * The TopoObject overloads poll a single device inline.
 */
package com.adventnet.me.opmanager.server.layer2;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.discovery.LazyScheduler;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Layer2Poller implements Runnable {

    /**
     * Stamps each sampling round; clearLastPolledData keeps only rows whose SAMPLINGCOUNT equals
     * this value.
     */
    public static long pollingCount = 1;

    private static Layer2Poller poller = null;

    Scheduler scheduler = null;
    
    /**
     * Filled by the per-device tasks and compared against the scheduled list to detect when a
     * round is finished.
     */
    List polledDevices = null;
	
	private Layer2Poller() {
	    // In the standard edition no scheduler is created, so scheduler stays null and nothing is
	    // scheduled.
	    if(NmsUtil.isOPMStandardEdition)
	    {
	    	return;
	    }
		initialize();
	}
	
	public static synchronized Layer2Poller getInstance() {
	    if ( poller == null ) {
	        poller = new Layer2Poller();
	    }
	    return poller;
	}
	
	private void initialize() {
	    scheduler = Scheduler.createScheduler("layer2Poller",1);
	    scheduler.start();
		// schedule the task
	    scheduler.scheduleTask(this,System.currentTimeMillis()+100);
	}
	
	public void run() {
		Map netMapDetails = L2MapDBUtil.getInstance().getNetworkMapNames();
		// The default of 24 hours gives 86,400,000 ms, which still fits in int arithmetic before
		// widening to long.
		long samplingInterval = L2MapConstants.pollingInterval * 60 * 60*1000; // hours to milliseconds
		if(netMapDetails != null)
		{	
			try {
				// If the first cast throws, both the count and the default interval are kept; if
				// only the second throws, the count is already replaced.
				pollingCount= (Long)netMapDetails.get("lastSamplingCount");
				samplingInterval = ((Integer)netMapDetails.get("samplingInterval")).longValue();
				samplingInterval = samplingInterval*60*60*1000;	
				
			}catch(Exception exp) {
				exp.printStackTrace();
				
			}
			 // A stored count of 7 becomes 8, so this round's rows can be told apart from older
			 // ones.
			 pollingCount = pollingCount+1;
			 collectData();
			 TopoMapMaker.getInstance().drawNetworksMap(L2MapConstants.NETWORK_MAPNAME);
		}
		else {
			// Without map details, data is collected only once, and the count is not advanced and
			// the map is not redrawn.
			if(!L2MapDBUtil.getInstance().isL2DataCollected())
		       collectData();
		}
		long nextScheduleTime = System.currentTimeMillis() + samplingInterval;
		System.out.println("Next Layer2 DataCollector scheduled at " + (new Date(nextScheduleTime)).toString());
		scheduler.scheduleTask(this,nextScheduleTime);
		// Runs after rescheduling in both branches.
		clearLastPolledData();
	}


	
	private boolean collectData(){			
		ArrayList swList = (ArrayList)L2MapDBUtil.getInstance().getDeviceLists("'Switch'");	
		// Reset before any task is scheduled, so only this round's completions are counted.
		polledDevices = new ArrayList();
		OpManagerLogger.printLog(3, " switchList " + swList);
		long startTime=System.currentTimeMillis();
		final List pollingDeviceList = new ArrayList();
		try 
		{  
			for (int i=0; i < swList.size(); i++) {
				// Declared final so the anonymous Runnable can capture it.
				final DbManagedObj swObj = (DbManagedObj) swList.get(i);
				if(swObj.getName() != null)
				{
					pollingDeviceList.add(swObj.getName());
					try 
					{
						LazyScheduler.getInstance().scheduleNow(new Runnable(){
							public void run(){
								collectSwitchData(swObj);
							}
						});
					}
					catch(Exception exp) 
					{
						// Removing the name keeps the wait target equal to the number of tasks
						// that will actually report.
						pollingDeviceList.remove(swObj.getName());
						exp.printStackTrace();
					}
				}
			}
			List routerList = (ArrayList)L2MapDBUtil.getInstance().getDeviceLists("'Router'");
			for ( int i = 0; i < routerList.size(); i++) {
				final DbManagedObj routerObj = (DbManagedObj) routerList.get(i) ;	
				if(routerObj.getName() != null)
				{
					pollingDeviceList.add(routerObj.getName());
					try 
					{
						LazyScheduler.getInstance().scheduleNow(new Runnable(){
							public void run(){
								collectRouterData(routerObj);
							}
						});
					}
					catch(Exception exp) 
					{
						pollingDeviceList.remove(routerObj.getName());
						exp.printStackTrace();
					}
				}
			}	
			// wait until every scheduled device has reported back
			while(pollingDeviceList.size() != polledDevices.size()) {
				// The loop checks once a second and has no time limit; it ends only when the two
				// sizes match.
				Thread.sleep(1000);
			}
			
		}catch (Exception exp) {
			exp.printStackTrace();
		}
		long endTime = System.currentTimeMillis();
		OpManagerLogger.printLog(3, " Total time taken for layer2 data collection : " + (endTime-startTime)/1000 + " in seconds." );
		// The new count is stored even when some devices failed, because each task reports in
		// finally regardless of the outcome.
		L2MapDBUtil.getInstance().updateLastSamplingCount(pollingCount);
		return true;
	}
	
	public void collectSwitchData(final DbManagedObj switchObj)
	{
		long startTime=System.currentTimeMillis();
		OpManagerLogger.printLog(3, " updateSwitchDetails started. for "+switchObj.getName());
		try 
		{
			Layer2SnmpUtil.collectNetToMediaData(switchObj);
			Layer2SnmpUtil.collectBridgeFDBTableData(switchObj);
			boolean cdpSupported = Layer2SnmpUtil.checkCdpSupported(switchObj);
			if(cdpSupported) {
				Layer2SnmpUtil.collectCDPCacheTable(switchObj);
			}
		}catch (Exception exp) {
			exp.printStackTrace(); 
		}
		finally {
			// Added in finally, so a failed SNMP call still counts as done for the wait loop.
			polledDevices.add(switchObj.getName());
		}
	}
	
	public void collectRouterData(final DbManagedObj routerObj)
	{
		try {
			OpManagerLogger.printLog(3," updateRouter IpAddress Details. Router Properties"+" :  routerName= "+routerObj.getName());
			Layer2SnmpUtil.collectIpRoutingTable(routerObj);  
			boolean cdpSupported = Layer2SnmpUtil.checkCdpSupported(routerObj);
			if(cdpSupported) {
				Layer2SnmpUtil.collectCDPCacheTable(routerObj); 
			}
		}catch(Exception exp) {
			exp.printStackTrace();
		}
		finally {
			polledDevices.add(routerObj.getName());
		}
		
	}
	
	
	/**
	 * Builds the SNMP target from a topology node: v3 devices get a user and context name, other
	 * versions get the community. Unlike the scheduled path, it registers CDP support in the
	 * credentials table.
	 */
	public void collectSwitchData(TopoObject topo) {
		OpManagerLogger.printLog(3, " Collect SwitchDetails started. for " + topo.getName());
		try {
			DbManagedObj switchObj = new DbManagedObj();
			switchObj.setVersion(topo.getVersion());
			switchObj.setName(topo.getName());
			switchObj.setDNSName(((Node)topo).getDnsName());
			switchObj.setPort(topo.getSnmpport());
			switchObj.setMOID(MODBUtil.getInstance().getMoID(topo.getName()));

			if(topo.getVersion().equals("v3")) {
				switchObj.setUserName(topo.getUserName());
				switchObj.setContextName(topo.getContextName());
			}else
			  switchObj.setCommunity(topo.getCommunity());
			Layer2SnmpUtil.collectNetToMediaData(switchObj); 

			Layer2SnmpUtil.collectBridgeFDBTableData(switchObj);
		    updateAndCollectCdpCacheTable(switchObj,topo.getName());	
		}catch (Exception exp) {
			exp.printStackTrace(); 
		}
	}
	
	public void collectRouterData(TopoObject topoObj) 
	{
	  try
	  {	
		OpManagerLogger.printLog(3, " updateRouter IpAddress Details. routerName= "+topoObj.getName());
		DbManagedObj routerObj = new DbManagedObj(); 
		routerObj.setVersion(topoObj.getVersion());
		routerObj.setName(topoObj.getName());
		routerObj.setDNSName(((Node)topoObj).getDnsName());
		routerObj.setPort(topoObj.getSnmpport());
		routerObj.setMOID(MODBUtil.getInstance().getMoID(topoObj.getName()));
		if(topoObj.getVersion().equals("v3")) {
			routerObj.setUserName(topoObj.getUserName());
			routerObj.setContextName(topoObj.getContextName());
		}else
		  routerObj.setCommunity(topoObj.getCommunity());
		Layer2SnmpUtil.collectIpRoutingTable(routerObj);  
	    updateAndCollectCdpCacheTable(routerObj,topoObj.getName());
	  }catch(Exception exp) {
		  exp.printStackTrace();
	  }
	}	
	
	/**
	 * Returns false only when an exception occurs; a device without CDP still gives true.
	 */
	public boolean updateAndCollectCdpCacheTable(DbManagedObj dbMOObj,String deviceName)
	{  	
		try{
			boolean cdpSupported = Layer2SnmpUtil.checkCdpSupported(dbMOObj);
			if(cdpSupported)
			{
				long moid = MODBUtil.getInstance().getMoID(deviceName);
				L2MapDBUtil.getInstance().addN2CDPCredentialsTable(moid, "CDP");
				Layer2SnmpUtil.collectCDPCacheTable(dbMOObj); 
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
		return true;
	}	
	
	/**
	 * With count 8, every row stamped with any other count is deleted. The first failing delete
	 * returns false and skips the rest.
	 */
	public boolean clearLastPolledData(){		
		 Statement stat = null;
		 try {
		 Connection con = ConnectionPool.getInstance().getConnection();
		 stat = con.createStatement();
   		 stat.execute("delete from BridgeFdbTable where SAMPLINGCOUNT !="+pollingCount);
		 stat.execute("delete from IpRoutingTable where  SAMPLINGCOUNT !="+pollingCount);
		 stat.execute("delete from NetToMediaTable where SAMPLINGCOUNT !=" + pollingCount);
		 stat.execute("delete from CDPCacheTable where SAMPLINGCOUNT !=" + pollingCount);
		 }
		 catch(Exception exp) {
			exp.printStackTrace();
			return false;
		 }
		 finally {
			 try {
				if (stat!=null) {
				   stat.close();
				 }
			}
			catch(SQLException exp) {
				 
			 }
		 }
		 return true;
	} 
	
	/**
	 * Drops the pending task and runs a fresh round about 100 ms from now.
	 */
	public void reScheduleDataCollection()
	{
		try 
		{
			OpManagerLogger.printLog(3,"Going to reschdule the L2 Map data collection and removed the already scheduled task");
			scheduler.removeTask(this);
			scheduler.scheduleTask(this, System.currentTimeMillis()+100);
		} catch(Exception ex) 
		{
			System.err.println("Exception in reschduling the L2 Map creation."+ex);
		}	
	}
}
