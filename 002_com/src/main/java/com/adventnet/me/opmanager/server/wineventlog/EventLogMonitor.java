/*
 * Polls one device's Windows event logs for the event IDs mapped to it, as a Runnable created per
 * device name. monitorLogs loads the device details and works out how many seconds back to query
 * from the last polled time. It builds a query condition from the associated log files and event
 * IDs and runs it through ProcessEventLogRules against localhost or the host given by APIUtil.
 * parseEvent turns each returned line into a Properties object grouped by log file name, and the
 * groups go to EventLogParser.filterEvents in batches. The shared serverDownDuringPollDeviceList
 * in EventLogUtil carries an RPC failure into the next poll, where it widens the query window.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.hostresource.WMIProvider;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class EventLogMonitor  implements Runnable 
{
	private static String command="event.vbs";
	String deviceName;
	/**
	 * Counts lines passed to parseEvent since the last batch flush. Because it is a field, the
	 * count carries across calls within one run.
	 */
	int eventsCount=0;
	boolean isDebug =false;
	/**
	 * Encoding used by parseEvent to rebuild the source, category, user and message text.
	 */
	String charset = NmsUtil.getParameter("CHAR_ENCODING");
	
	public EventLogMonitor(String devName)
	{
		this.deviceName=devName;
	}
	public void run()
	{
		if(NmsUtil.isOPMLiteEdition){
			return;   	 
		}
		monitorLogs();
	}
	
	/**
	 * This Function Performs the Following Tasks
	 * 1.Gets the Device details from EventLogDBUtil 
	 * 2.Executes the event log query for the specified Device 
	 * 3.Parses the Attributes of each event 
	 * 4.Passes each event Attributes to EventLogParser.filterEvents() 
	 * 5.Updates the last Polled time for this device 
	 * 6.If Exception occurs displays the Error Message
	 * 7.Calculates the time taken for each task And Logging the same
	 */
	private void monitorLogs()
	{		
		isDebug = WMIProvider.isWMIDebug();
		long startTime=0,endTime=0;
		startTime = System.currentTimeMillis();
		OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("-----------------EventLog Polling Initiated for ::"+deviceName+"------------------------------", 3);
		WindowsScriptExecuter scriptExec = new WindowsScriptExecuter();
		DeviceDetails devDetails=EventLogDBUtil.getInstance().getCompleteDeviceDetails(deviceName);
		// Without device details the method returns before scheduleForNextPoll, so nothing is
		// stored for this device.
		if(devDetails ==null){
			OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - EventLog details not found, Hence returning ", 3);
			return;
		}
		boolean isLocalHost = scriptExec.isResourceLocalHost(devDetails.getDNSName());
		// Local queries run with empty credentials, so the stored user name and password are not
		// used.
		if(isLocalHost){
			devDetails.setUserName("");
			devDetails.setPassword("");
		}
		Hashtable events=new Hashtable();
		long currTime=System.currentTimeMillis();
		// Seconds since the last poll, which is how far back the query looks. A zero or negative
		// value (last poll time now or in the future) only moves the last polled time to now and
		// reschedules.
		long monitorInterval =(currTime-devDetails.getLastPolledTime())/1000;
		if(monitorInterval<=0)
		{
			OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Monitoring interval is negative for "+deviceName+"  "+monitorInterval, 3);
			devDetails.setLastPolledTime(currTime);
			scheduleForNextPoll(devDetails);
			return;
		}
		// A long gap is cut back to one period. With a period of 300 and 1200 seconds since the
		// last poll, both limits (600 and 600) are exceeded, so 300 is used. With a period of 120
		// and 500 seconds, 500 is not above 600, so it stays.
		if(monitorInterval > (2 * devDetails.getPeriod()) && monitorInterval > 600)
		{
			OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Monitoring interval reset to period : "+monitorInterval, 3);
			monitorInterval=devDetails.getPeriod();			
		}
		// Only the in-memory value changes here; scheduleForNextPoll writes it to the database.
		devDetails.setLastPolledTime(currTime);
		Map<String, Set<String>> assocatedLogsAndRules = EventLogDBUtil.getInstance().getMonitoredLogFilesAndEventIDForDevice(deviceName);
		OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Associated EventLogRules for : "+ assocatedLogsAndRules, 3);
		// With no rules mapped, the method returns before any query and without calling
		// scheduleForNextPoll.
		if(assocatedLogsAndRules.size() == 0) {
			OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - No Monitor has been Associated to the device, hence returning", 3);
			return;			
		}
		String queryCondition = EventLogUtil.getInstance().getQueryConditonForRules(assocatedLogsAndRules);
		endTime=System.currentTimeMillis();
			
		OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Query Condition : "+queryCondition+", TimeTaken : "+((endTime-startTime)/1000), 3);
		// The device is on this list when an earlier poll failed with an RPC server unavailable
		// error. The window is doubled once, for example from 300 to 600 seconds, and the entry is
		// removed so that later polls use the normal window.
		if (EventLogUtil.getInstance().serverDownDuringPollDeviceList.contains(deviceName)) {
			monitorInterval = 2*monitorInterval;
			OpManagerLogger.WMI_SCRIPT_EVENTLOG.log(deviceName+", doubled the monitorInterval as previous poll is missed, monitorInterval is "+monitorInterval, 3);
			EventLogUtil.getInstance().serverDownDuringPollDeviceList.remove(deviceName);
		}
		ProcessEventLogRules eventRules = new ProcessEventLogRules();
		// PollingInfo is created only when statistics are enabled; the finally block writes the
		// audit only when it exists.
		if(EventLogScheduler.isStatsEnabled) {
			PollingInfo pinfo = new PollingInfo(System.currentTimeMillis(),"EVENTLOG",devDetails.getDNSName(),"EVENTLOG",devDetails.getPeriod());
			eventRules.setPollingInfo(pinfo);
		}
		if (isLocalHost) {
		
			eventRules.execute("localhost", devDetails.getUserName(), devDetails.getPassword(), monitorInterval, queryCondition);
		}
		else {
			// Remote devices are queried through the host that getPollUsing returns for this
			// device name.
			String host = APIUtil.getInstance().getPollUsing(deviceName);
			eventRules.execute(host, devDetails.getUserName(), devDetails.getPassword(), monitorInterval, queryCondition);
		}
		
		
		endTime=System.currentTimeMillis();
		OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Responce Received - TimeTaken :"+((endTime-startTime)/1000), 3);
		String errMsg = (String)eventRules.errorHash.get("ErrorMsg");
		// An error from the query still reschedules the device. An RPC server unavailable message
		// also adds the device to the down list, once, so the next poll doubles its window.
		if(errMsg != null)
		{
			OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Error while collecting event log - Error Message : "+errMsg, 3);
			scheduleForNextPoll(devDetails);
			if (errMsg.contains("The RPC server is unavailable")) {
				if(!EventLogUtil.getInstance().serverDownDuringPollDeviceList.contains(deviceName)){
					EventLogUtil.getInstance().serverDownDuringPollDeviceList.add(deviceName);
					OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("Added "+deviceName+" to downlist", 3);
				}
			}
			return;
		}
		// Stays 0 when no buffer came back or reading failed before filtering, and is passed to
		// the audit as such.
		long storeTime = 0L;
		try
		{
			// A null buffer means no events matched the query.
			if(eventRules.buffer != null)
			{
				eventRules.buffer.initiateReading();
				Vector eventLogVector = new Vector();
				while(eventRules.buffer.hasMoreEvents())
				{
					String eventLog = eventRules.buffer.nextEvent();
					if(isDebug) {
						eventLogVector.add(eventLog);
					}
					// parseEvent may itself flush a batch of 10000 to filterEvents; whatever is
					// left in events is filtered below.
					parseEvent(eventLog,events);
				}
				storeTime = System.currentTimeMillis();
				if(!events.isEmpty())
				{
                     EventLogParser.getInstance().filterEvents(devDetails.getDeviceName(),events);
				
				}
				if(isDebug) {
					OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Collected Events : " + eventLogVector, 3);
				}
			}
			else
			{
				if(isDebug) {
					OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - No Events are Matched with given Criteria", 3);
				}
			}
		}
		catch(Exception exc)
		{
			OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Error while collecting Events - ErrorMessage :"+exc.getMessage(), 3);
			exc.printStackTrace();
		}
		finally
		{
			try
			{
				// The buffer's files and memory are released even when reading failed.
				if(eventRules.buffer != null)
				{
					eventRules.buffer.cleanup();
				}
				endTime=System.currentTimeMillis();
				OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Events are Processed, TimeTaken : "+((endTime-startTime)/1000), 3);
			}
			catch(Exception ec)
			{
				OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Error in event log clean up - ErrorMessage :"+ec.getMessage(), 3);
			}
			if(eventRules.getPollingInfo() != null)
			{
				try
				{
					PollDataCollAudit.getInstance().checkThresholdAndWrite(eventRules.getPollingInfo(),System.currentTimeMillis(), storeTime,Boolean.TRUE);
				}
				catch(Exception exTest)
				{
					exTest.printStackTrace();
				}
			}
		}
		// Reached both on success and after a caught reading error.
		scheduleForNextPoll(devDetails);
	}
	
	/**
	 * Stores the last polled time and sets the next run to now plus the period in seconds. For
	 * example, a period of 300 puts the next run 300000 ms ahead. Both updates are skipped when
	 * canBeScheduled refuses the device.
	 */
	private void scheduleForNextPoll(DeviceDetails devDetails){
		if(EventLogDBUtil.getInstance().canBeScheduled(devDetails.getDeviceName())){
			EventLogDBUtil.getInstance().updateLastPolledTime(devDetails.getDeviceName(),
					devDetails.getLastPolledTime());
			EventLogDBUtil.getInstance().updateInRunnable(devDetails.getDeviceName(),
					System.currentTimeMillis()+devDetails.getPeriod()*1000);
		}
	}
	
	private void parseEvent(String event, Hashtable events)
	{
		try
		{
			eventsCount++;
			// A line is tab separated. The first field is skipped, and each of the next nine loses
			// its first four characters after trimming. The nine fields are, in order: log file,
			// event ID, source, category, user, event type, generated time, event type text and
			// message.
			StringTokenizer tok = new StringTokenizer(event,"\t");
			tok.nextToken();
			String logFileName = tok.nextToken().trim().substring(4);
			logFileName = logFileName.toLowerCase();
			String eventID = tok.nextToken().trim().substring(4);
			String source = tok.nextToken().trim().substring(4);
			String category = tok.nextToken().trim().substring(4);
			String user = tok.nextToken().trim().substring(4);
			String eventType = tok.nextToken().trim().substring(4);
			String generatedAt = tok.nextToken().trim().substring(4);
			String eventTypeString = tok.nextToken().trim().substring(4);
			StringBuffer messageBuf = new StringBuffer(tok.nextToken().trim().substring(4));//message
			// Any further fields belong to the message, which may itself contain tabs, so they are
			// joined back with a tab and left untrimmed.
			while(tok.hasMoreElements()){
			  messageBuf.append("\t").append(tok.nextToken());
			}
			Properties mesgProp = new Properties();
			mesgProp.setProperty("eventID",eventID.trim());
			// The text is turned into bytes in the platform default encoding and read back as
			// CHAR_ENCODING.
			mesgProp.setProperty("source",new String(source.trim().getBytes(),charset));
			mesgProp.setProperty("category",new String(category.trim().getBytes(),charset));
			mesgProp.setProperty("user",new String(user.trim().getBytes(),charset));
			// The numeric event type becomes 6 for critical and 3 for information, matched against
			// the localized label or the English word, ignoring case. Other types keep the value
			// from the line.
			if(eventTypeString.equalsIgnoreCase(NmsUtil.GetString("webclient.alarm.critical"))||eventTypeString.equalsIgnoreCase("Critical")){
				eventType="6";
			}
			if(eventTypeString.equalsIgnoreCase(NmsUtil.GetString("webclient.admin.syslogrules.information"))||eventTypeString.equalsIgnoreCase("Information")){
				eventType="3";
			}
			mesgProp.setProperty("eventType",eventType.trim());
			mesgProp.setProperty("message", new String(messageBuf.toString().trim().getBytes(), charset));
			mesgProp.setProperty("generatedAt",generatedAt.trim());
			mesgProp.setProperty("eventTypeString",eventTypeString.trim());
			// Events are grouped under the lower-cased log file name, so lines from the same log
			// share one list whatever their case.
			ArrayList evtsForThisLog = (ArrayList)events.get(logFileName);
			if(evtsForThisLog == null)
			{
				evtsForThisLog = new ArrayList();
				evtsForThisLog.add(mesgProp);
				events.put(logFileName,evtsForThisLog);
			} 
			else
			{
				evtsForThisLog.add(mesgProp);
			}
			// When the counter reaches 10000, the collected events are filtered and the table is
			// emptied, so memory holds about one batch at a time.
			if(eventsCount == 10000){
				EventLogParser.getInstance().filterEvents(deviceName,events);
				evtsForThisLog.clear();
				events.clear();
				eventsCount=0;
				
			}
		}
		catch(Exception e)
		{
			// A malformed line, such as one with too few fields or a field shorter than four
			// characters, is logged and skipped while the remaining lines are still processed.
			OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::"+deviceName+" - Error occured while parsing event log - Error Message : "+e.getMessage(), 3);
		}
	}
	
}
