/*
 * Holds one MID server entry of the instance as three plain strings, its sys_id, name and status,
 * each null until its setter is called.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A MID server of the service desk instance (sys_id, name and status).
 */
public class ServiceNowMIDServer implements TPIModelInterface {
    private String sys_id;
    private String name;
    private String status;

    public String getSys_id() { return sys_id; }
    public void setSys_id(String sys_id) { this.sys_id = sys_id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
