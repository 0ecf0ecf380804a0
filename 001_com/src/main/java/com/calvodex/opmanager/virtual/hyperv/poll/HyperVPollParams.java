/*
 * Gathers everything a Hyper-V poll needs for one polled data entry. Credentials come from the
 * reporting server's host resource details, host properties from the reporting server, and, for VM
 * entries, properties of the VM named by the agent. All of this work runs inside the constructor,
 * so isInitialized must be checked before the getters are relied on; it turns true only when a
 * host row with a host type is found. The getters also expose the CollectedInfo and the optional
 * PollingInfo used to record the poll.
 */
package com.calvodex.opmanager.virtual.hyperv.poll;

import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.util.Map;
import java.util.Properties;

public class HyperVPollParams {

    private PolledData pd;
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

    /**
     * PollingInfo is created only when statistics are enabled on the entry, so getPollInfo returns
     * null otherwise.
     */
    public HyperVPollParams(PolledData pd) {
        this.pd = pd;
        colInfo = new CollectedInfo();
        if (pd.isStatsEnabled()) {
            pinfo = new PollingInfo(System.currentTimeMillis(), pd.getProtocol(), pd.getAgent(), pd.getName(), pd.getPeriod());
        }
        initialize();
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * When the reporting server has no HR details, the fields other than pd, colInfo and pinfo
     * stay unset and isInitialized stays false. An exception is logged with the entry key, and
     * whatever was set before the throw is kept.
     */
    private void initialize() {
        try {
            pd.getOid();
            String agent = pd.getAgent();
            reportingServer = pd.getReportingServer();
            com.adventnet.me.opmanager.server.hostresource.HRDetails hrDetails = com.adventnet.me.opmanager.server.hostresource.HostResourceAPI.getInstance().getHRDetails(reportingServer);
            if (hrDetails == null) {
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
            // An agent that differs from the reporting server marks a VM entry, so VM properties
            // are loaded only then, and only after a host row set isInitialized; for host entries
            // vmProps stays null.
            if (isInitialized && !reportingServer.equals(agent)) {
                setVMProps();
            }
            VirtualLogger.logHyperVOut(4,"HyperV polling hostProps::::" +hostProps);
            VirtualLogger.logHyperVOut(4,"HyperV polling vmProps::::" +vmProps);
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception while initilaize poll for " + pd.getKey(), ex);
        }
    }

    /**
     * Each entry overwrites the same keys, so with several hosts the last one iterated wins;
     * isInitialized turns true if any entry carries a HOSTTYPE value.
     */
    private void setHostProps() {
        hostProps = new Properties();
        Map<String, Map<String, Object>> hostDetails = HyperVUtil.getInstance().getHyperVHostPropsForPoll(reportingServer);
        for (Map.Entry<String, Map<String, Object>> hostMap : hostDetails.entrySet()) {
            String name = hostMap.getKey();
            Map<String, Object> hostObj = hostMap.getValue();
            hostProps.put("hyperVType", hostObj.get("HOSTTYPE"));//HostType
            hostProps.put("hostName", hostObj.get("HOSTNAME"));//HostName
            hostProps.put("moId", hostObj.get("MOID"));//MO-Id
            hostProps.put("isManaged", hostObj.get("MANAGED"));//isManaged
            if (hostObj != null && hostObj.get("HOSTTYPE") != null) {
                isInitialized = true;
            }
        }
    }

    /**
     * Stops at the first VM entry that has a MOID and keeps that entry's values; if none has one,
     * the last entry's values remain.
     */
    private void setVMProps() {
        vmProps = new Properties();
        Map<String, Map<String, Object>> vmDetails = HyperVUtil.getInstance().getHyperVVMPropsForPoll(moName);
        for (Map.Entry<String, Map<String, Object>> vmMap : vmDetails.entrySet()) {
            String name = vmMap.getKey();
            Map<String, Object> vmObj = vmMap.getValue();
            vmProps.put("uuid", vmObj.get("UUID"));//uuid
            vmProps.put("vmName", vmObj.get("VMNAME"));//VM Name
            vmProps.put("vmId", vmObj.get("VMID"));//VM Id
            vmProps.put("moId", vmObj.get("MOID"));//MO-Id
            vmProps.put("isManaged", vmObj.get("MANAGED"));//isManaged
            if (vmObj != null && vmObj.get("MOID") != null) {
                isInitialized = true;
                return;
            }
        }
    }

    public String getCommunity() {
        return community;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public PolledData getPolledData() {
        return pd;
    }

    public CollectedInfo getCollectedInfo() {
        return colInfo;
    }

    public String getDnsName() {
        return dnsName;
    }

    public Properties getCredentialProps() {
        return credentialProps;
    }

    public Properties getHostProps() {
        return hostProps;
    }

    public Properties getVmProps() {
        return vmProps;
    }

    public PollingInfo getPollInfo() {
        return pinfo;
    }
}
