/*
 * Sends an alarm as one UDP syslog message: runAction fills the configured variables template from
 * the alarm's properties, puts a priority, timestamp and the alarm's source in front, and passes
 * the line to sendSysLogNotification, which opens a socket for each message. Host, port, facility,
 * severity and template come in through setProperties and go out through getProperties under the
 * same keys.
 */
package com.adventnet.me.opmanager.server.eventdb;

import com.adventnet.me.opmanager.server.FilterAction;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.util.NmsLogMgr;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Notification action that sends an alarm as a syslog message (UDP) to a syslog server. The text is
 * the profile's variables ($message, $source, $category, ... taken from the alarm's properties); the
 * priority is facility * 8 + severity.
 */
public class SendSysLog extends FilterAction
{
	private String sysLogHost = null;
	private int sysLogPort = 514;
	private int facility = 1;
	private int severity = 5;
	private String variables = "$message";	//No I18N

	/**
	 * sysLogHost is left out while it is unset, since a Properties table cannot hold a null value.
	 */
	public Properties getProperties()
	{
		Properties p = new Properties();
		p.put("name", name);
		if(sysLogHost != null)
		{
			p.put("sysLogHost", sysLogHost);
		}
		p.put("sysLogPort", String.valueOf(sysLogPort));
		p.put("facility", String.valueOf(facility));
		p.put("severity", String.valueOf(severity));
		p.put("variables", variables);
		return p;
	}

	public void setProperties(Properties p)
	{
		Enumeration e = p.propertyNames();
		while(e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			String value = p.getProperty(key);
			// A value that is not a number makes parseInt throw; the exception is printed and the
			// loop goes on, so that field keeps its previous value and the other keys still apply.
			// Unknown keys are ignored.
			try
			{
				if(key.equals("name"))
				{
					name = value;
				}
				else if(key.equals("sysLogHost"))
				{
					sysLogHost = value;
				}
				else if(key.equals("sysLogPort"))
				{
					sysLogPort = Integer.parseInt(value);
				}
				else if(key.equals("facility"))
				{
					facility = Integer.parseInt(value);
				}
				else if(key.equals("severity"))
				{
					severity = Integer.parseInt(value);
				}
				else if(key.equals("variables"))
				{
					variables = value;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public Alert runAction(Alert alt)
	{
		String text = replaceVariables(variables, alt.getProperties());
		// The priority is facility * 8 + severity, so the defaults 1 and 5 start the message with
		// <13>, followed by month, day and time, the alarm's source and the filled text.
		String msg = "<" + (facility * 8 + severity) + ">" + new SimpleDateFormat("MMM dd HH:mm:ss").format(new Date()) + " " + alt.getSource() + " " + text;	//No I18N
		// A failed send is only logged; the alarm is returned unchanged either way.
		if(!sendSysLogNotification(sysLogHost, sysLogPort, msg))
		{
			NmsLogMgr.NOTIFICATION.log("SendSysLog: the syslog message for " + alt.getEntity() + " could not be sent to " + sysLogHost + ":" + sysLogPort, 1);	//No I18N
		}
		return alt;
	}

	/** Sends one syslog message to host:port; false when it cannot be sent. */
	public boolean sendSysLogNotification(String host, int port, String message)
	{
		try
		{
			byte[] data = message.getBytes(StandardCharsets.UTF_8);
			// The socket is closed in the finally block even when send throws; any failure, such
			// as a host that does not resolve, is logged and reported as false.
			DatagramSocket socket = new DatagramSocket();
			try
			{
				socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
			}
			finally
			{
				socket.close();
			}
			return true;
		}
		catch(Exception e)
		{
			NmsLogMgr.NOTIFICATION.fail("SendSysLog: cannot send to " + host + ":" + port, e);	//No I18N
			return false;
		}
	}
}
