// Stand-in for SMSLib's SMS service (org.smslib.Service): keeps the gateways by id; starting it starts each
// gateway, and a serial modem gateway cannot start here (no modem is attached), so startService throws.
package org.smslib;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.smslib.balancing.RoundRobinLoadBalancer;

public class Service
{
	private static final Service service = new Service();
	private final Map<String, AGateway> gateways = new LinkedHashMap<String, AGateway>();
	private QueueManager queueManager = null;

	public static Service getInstance()
	{
		return service;
	}

	public synchronized void setLoadBalancer(RoundRobinLoadBalancer loadBalancer)
	{
	}

	public synchronized void addGateway(AGateway gateway)
	{
		gateways.put(gateway.getGatewayId(), gateway);
	}

	public synchronized void removeGateway(AGateway gateway)
	{
		gateways.remove(gateway.getGatewayId());
	}

	public synchronized AGateway getGateway(String id)
	{
		return gateways.get(id);
	}

	public synchronized QueueManager getQueueManager()
	{
		return queueManager;
	}

	public synchronized void startService() throws IOException
	{
		for (AGateway gateway : gateways.values()) {
			gateway.startGateway();
		}
		queueManager = new QueueManager();
	}

	public synchronized void stopService()
	{
		for (AGateway gateway : gateways.values()) {
			gateway.stopGateway();
		}
		queueManager = null;
	}

	public boolean sendMessage(OutboundMessage msg) throws IOException
	{
		if (queueManager == null) {
			throw new IOException("SMS service not started");
		}
		msg.setSent(false);
		return false;
	}
}
