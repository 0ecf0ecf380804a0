package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the discovery API: the inventory a VMware server shows before its hosts and VMs are chosen, and the
 * map names of the device categories.
 */
public class DiscoveryApiUtil {

	public DiscoveryApiUtil() {
	}

	/**
	 * The inventory of the vCenter/ESX server just added (moName), read through its session: "entitydetails" the
	 * clusters (a host outside a cluster under "Standalone"), each a map of host name to the names of its VMs;
	 * "cluster_first_node" and "host_first_node" the first of each; ErrorMessage when it cannot be read.
	 */
	public Map getVMwareInventoryDevices(String dnsName, String moName, String[] credNames, String discoveryVType) {
		Map inventory = new HashMap();
		try {
			ServerConnection sc = VMwareSessionHandler.getInstance().getServerConnection(moName);
			if (sc == null) {
				inventory.put("ErrorMessage", NmsUtil.GetString("webclient.vmware.discovery.connection.failed"));
				return inventory;
			}
			Map<String, Map<String, List<String>>> clusters = new LinkedHashMap<String, Map<String, List<String>>>();
			ManagedEntity[] hosts = new InventoryNavigator(sc.getServiceInstance().getRootFolder()).searchManagedEntities("HostSystem");
			for (ManagedEntity entity : hosts == null ? new ManagedEntity[0] : hosts) {
				HostSystem host = (HostSystem) entity;
				String cluster = host.getParent() instanceof ClusterComputeResource ? host.getParent().getName() : "Standalone";
				List<String> vms = new ArrayList<String>();
				for (VirtualMachine vm : host.getVms()) {
					vms.add(vm.getName());
				}
				clusters.computeIfAbsent(cluster, k -> new LinkedHashMap<String, List<String>>()).put(host.getName(), vms);
			}
			inventory.put("entitydetails", clusters);
			if (!clusters.isEmpty()) {
				String firstCluster = clusters.keySet().iterator().next();
				inventory.put("cluster_first_node", firstCluster);
				inventory.put("host_first_node", clusters.get(firstCluster).keySet().iterator().next());
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "DiscoveryApiUtil:: inventory of " + dnsName + " (" + discoveryVType + ") not read", ex);
			inventory.put("ErrorMessage", NmsUtil.GetString("webclient.vmware.discovery.connection.failed"));
		}
		return inventory;
	}

	/** The name of the map (infrastructure view) of the category. */
	public String getMapName(String categoryName) {
		return categoryName + ".netmap";
	}
}
