package com.calvodex.opmanager.nutanix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Discovery of a Nutanix cluster through its Prism REST API: the credential test, and the hosts and VMs the
 * cluster shows before they are chosen.
 */
public class NutanixDiscoveryUtil {

    public NutanixDiscoveryUtil() {
    }

    /**
     * Signs in to the cluster with the credential (reads the cluster): Success "true", or "false" with ErrorMsg
     * (proxy_ENABLED when a proxy is set for the server's connections).
     */
    public Map<String, String> testCredential(String deviceName, NutanixCredential cred, String entityType, boolean isRediscovery) {
        Map<String, String> result = new HashMap<String, String>();
        try {
            NutanixRestAPIHandler.getInstance().get(deviceName, cred, "cluster/");
            result.put("Success", "true");
        } catch (Exception e) {
            NutanixLogger.printErr(2, "the credential " + cred.getCredentialName() + " does not sign in to " + deviceName + " (" + entityType + ")", e);
            result.put("Success", "false");
            boolean proxy = System.getProperty("https.proxyHost") != null || System.getProperty("http.proxyHost") != null;
            result.put("ErrorMsg", proxy ? NutanixConstants.proxy_ENABLED : String.valueOf(e.getMessage()));
        }
        return result;
    }

    /**
     * The cluster's hosts and VMs, read with the first of the credentials that signs in: "entityProps" with
     * "clusters" (cluster name to its hosts, each host to its VMs' names), "cluster_first_node", "host_first_node"
     * and "containsPoweredOffVms"; "credentail" the credential used (the cluster is read with it from then on);
     * "ErrorMessage" when no credential signs in.
     */
    public Map getDiscoverableEntities(String clusterName, String entityType, String[] credNames, boolean isRediscovery) {
        Map details = new HashMap();
        for (NutanixCredential cred : NutanixCredentialUtil.getInstance().getNutanixCredentialList(credNames)) {
            if (!"true".equals(testCredential(clusterName, cred, entityType, isRediscovery).get("Success"))) {
                continue;
            }
            try {
                NutanixRestAPIHandler api = NutanixRestAPIHandler.getInstance();
                api.setCredential(clusterName, cred);
                String name = api.get(clusterName, cred, "cluster/").optString("name", clusterName);
                Map<String, String> hostNames = new HashMap<String, String>();
                Map<String, List<String>> hosts = new LinkedHashMap<String, List<String>>();
                JSONArray hostArr = api.getEntities(clusterName, cred, "hosts/");
                for (int i = 0; i < hostArr.length(); i++) {
                    JSONObject host = hostArr.getJSONObject(i);
                    hostNames.put(host.optString("uuid"), host.optString("name"));
                    hosts.put(host.optString("name"), new ArrayList<String>());
                }
                boolean poweredOff = false;
                JSONArray vmArr = api.getEntities(clusterName, cred, "vms/");
                for (int i = 0; i < vmArr.length(); i++) {
                    JSONObject vm = vmArr.getJSONObject(i);
                    poweredOff |= "off".equalsIgnoreCase(vm.optString("power_state"));
                    List<String> vms = hosts.get(hostNames.get(vm.optString("host_uuid")));
                    if (vms != null) {
                        vms.add(vm.optString("name"));
                    }
                }
                Map clusters = new LinkedHashMap();
                clusters.put(name, hosts);
                Map entityProps = new HashMap();
                entityProps.put("clusters", clusters);
                entityProps.put("cluster_first_node", name);
                entityProps.put("host_first_node", hosts.isEmpty() ? null : hosts.keySet().iterator().next());
                entityProps.put("containsPoweredOffVms", poweredOff);
                details.put("entityProps", entityProps);
                details.put("credentail", cred);
                return details;
            } catch (Exception e) {
                NutanixLogger.printErr(1, "cannot read the inventory of " + clusterName, e);
                details.put("ErrorMessage", com.adventnet.nms.util.NmsUtil.GetString("webclient.nutanix.discovery.failed"));
                return details;
            }
        }
        details.put("ErrorMessage", com.adventnet.nms.util.NmsUtil.GetString("webclient.audit.nutanix.add.err.credential"));
        return details;
    }
}
