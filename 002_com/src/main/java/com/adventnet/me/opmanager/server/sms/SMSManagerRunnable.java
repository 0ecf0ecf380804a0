package com.adventnet.me.opmanager.server.sms;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queue of the SMS notifications that go through an SMS gateway (an in-built gateway, a custom
 * HTTP gateway or SMPP) rather than the serial modem. OPMSMSManager starts the thread once and
 * queues each recipient's message with notify.
 */
public class SMSManagerRunnable implements Runnable
{
	private static SMSManagerRunnable smsManagerRunnable = null;
	private LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
	private LinkedBlockingQueue<Properties> smsQueue = new LinkedBlockingQueue<Properties>();

	public static synchronized SMSManagerRunnable getInstance()
	{
		if(smsManagerRunnable == null)
		{
			smsManagerRunnable = new SMSManagerRunnable();
		}
		return smsManagerRunnable;
	}

	/**
	 * Queues one SMS (recipient, message, profileId, gatewayType, isWorkFlowSMS,
	 * isAlarmEscalationSMS); false when it could not be queued.
	 */
	public boolean notify(Properties smsProps)
	{
		return smsQueue.offer(smsProps);
	}

	public void run()
	{
		while(true)
		{
			try
			{
				Properties smsProps = smsQueue.take();
				// The gateway clients (in-built, custom HTTP, SMPP) are not part of this server, so
				// the message is logged as not sent.
				notificationLogs.log("SMS to " + smsProps.getProperty("recipient") + " for profile " + smsProps.getProperty("profileId") + " not sent: no client for the SMS gateway " + smsProps.getProperty("gatewayType"), 1);
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}
}
