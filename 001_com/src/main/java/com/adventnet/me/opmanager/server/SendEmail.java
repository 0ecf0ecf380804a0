package com.adventnet.me.opmanager.server;

import com.adventnet.nms.alertdb.Alert;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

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

	protected String profileID = null;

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
		com.adventnet.me.opmanager.server.util.OpManagerUtil.getInstance().sendMail(message, htmlMessage, type, ccAddresses, subject, toAddresses, fromAddress, attachmentPath);
	}

	private void send(Alert alt) throws Exception {
		if (server == null || server.equals("")) {
			// A profile that names no mail server of its own mails through the primary mail server.
			com.adventnet.me.opmanager.server.util.OpManagerUtil.getInstance().sendMail(parseStr(message, alt), null, null, null, parseStr(subject, alt), toAddress.split("[,;]"), fromAddress, attachedfileName);
			return;
		}
		Properties mailProps = new Properties();
		mailProps.put("mail.smtp.host", server);
		mailProps.put("mail.smtp.port", portNumber);
		mailProps.put("mail.smtp.connectiontimeout", "30000");
		mailProps.put("mail.smtp.timeout", "30000");
		Authenticator auth = null;
		if (userName != null && !userName.equals("")) {
			mailProps.put("mail.smtp.auth", "true");
			auth = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(userName, password);
				}
			};
		}
		MimeMessage mail = new MimeMessage(Session.getInstance(mailProps, auth));
		mail.setFrom(new InternetAddress(fromAddress));
		mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress.replace(';', ',')));
		mail.setSubject(parseStr(subject, alt), "UTF-8");
		String text = parseStr(message, alt);
		if (attachedfileName != null && !attachedfileName.equals("") && new File(attachedfileName).exists()) {
			Multipart parts = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			body.setText(text, "UTF-8");
			parts.addBodyPart(body);
			MimeBodyPart file = new MimeBodyPart();
			file.setDataHandler(new DataHandler(new FileDataSource(attachedfileName)));
			file.setFileName(new File(attachedfileName).getName());
			parts.addBodyPart(file);
			mail.setContent(parts);
		} else {
			mail.setText(text, "UTF-8");
		}
		Transport.send(mail);
	}

	/**
	 * Shows the action by its name, which may be null before setProperties runs.
	 */
	@Override
	public String toString() {

		return name;

	}

}
