/*
 * Holds the settings for discovering one Hyper-V host, keyed by its moName: login credentials, the
 * machine name to poll, the detected device type, and discovery options such as selected VMs, scan
 * interval and automatic VM discovery, plus an open key/value bag. initialize() gathers what it
 * can from other services: the host's stored credential when none was set, the poll-using name
 * (falling back to the DNS name), and the OS type found over WMI. Callers should read
 * isInitiliazed() afterwards, since failures are logged rather than thrown.
 */
package com.calvodex.opmanager.virtual.hyperv.discovery;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.discovery.OSFinder;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class HyperVDiscoveryParams{
	private String hostName;
	private String moName;
	private String deviceType=null;
	private String userName;
	private String password;
	/**
	 * Set true only at the end of a fully successful initialize(); every other path leaves it
	 * false.
	 */
	private boolean isInitiliazed=false;
	private List<String> collectData=new ArrayList<String>();
	private Properties addnlProp=new Properties();
	private String hyperVType="HYPERV1";
	private String matchedCred;
	private Long hostMoid=-4L;
	private List selectedVMList=new ArrayList();
	private boolean autoVMDiscovery=false;
	private boolean isClient=true;
	private int scan_interval=2;
	private boolean isFirstTimeDiscovery=false;
	private String collectMachineName=null;
	private String dnsName=null;
	private Properties auditMap=new Properties();

	public HyperVDiscoveryParams(String moName){
		this.moName=moName;
	}
	
	/**
	 * Returns early without throwing when the credential or the device type cannot be found;
	 * exceptions raised by the lookup services still propagate to the caller.
	 */
	public void initialize() throws Exception{
		// Cleared first so that a repeated call which fails does not keep an earlier success.
		isInitiliazed=false;
		Properties credentialProps=new Properties();
		credentialProps.setProperty("userName","");
		credentialProps.setProperty("password","");
		// The problem is only logged here; execution goes on with the same moName.
		if(this.moName == null || this.moName.isEmpty() ){
			VirtualLogger.logHyperVError(1,"moName cannot be null or empty ");
		}
		// The stored credential is fetched only when either field is still unset, and the fetched
		// pair then replaces both fields.
		if(this.userName == null || this.password == null){
			credentialProps=HyperVUtil.getInstance().getAssociatedHyperVHostCredential(this.moName);
			this.userName=credentialProps.getProperty("userName");
			this.password=credentialProps.getProperty("password");
			if(this.userName == null || this.password == null){
				VirtualLogger.logHyperVError(1,"Incorrect credential");
				return;
			}
		}
		this.collectMachineName=APIUtil.getInstance().getPollUsing(this.moName);
		this.dnsName=DeviceCacheHandler.getInstance().getDevice(this.moName).getDnsName();
		// An empty poll-using value means the device is polled by its DNS name
		if(this.collectMachineName != null && this.collectMachineName.equals("")){
			this.collectMachineName=this.dnsName;
		}
		Properties osProps=OSFinder.getInstance().getTypeUsingWMI(this.collectMachineName,credentialProps);
		this.deviceType=osProps.getProperty("TYPE");
		// A missing TYPE in the WMI result is treated as a credential failure for the polled
		// machine.
		if(this.deviceType == null){
			VirtualLogger.logHyperVError(1,"Incorrect credential given hostName::::"+this.collectMachineName);
			return;
		}
		this.isInitiliazed=true;
	}
	
	public String getUserName(){
		return this.userName;
	}

	public String getPassword(){
		return this.password;
	}

	public String getMatchedCredName(){
		return this.matchedCred;
	}
	
	public String getCollectMachineName(){
		return this.collectMachineName;
	}
	
	public String getHostName(){
		return this.hostName;
	}
	
	public String getMOName(){
		return this.moName;
	}

	public String getDNSName(){
		return this.dnsName;
	}

	public Properties getAuditMap(){
		return this.auditMap;
	}
	
	public void setAuditMap(Properties auditMap){
		this.auditMap=auditMap;
	}
	
	public void setIsFirstTimeDiscovery(boolean isFirstTimeDiscovery){
		this.isFirstTimeDiscovery= isFirstTimeDiscovery;
	}
	
	public boolean isFirstTimeDiscovery(){
		return this.isFirstTimeDiscovery;
	}
	
	public String getDeviceType(){
		return this.deviceType;
	}
	
	public List getSelectedVMs(){
		return this.selectedVMList;
	}
	
	/**
	 * Keeps the given list object itself, so getSelectedVMs returns that same list and later
	 * changes to it are seen here.
	 */
	public void setSelectedVMs(List selectedVMs){
		this.selectedVMList=selectedVMs;
	}
	
	public void setAutoVMDiscovery(boolean autoVMDisc){
		this.autoVMDiscovery=autoVMDisc;
	}
	
	public boolean getAutoVMDiscovery(){
		return this.autoVMDiscovery;
	}
	
	public void setIsClient(boolean isClient){
		this.isClient=isClient;
	}
	
	public boolean isClient(){
		return this.isClient;
	}
	
	public void setScanInterval(int scan_interval){
		this.scan_interval=scan_interval;
	}
	
	public int getScanInterval(){
		return this.scan_interval;
	}
	
	public boolean isInitiliazed(){
		return this.isInitiliazed;
	}

	public void setCollectData(List<String> collectData){
		this.collectData=collectData;
	}
	
	public List<String> getCollectData(){
		return this.collectData;
	}
	/**
	 * addnlProp is a Properties, which is a Hashtable, so a null key or value throws
	 * NullPointerException.
	 */
	public void setProperty(String key,Object value){
		this.addnlProp.put(key,value);
	}
	public Object getProperty(String key){
		return this.addnlProp.get(key);
	}
	
	public void setHyperVType(String hyperVType){
		this.hyperVType=hyperVType;
	}
	
	public String getHyperVType(){
		return this.hyperVType;
	}
	
	public void setHostMoid(Long moid){
		this.hostMoid=moid;
	}
	
	public Long getHostMoid(){
		return this.hostMoid;
	}
}
