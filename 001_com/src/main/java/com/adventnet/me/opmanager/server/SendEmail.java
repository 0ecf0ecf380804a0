package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.alertdb.Alert;

import java.util.Properties;


/**
 * Email filter action whose settings travel as Properties. Keys written by getProperties match
 * those read by setProperties, including lower-case "username".
 */
public class SendEmail extends FilterAction
{


	protected String server = "localhost";      

	protected String portNumber = "25";   

	protected String toAddress = "";  

	protected String fromAddress = ""; 

	protected String subject = "";

	protected String message = "";

	protected String userName = "";

	protected String password = "";

	protected String attachedfileName = "";

	private boolean retryMailConnection = false;

	
	@Override
	public Properties getProperties() 
	{

		Properties props = new Properties();
		props.put( "name", name) ;
		props.put( "server", server );  
		props.put( "portNumber", portNumber ) ; 
		props.put( "fromAddress", fromAddress );  
		props.put( "toAddress", toAddress ) ;
		props.put( "subject", subject );
		props.put( "message", message );
		props.put( "username", userName );
		props.put( "password", password );
		props.put( "attachedfileName", attachedfileName );
		return props;

	}  


	/**
	 * Missing keys take defaults of "" or "25" for portNumber, so every field is reset, not kept.
	 * A missing server becomes "", not the "localhost" field default. The null checks never
	 * trigger, because a default is always given.
	 */
	@Override
	public void setProperties(Properties props) 
	{ 

		String key = null;
		key = props.getProperty("name", "");   
		if ( key != null )  
			name = key;

		key = props.getProperty("server", "");   
		if ( key != null )  
			server = key;

		key = props.getProperty("portNumber", "25");   
		if ( key != null )  
			portNumber = key;

		key = props.getProperty("toAddress", "");   
		if ( key != null )  
			toAddress = key;

		key = props.getProperty("fromAddress", "");   
		if ( key != null )  
			fromAddress = key;

		key = props.getProperty("subject", "");   
		if ( key != null )  
			subject = key;

		key = props.getProperty("message", "");   
		if ( key != null )  
			message = key;

		key = props.getProperty("username", "");   
		if ( key != null )  
			userName = key;

		key = props.getProperty("password", "");   
		if ( key != null )  
			password = key;

		key = props.getProperty("attachedfileName", "");   
		if ( key != null )  
			attachedfileName =  key;

	}


	/** Whether a failed connection to the mail server is tried once more before the mail is given up. */
	public void setRetryMailConnection(boolean retry) {
		this.retryMailConnection = retry;
	}

	/**
	 * Mails the alarm: subject and message with the alarm's $variables filled in, from the
	 * configured sender to the addresses of toAddress (comma or semicolon separated), through the
	 * configured mail server, with the attached file when one is set. A failure is written into the
	 * alarm's notes.
	 */
	@Override
	public Alert runAction(Alert alt) {
		try {
			send(alt);
		} catch (Exception e) {
			if (retryMailConnection) {
				try {
					send(alt);
					return alt;
				} catch (Exception again) {
					e = again;
				}
			}
			addErrorLog(alt, e);
		}
		return alt;
	}

	/**
	 * Mails a server message (not an alarm) through the primary mail server; without recipients
	 * it goes to the mail server's own "to" address.
	 */
	public void sendMail(String message, String htmlMessage, String type, String[] ccAddresses, String subject, String[] toAddresses, String fromAddress, String attachmentPath) throws Exception {
		if (toAddresses == null) {
			Properties primary = com.adventnet.me.opmanager.server.util.MailServerHandler.getPrimaryMailServer();
			String to = primary == null ? null : primary.getProperty("toemailid");
			if (to == null || to.trim().equals("")) {
				throw new Exception("No recipient is configured for the mail");
			}
			toAddresses = to.split("[,;]");
		}
		OpManagerUtil.getInstance().sendMail(message, htmlMessage, type, ccAddresses, subject, toAddresses, fromAddress, attachmentPath);
	}

	private void send(Alert alt) throws Exception {
		OpManagerUtil util = OpManagerUtil.getInstance();
		String[] to = toAddress.split("[,;]");
		if (server == null || server.equals("")) {
			// A profile that names no mail server of its own mails through the primary mail server.
			util.sendMail(parseStr(message, alt), null, null, null, parseStr(subject, alt), to, fromAddress, attachedfileName);
			return;
		}
		Properties mailServer = new Properties();
		mailServer.setProperty("mailservername", server);
		mailServer.setProperty("mailserverport", portNumber);
		if (userName != null && !userName.equals("")) {
			mailServer.setProperty("requiresauth", "true");
			mailServer.setProperty("mailusername", userName);
			mailServer.setProperty("mailpassword", password);
		}
		util.sendMail(mailServer, parseStr(message, alt), null, null, null, parseStr(subject, alt), to, fromAddress, attachedfileName);
	}

	/**
	 * Shows the action by its name, which may be null before setProperties runs.
	 */
	@Override
	public String toString() {

		return name;

	}

}
