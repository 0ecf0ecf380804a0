/*
 * Runs one plugin's modules on a self-renewing schedule. initialize must be called first: it reads
 * the plugin's interval and units from PluginXmlParser's schedule map and books the first run
 * through PluginProcess.scheduleTask. Each run hands every module's properties to PluginHandler,
 * then books the next run only when the last module returns true or the loop throws.
 */
package com.calvodex.opmanager.server.plugin;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PluginRunnable implements Runnable {

	private PluginHandler handler = PluginHandler.getInstance();
	private String name = null;
	private String scheduleUnits = null;
	private Properties props = null;
	private Properties scheduleProps = null;
	private Map<String, Properties> scheduleMap = null;
	private List<Properties> modulesList = null;
	private Long scheduleInterval = -1l;

	public PluginRunnable() {

	}

	@SuppressWarnings("unchecked")
	public void initialize(String pluginName, List<Properties> modulesList) {
		try {
			this.name = pluginName;
			this.modulesList = modulesList;
			this.scheduleMap = PluginXmlParser.getPluginScheduleMap();
			// A plugin missing from the map leaves this null, so the next line throws, the error
			// is logged and no run is ever booked.
			this.scheduleProps = scheduleMap.get(pluginName);
			this.scheduleInterval = Long.valueOf(
					scheduleProps.getProperty("scheduleInterval"));
			this.scheduleUnits = scheduleProps.getProperty("scheduleUnits");
			PluginLogger.printLog(1, "Schedule PluginName #"+this.name+" ScheduleTime = "+scheduleInterval );
			updateSchedule(scheduleInterval);
		}
		catch (Exception ex) {
			PluginLogger.printErr(1, "Exception occured for runnable intialization ## ", ex);
		}
	}

	/**
	 * Update plugin schedule job
	 * @params scheduleInterval 
	 */
	private void updateSchedule(Long scheduleInterval) {
		try {
			// The interval is used only for MINS: HOURS books minute 2 of the next hour (10:37
			// gives 11:02:00), DAYS books 01:00:00 tomorrow, and unknown units book nothing.
			if (scheduleUnits.equals("HOURS")) {
				Date thisHour = new Date();
				thisHour.setHours(thisHour.getHours() + 1);
				thisHour.setMinutes(2);
				thisHour.setSeconds(00);
				PluginProcess.scheduleTask(this, thisHour.getTime());
			}
			else if (scheduleUnits.equals("DAYS")) {
				Date today = new Date();
				today.setDate(today.getDate() + 1);
				today.setHours(1);
				today.setMinutes(00);
				today.setSeconds(00);
				PluginProcess.scheduleTask(this, today.getTime());
			}
			else if (scheduleUnits.equals("MINS")) {
				// E.g. an interval of 5 gives 5 * 1000 * 60 = 300000 ms from now.
				scheduleInterval = scheduleInterval * 1000 * 60;
				PluginProcess.scheduleTask(this, System.currentTimeMillis() + scheduleInterval);
			}
		}
		catch (Exception ex) {
			PluginLogger.printErr(1, "Exception occured for update plugin next schedule ##  ", ex);
		}
	}

	@Override
	public void run() {
		boolean taskStatus = false;
		try {
			PluginLogger.printLog(1,"Inside Run Method Calling from PluginRunnable ### PluginName = "+name );
	    	for(Properties moduleProps :modulesList){
	    		// Each call overwrites taskStatus, so only the last module's result decides
	    		// rescheduling.
	    		taskStatus = handler.doIterateModuleProperties(name, moduleProps);
		    }
	    }
		catch (Exception ex) {
			PluginLogger.printErr(1, "Exception occured for runnable ##  ", ex);
			taskStatus = true;
		}
		if(taskStatus) {
			try {
				updateSchedule(Long.valueOf(scheduleProps.getProperty("scheduleInterval")));
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}

	}
}
