/*
 * Holds one device's login settings as plain fields, filled through its setters and read by
 * VMWareSessionHandler to build the API URL and log in. Defaults are port 443, a timeout of 20000,
 * one retry and automatic VM discovery on. isEmpty treats the record as empty only when no
 * credential name is set, whatever the other fields hold, and toString leaves out the user name
 * and password.
 */
package com.calvodex.opmanager.vservers.poll.vmware;

public class VMwareHostCredInfo
{
	String deviceName=null;
	String credentialName=null;
	Long   credentialID=null;
	String userName=null;
	String password=null;
	String protocol=null;
	int port=443;
	int timeOut=20000;
	int retries=1;
	boolean autoVMDiscovery = Boolean.TRUE;
	
	public void setDeviceName(String devName){deviceName=devName;}
	public void setCredentialName(String credName){credentialName=credName;}
	public void setCredentialID(Long credID){credentialID=credID;}
	public void setUserName(String usrName){userName=usrName;}
	public void setPassword(String pwd){password=pwd;}
	public void setProtocol(String proto){protocol=proto;}
	public void setPort(int prt){port=prt;}
	public void setTimeOut(int tOut){timeOut=tOut;}
	public void setRetries(int retr){retries=retr;}
	public void setAutoVMDiscovery(boolean autoVMDiscovery){this.autoVMDiscovery=autoVMDiscovery;}
    public boolean getAutoVMDiscovery(){return autoVMDiscovery;}
	
	public String getDeviceName(){return deviceName;}
	public String getCredentialName(){return credentialName;}
	public Long getCredentialID(){return credentialID;}
	public String getUserName(){return userName;}
	public String getPassword(){return password;}
	public String getProtocol(){return protocol;}
	public int getPort(){return port;}
	public int getTimeOut(){return timeOut;}
	public int getRetries(){return retries;}
	
	public boolean isEmpty()
	{
		return (credentialName==null);
	}
	
	public String toString(){
	     return "device Name : "+deviceName+" :: credentialName : "+credentialName;
	}
}
