package com.adventnet.me.opmanager.server.hostresource;

import java.io.Serializable;
import java.util.Properties;

/**
 * The credential a device's host resources are read with (WMI, CLI, agent): the user name, the
 * password and the agent, with the other details of the credential as properties.
 */
public class HRDetails implements Serializable
{
	private Properties properties = new Properties();

	public String getUserName()
	{
		return properties.getProperty("userName");	//No I18N
	}

	public String getPassWord()
	{
		return properties.getProperty("passWord");	//No I18N
	}

	public String getAgentName()
	{
		return properties.getProperty("agentName");	//No I18N
	}

	public Properties getProperties()
	{
		return properties;
	}

	public void setProperties(Properties properties)
	{
		this.properties = properties == null ? new Properties() : properties;
	}
}
