package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * An assignment group of the service desk instance (sys_id and name).
 */
public class ServiceNowGroup implements TPIModelInterface {
    private String sys_id;
    private String name;

    public String getSys_id() { return sys_id; }
    public void setId(String sys_id) { this.sys_id = sys_id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
