package com.calvodex.opmanager.nutanix;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Nutanix Prism REST API (v2.0) of the clusters: each cluster is read with the credential that last signed in
 * to it.
 */
public class NutanixRestAPIHandler {

    private static NutanixRestAPIHandler handler = null;

    private final Map<String, NutanixCredential> clusterCredentials = new ConcurrentHashMap<String, NutanixCredential>();

    public static synchronized NutanixRestAPIHandler getInstance() {
        if (handler == null) {
            handler = new NutanixRestAPIHandler();
        }
        return handler;
    }

    /** The credential the cluster is read with from now on. */
    public void setCredential(String clusterName, NutanixCredential credential) {
        clusterCredentials.put(clusterName, credential);
    }

    /** GETs the API path of the cluster (address or name) with the credential: the JSON answer. */
    public JSONObject get(String clusterName, NutanixCredential cred, String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(cred.getProtocol().toLowerCase(), clusterName, cred.getPort(), "/PrismGateway/services/rest/v2.0/" + path).openConnection();
        try {
            conn.setConnectTimeout(cred.getTimeout() * 1000);
            conn.setReadTimeout(cred.getTimeout() * 1000);
            conn.setRequestProperty("Accept", "application/json");
            String auth = cred.getUserName() + ":" + cred.getPassword();
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("Nutanix API answered " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            conn.disconnect();
        }
    }

    /** The cluster's properties (name, id, uuid, version, numNodes, clusterAddress) read with its credential; empty when it has none. */
    public List getClusterProps(String clusterName) throws Exception {
        List list = new ArrayList();
        NutanixCredential cred = clusterCredentials.get(clusterName);
        if (cred == null) {
            return list;
        }
        JSONObject cluster = get(clusterName, cred, "cluster/");
        Properties props = new Properties();
        props.put("name", cluster.optString("name"));
        props.put("id", cluster.optString("id"));
        props.put("uuid", cluster.optString("uuid"));
        props.put("version", cluster.optString("version"));
        props.put("numNodes", cluster.optInt("num_nodes"));
        props.put("clusterAddress", clusterName);
        list.add(props);
        return list;
    }

    /** The entities (hosts/ or vms/) of the cluster: the "entities" of the answer. */
    public JSONArray getEntities(String clusterName, NutanixCredential cred, String path) throws Exception {
        JSONArray entities = get(clusterName, cred, path).optJSONArray("entities");
        return entities == null ? new JSONArray() : entities;
    }
}
