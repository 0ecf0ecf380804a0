/*
 * Gathers everything one REST API session needs into a single object built once: the constructor
 * copies the three caller maps into its own maps, then lifts their well-known keys into plain
 * fields. A connector reads those fields and the maps, and writes its results into
 * responseDataHolder. The fields are set only at construction, so later changes to the maps do not
 * update them.
 */
package com.calvodex.opmanager.server.restapi;

import java.util.HashMap;
import java.util.Map;

/**
 * What one REST API session with a device needs: where it is (connectionProps), how to log in
 * (authParams), what the caller asked for (addnlProps), and the holder the connector fills with
 * its results.
 */
public class RESTAPIInstanceBuilder {

    public String host = null;
    public String port = null;
    public String protocol = null;
    public String apiDeviceType = null;
    public String userName = null;
    public String password = null;
    public String authType = null;
    /**
     * Stays 0 when authParams has no "timeout" entry or only blanks under it.
     */
    public int timeout = 0;
    public String hostName = null;
    public String credentialName = null;
    public String discoveryType = null;
    public String ipmiVendor = null;
    /**
     * The builder's own maps: putAll copies the callers' entries, so later edits to a caller's map
     * reach neither these maps nor the fields read from them.
     */
    public Map<String, String> connectionProps = new HashMap<String, String>();
    public Map<String, String> authParams = new HashMap<String, String>();
    public Map<String, Object> addnlProps = new HashMap<String, Object>();
    public Map<String, Object> responseDataHolder = new HashMap<String, Object>();

    public RESTAPIInstanceBuilder(Map<String, String> connectionProps, Map<String, String> authParams, Map<String, Object> addnlProps) {
        if (connectionProps != null) {
            this.connectionProps.putAll(connectionProps);
        }
        if (authParams != null) {
            this.authParams.putAll(authParams);
        }
        if (addnlProps != null) {
            this.addnlProps.putAll(addnlProps);
        }
        host = this.connectionProps.get("host");
        port = this.connectionProps.get("port");
        protocol = this.connectionProps.get("protocol");
        apiDeviceType = this.connectionProps.get("apiDeviceType");
        userName = this.authParams.get("userName");
        password = this.authParams.get("password");
        authType = this.authParams.get("authType");
        String timeoutStr = this.authParams.get("timeout");
        // Trims before parsing, so " 30 " gives 30; a non-numeric value such as "30s" makes
        // parseInt throw NumberFormatException out of the constructor.
        if (timeoutStr != null && !timeoutStr.trim().isEmpty()) {
            timeout = Integer.parseInt(timeoutStr.trim());
        }
        // These casts throw ClassCastException when addnlProps holds a non-String value under the
        // key.
        hostName = (String) this.addnlProps.get("hostName");
        credentialName = (String) this.addnlProps.get("credentialName");
        discoveryType = (String) this.addnlProps.get("discoveryType");
        ipmiVendor = (String) this.addnlProps.get("ipmiVendor");
    }

    /**
     * protocol://host:port, the base the API paths are appended to.
     */
    public String getBaseURL() {
        return protocol + "://" + host + (port != null ? ":" + port : "");
    }
}
