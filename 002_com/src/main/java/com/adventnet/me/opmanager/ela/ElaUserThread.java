/*
 * Self-starting background thread. Until the ELA plugin process reports initialized, it waits for
 * setProperties to hand it user properties and then passes them to
 * OpManELACommandGen.addUserAndIpGroups.
 */
package com.adventnet.me.opmanager.ela;

import com.adventnet.me.eventlog.ELAPluginProcess;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Properties;

class ElaUserThread extends Thread{
	private Properties prop=null;
	ElaUserThread(){
		super("OPM-ELA-USER-SYNC-THREAD");
		start();
	}
	void setProperties(Properties prop){
		this.prop=prop;
		synchronized(this){
			notify();
		}
	}
	@Override
	public void run(){
		// Initialization is checked only after each wake-up and the work that follows it, so the
		// loop ends at the first check after init.
		while(!ELAPluginProcess.getInstance().isInitialized()) {
			OpManagerLogger.printLog(1,"ELAUsersThread Called");
			try{
				synchronized(this){
					wait();
				}
				OpManELACommandGen.getInstance().addUserAndIpGroups(prop);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
}
