package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.poll.PollingInfo;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One event log query on a Windows host: the event script (event.vbs) is run against the host with
 * the seconds to look back and the WQL condition of the monitored logs; each event line it prints
 * goes into the buffer, and a failure leaves its message under "ErrorMsg" in errorHash.
 */
public class ProcessEventLogRules
{
	private static final String COMMAND = "event.vbs";

	public Hashtable errorHash = new Hashtable();
	public FileBasedEventBuffer buffer = null;
	private PollingInfo pollingInfo = null;

	public void setPollingInfo(PollingInfo pollingInfo)
	{
		this.pollingInfo = pollingInfo;
	}

	public PollingInfo getPollingInfo()
	{
		return pollingInfo;
	}

	public void execute(String host, String userName, String password, long monitorInterval, String queryCondition)
	{
		Hashtable commands = new Hashtable();
		Vector args = new Vector();
		args.add(String.valueOf(monitorInterval));
		args.add(queryCondition);
		commands.put(COMMAND, args);
		Vector errors = new Vector();
		if (pollingInfo != null) {
			pollingInfo.setReqToDevTime(System.currentTimeMillis());
		}
		Hashtable output = new WindowsScriptExecuter().executeCommands(host, userName, password, commands, errors);
		String result = output == null ? null : (String) output.get(COMMAND);
		if (!errors.isEmpty()) {
			errorHash.put("ErrorMsg", String.valueOf(errors.get(0)));
			return;
		}
		if (result == null || result.trim().startsWith("Error")) {
			errorHash.put("ErrorMsg", result == null ? "No response from " + host : result.trim());
			return;
		}
		buffer = new FileBasedEventBuffer(host);
		StringTokenizer lines = new StringTokenizer(result, "\r\n");
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			if (line.trim().length() > 0) {
				buffer.storeEvent(line);
			}
		}
		OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("ProcessEventLogRules :: " + host + " - events collected", 4);
	}
}
