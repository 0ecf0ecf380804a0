package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import org.json.JSONObject;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * This server as the service desk instance records it (its u_opmhostdetails table): the host URL
 * it is reached at, the API key it is called with, the MID server it is reached through and its
 * version; sys_id of the record.
 */
public class ServiceNowHostDetails implements TPIModelInterface {
    private String sys_id;
    private String host;
    private String apikey;
    private String midservername;
    private String opm_version;

    public String getSys_id() { return sys_id; }
    public void setSys_id(String sys_id) { this.sys_id = sys_id; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public String getApikey() { return apikey; }
    public void setApikey(String apikey) { this.apikey = apikey; }

    /** The record with the table's column names (u_host, u_apikey, u_midservername, u_opm_version). */
    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        object.put("u_host", host == null ? "" : host);
        object.put("u_apikey", apikey == null ? "" : apikey);
        object.put("u_midservername", midservername == null ? "" : midservername);
        object.put("u_opm_version", opm_version == null ? "" : opm_version);
        return object;
    }
}
