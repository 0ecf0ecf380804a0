package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.RunProcessInterface;
import com.calvodex.opmanager.agent.logger.AgentLogger;

/**
 * The agent module's server process: starts the threads that judge agent status and availability,
 * process the data files agents send and discover the devices of newly registered agents.
 */
public class AgentProcess implements RunProcessInterface {

	private boolean initialized = false;

	public void callMain(String[] args) {
		startThread(AgentStatusHandler.getInstance(), "AgentStatusHandler");
		startThread(AgentAvailabilityHandler.getInstance(), "AgentAvailabilityHandler");
		startThread(AgentDataProcessor.getInstance(), "AgentDataProcessor");
		startThread(AgentDiscoveryHandler.getInstance(), "AgentDiscoveryHandler");
		AgentDataProcessor.getInstance().processLeftOverFiles();
		initialized = true;
		AgentLogger.printLog(3, "AgentProcess: agent threads started");
	}

	private void startThread(Runnable task, String name) {
		Thread th = new Thread(task, name);
		th.setDaemon(true);
		th.start();
	}

	public void shutDown() {
		AgentStatusHandler.getInstance().shutDown();
		AgentAvailabilityHandler.getInstance().shutdown();
		AgentDataProcessor.getInstance().shutdown();
		initialized = false;
	}

	public boolean isInitialized() {
		return initialized;
	}
}
