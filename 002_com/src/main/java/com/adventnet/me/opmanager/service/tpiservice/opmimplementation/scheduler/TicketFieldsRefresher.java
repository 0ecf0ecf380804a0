/*
 * Refreshes SDP ticket fields through SDPTPIHandler every four hours, starting 1 s after
 * startRefresh. Each run happens only while a server URL is configured. Exceptions are caught
 * inside performTask, so a failed refresh does not end the Timer's thread and later runs still
 * happen.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler;

import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;

import java.util.Timer;
import java.util.TimerTask;

public class TicketFieldsRefresher {

	private static TicketFieldsRefresher handle = null;

	public TicketFieldsRefresher getInstance() {
		if(handle == null) {
			synchronized (TicketFieldsRefresher.class)
			{
				handle = handle == null ? new TicketFieldsRefresher(): handle;
			}

		}
		return handle;
	}

	public static void startRefresh() {
		try {
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					TPISettings model = SDPTPIHandler.getInstance().getService().getTpiSettings();
		        		if(model != null && model.getServerURL() != null && !model.getServerURL().isEmpty()) {
		        			performTask();
		        		}
				}
			};
			Timer timer = new Timer("Timer");
			Long delay  = 1000L;
			// 1000*60*60*4 = 14,400,000 ms, four hours.
			Long period = 1000 * 60 * 60 * 4L;
			timer.scheduleAtFixedRate(task, delay, period);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	private static void performTask() {
		try {
			SDPTPIHandler.getInstance().refreshTicketFields(true);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
