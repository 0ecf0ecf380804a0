package com.calvodex.opmanager.agent;

import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Single consumer that drains the devices queued by agent registration and discovers each one
 * through agent based (credential-less) network discovery, then maps the agent to the device.
 */
public class AgentDiscoveryHandler implements Runnable {
	private static AgentDiscoveryHandler handler = null;
	/**
	 * Producers set this to true before notifying waitForDevices; the consumer only polls the
	 * queue while it is true.
	 */
	public static volatile boolean deviceAvailableToDiscover = false;
	public static ConcurrentLinkedQueue collectedDevice = new ConcurrentLinkedQueue();
	public static Object waitForDevices = new Object();

	public static synchronized AgentDiscoveryHandler getInstance() {
		if (handler == null) {
			handler = new AgentDiscoveryHandler();
		}
		return handler;
	}

	private AgentDiscoveryHandler() {
	}

	@Override
	public void run() {
		while (true) {
			if (deviceAvailableToDiscover) {
				Properties agentProps = (Properties) collectedDevice.poll();
				if (agentProps != null) {
					discoverDevice(agentProps);
					continue;
				}
				deviceAvailableToDiscover = false;
				continue;
			}
			try {
				synchronized (waitForDevices) {
					waitForDevices.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs an OPM_AGENT discovery of the agent's address with the details the agent sent, and maps
	 * the agent to the device found by its DNS name or address.
	 */
	public void discoverDevice(Properties agentProps) {
		String ipAddress = agentProps.getProperty("IpAddress");
		String dnsName = agentProps.getProperty("monagentDNS");
		String agentKey = agentProps.getProperty("monagentKey", "OPMAGENT");
		if (agentKey.equals("OPMAGENT")) {
			agentKey = agentProps.getProperty("agentUniqueID");
		}
		try {
			if (ipAddress == null || ipAddress.equals("")) {
				AgentLogger.printLog(3, "AgentDiscoveryHandler: no address sent by Agent " + agentKey + ", discovery skipped");
				return;
			}
			Properties devProps = (Properties) agentProps.clone();
			devProps.setProperty("DisplayName", agentProps.getProperty("monagentID", dnsName == null ? ipAddress : dnsName));
			devProps.setProperty("DnsName", dnsName == null ? ipAddress : dnsName);
			devProps.setProperty("agentKey", agentKey);

			List devicesList = new ArrayList();
			devicesList.add(ipAddress);
			Properties discProps = new Properties();
			discProps.setProperty("discoveryType", "OPM_AGENT");
			discProps.setProperty("netmask", agentProps.getProperty("netMask", "255.255.255.0"));
			discProps.put("devicesList", devicesList);
			discProps.put(ipAddress, devProps);
			AgentLogger.printLog(3, "AgentDiscoveryHandler: discovering " + ipAddress + " for Agent " + agentKey);
			NetworkDiscovery.getInstance().invokeNetworkDiscovery(discProps);

			long moId = RegisterAgentImpl.getInstance().fetchMOIDForAgent(dnsName, ipAddress);
			AgentUtil.postAgentDiscUpdater(agentKey, moId, false);
		} catch (Exception e) {
			AgentLogger.printErr(1, "AgentDiscoveryHandler: Error on discovering the device of Agent " + agentKey, e);
		}
	}
}
