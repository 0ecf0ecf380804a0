/*
 * Starts plugin processing through the RunProcessInterface callbacks: on server role 2, callMain
 * rebuilds the shared "PluginDetails" scheduler and then creates and initializes one
 * PluginRunnable per plugin returned by PluginXmlParser. The scheduler is held in a static field
 * so scheduleTask can be called from elsewhere once callMain has run.
 */
package com.calvodex.opmanager.server.plugin;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Module name : Plugin
 * Use for 	   : Schedules the plugin data sync on the probe server
 */

public class PluginProcess implements RunProcessInterface {

	private boolean initialized = false;
	private static Scheduler scheduler = null;

	/**
	 * initialized is set before the role check, so isInitialized reports true even on other roles
	 * or when startup throws.
	 */
	public void callMain(String[] args) {
		initialized = true;
		try{
			if(NmsUtil.getServerRole()==2) {
				PluginLogger.printLog(1, "Plugin Process Started ### ");
				intializeScheduler();
				intializePluginRunnable();
			}
		}catch(Exception ex){
			PluginLogger.printErr(1, "Exception occured for starting plugin process ## ", ex);
		}
	}

	public void shutDown() {
		PluginLogger.printLog(1, "Plugin Shutdown Calling ### ");
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Any existing scheduler is stopped and cleaned up first; a new one is created and started
	 * only when getScheduler then returns none, otherwise the returned one is used as is.
	 */
	private void intializeScheduler() {
		try {
			PluginLogger.printLog(1, "Inside Plugin intializeScheduler method calling ### ");
			releaseResources();
			scheduler = Scheduler.getScheduler("PluginDetails");
			if(scheduler == null) {
				scheduler = Scheduler.createScheduler("PluginDetails");
				PluginLogger.printLog(1, "Create New Scheduler For Plugin Process ### SchedulerName = " + scheduler.getName());
				scheduler.start();
			}
		}catch(Exception ex) {
			PluginLogger.printErr(1, "Exception occured for initializing plugin scheduler ## ", ex);
		}
	}

	/**
	 * Relies on callMain having set the scheduler; before that it is null and the call fails with
	 * a logged exception.
	 */
	public static void scheduleTask(Runnable runnable, long time){
		try {
			PluginLogger.printLog(1, "Start Schedule at this time  #"+time);
			scheduler.scheduleTask(runnable, time);
		}catch(Exception ex){
			PluginLogger.printErr(1, "Exception occured for plugin schedule task ## ", ex);
		}
	}

	/**
	 * Map keys are plugin names and values their module lists; the runnables are not kept after
	 * initialize is called on them.
	 */
	private void intializePluginRunnable() {
		try {
			PluginXmlParser.getInstance();
			Map<String, List> pluginMap = PluginXmlParser.getAllPluginDetails();
			PluginLogger.printLog(1, "Getting All PluginMappingDetails  #"+pluginMap);
			for (Map.Entry<String, List>  entry: pluginMap.entrySet()) {
				String pluginName = entry.getKey();
				List<Properties> modulesList = entry.getValue();
				PluginRunnable runnable = new PluginRunnable();
				runnable.initialize(pluginName, modulesList);
			}

		} catch(Exception ex){
			PluginLogger.printErr(1, "Exception occured for initialize plugin runnable ## ", ex);
		}
	}

	/**
	 * Leaves the static scheduler field null whether or not a scheduler existed.
	 */
	public void releaseResources() {
		try {
			scheduler = Scheduler.getScheduler("PluginDetails");
			if(scheduler != null) {
				scheduler.stopThis();
				scheduler.cleanUp();
			}
			scheduler = null;
		}catch(Exception ex) {
			PluginLogger.printErr(1, "Exception occured for plugin releasing scheduler resources ## ", ex);
		}
	}
}
