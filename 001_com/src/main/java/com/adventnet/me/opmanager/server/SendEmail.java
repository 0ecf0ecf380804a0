package com.adventnet.me.opmanager.server;

import java.util.Properties;

/**
 * Email filter action whose settings travel as Properties. Keys written by getProperties match
 * those read by setProperties, including lower-case "username".
 */
public class SendEmail extends FilterAction
{


	private String server = "localhost";      

	private String portNumber = "25";   

	private String toAddress = "";  

	private String fromAddress = ""; 

	private String subject = "";

	private String message = "";

	private String userName = "";

	private String password = "";

	private String attachedfileName = "";

	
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


	/**
	 * Shows the action by its name, which may be null before setProperties runs.
	 */
	@Override
	public String toString() {

		return name;

	}

}
