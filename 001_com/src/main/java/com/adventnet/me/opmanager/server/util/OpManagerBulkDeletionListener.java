package com.adventnet.me.opmanager.server.util;

/**
 * Told of devices deleted from the topology, one by one or as a list.
 */
public interface OpManagerBulkDeletionListener
{
	public boolean deleteNode(String nodeName);

	public boolean deleteNodes(String nodeList);

	public boolean deleteNodes(String[] nodes);
}
