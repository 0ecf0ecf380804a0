/*
 * Gathers what a Hyper-V poll needs for one PolledData: credentials from the reporting server's
 * host-resource details, host properties and, when the agent is not the reporting server itself,
 * VM properties. All lookups run in the constructor. Callers should check isInitialized first,
 * because a failed lookup leaves the later fields null. Errors are logged rather than thrown.
 */
package com.calvodex.opmanager.virtual.hyperv.poll;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.util.Map;
import java.util.Properties;

public class HyperVPollParams {

	private PolledData pd;
	/**
	 * Set to true only by setHostProps or setVMProps, and never reset.
	 */
	private boolean isInitialized = false;
	private String userName;
	private String password;
	private String community;
	private String dnsName;
	private String moName;
	private String reportingServer;
	private CollectedInfo colInfo;
	private Properties credentialProps;
	private Properties hostProps;
	private Properties vmProps;
	private PollingInfo pinfo = null;

	public HyperVPollParams(PolledData pd){
		this.pd = pd;
		this.colInfo = new CollectedInfo();
		// getPollInfo returns null unless statistics are enabled for this polled data.
		if(pd.isStatsEnabled()){
			pinfo = new PollingInfo(System.currentTimeMillis(), pd.getProtocol(), pd.getAgent(), pd.getName(), pd.getPeriod());
		}
		initialize();

	}
	public boolean isInitialized(){
		return isInitialized;
	}

	private void initialize(){
		try{
			String agent = pd.getAgent();
			reportingServer = pd.getReportingServer();
			HRDetails hrDetails = HostResourceAPI.getInstance().getHRDetails(reportingServer);
			// Without credentials, hostProps and vmProps stay null and the object remains
			// uninitialized.
			if(hrDetails == null){ 
				return;
			}
			credentialProps = new Properties();
			credentialProps.put("userName", hrDetails.getUserName());
			credentialProps.put("password", hrDetails.getPassWord());
			userName = hrDetails.getUserName();
			password = hrDetails.getPassWord();
			moName = agent;
			community = pd.getCommunity();
			setHostProps();
			// VM properties are loaded only after host lookup succeeds and when the polled agent
			// differs from the reporting server.
			if(this.isInitialized && !reportingServer.equals(agent)){
				setVMProps();
			}
			VirtualLogger.logHyperVOut(4,"HyperV polling hostProps::::" + hostProps);
			VirtualLogger.logHyperVOut(4,"HyperV polling vmProps::::" + vmProps);
		}catch(Exception ex){
			VirtualLogger.logHyperVError(1,"Exception while initilaize poll for "+pd.getKey(),ex);
		}
	}
	private void setHostProps()
	{
		hostProps = new Properties();
		Map<String,Map<String,Object>> hostDetails = HyperVUtil.getInstance().getHyperVHostPropsForPoll(reportingServer);
		// Every entry writes the same keys, so the last entry's values remain, while isInitialized
		// stays true if any entry had a HOSTTYPE.
		for (Map.Entry<String, Map<String,Object>> hostMap : hostDetails.entrySet())
		{
			String name = (String) hostMap.getKey();
			Map<String,Object> hostObj = (Map<String,Object>) hostMap.getValue();
			hostProps.put("hyperVType",hostObj.get("HOSTTYPE") );
			hostProps.put("hostName", hostObj.get("HOSTNAME"));
			hostProps.put("moId", hostObj.get("MOID"));
			hostProps.put("isManaged", hostObj.get("MANAGED"));
			if(hostObj!=null && hostObj.get("HOSTTYPE") != null)
			{
				isInitialized = true;	
			}
		}
	}

	private void setVMProps()
	{
		vmProps = new Properties();
		Map<String,Map<String,Object>> vmDetails = HyperVUtil.getInstance().getHyperVVMPropsForPoll(moName);
		// Entries before the first one with a MOID are overwritten, and the loop stops at that
		// one; if none has a MOID, the last entry's values remain.
		for (Map.Entry<String, Map<String,Object>> vmMap : vmDetails.entrySet())
		{
			String name = (String) vmMap.getKey();
			Map<String,Object> vmObj = (Map<String,Object>) vmMap.getValue();
			vmProps.put("uuid", vmObj.get("UUID"));
			vmProps.put("vmName", vmObj.get("VMNAME"));
			vmProps.put("vmId", vmObj.get("VMID"));
			vmProps.put("moId", vmObj.get("MOID"));
			vmProps.put("isManaged", vmObj.get("MANAGED"));
			if(vmObj!=null && vmObj.get("MOID") != null)
			{
				isInitialized = true;	
				break;
			}
		}
	}

	public String getCommunity(){
		return community;
	}

	public String getUserName(){
		return userName;
	}

	public String getPassword(){
		return password;
	}

	public PolledData getPolledData(){
		return pd;
	}

	public CollectedInfo getCollectedInfo(){
		return colInfo;
	}

	public String getDnsName(){
		return dnsName;
	}
	public Properties getCredentialProps(){
		return credentialProps;
	}
	public Properties getHostProps(){
		return hostProps;
	}
	public Properties getVmProps(){
		return vmProps;
	}
	/**
	 * Null when statistics were disabled at construction.
	 */
	public PollingInfo getPollInfo(){
		return pinfo;
	}

}
