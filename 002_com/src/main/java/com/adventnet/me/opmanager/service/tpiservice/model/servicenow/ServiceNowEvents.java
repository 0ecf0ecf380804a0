/*
 * Carries one alarm as an event record for the instance's event management, with fields named
 * after the em_event columns. The nine-argument constructor sets every field except sys_id, and
 * those fields are then only read. sys_id starts null and is set on its own through setSysId.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * An event of the service desk instance's event management (its em_event fields): the source,
 * node, type, resource, metric, event class, severity, description and CI of an alarm; sys_id once
 * the instance took it.
 */
public class ServiceNowEvents implements TPIModelInterface {
    /**
     * Null until setSysId is called; neither constructor sets it.
     */
    private String sys_id;
    private String source;
    private String node;
    private String type;
    private String resource;
    private String metric_name;
    private String event_class;
    private String severity;
    private String description;
    private String cmdb_ci;

    /**
     * Leaves every field null, and since setSysId is the only setter, the other fields of such an
     * object stay null.
     */
    public ServiceNowEvents() {
    }

    /**
     * Arguments follow the field order; all nine are strings, so swapping two of them, such as
     * node and resource, still compiles.
     */
    public ServiceNowEvents(String source, String node, String type, String resource, String metric_name, String event_class, String severity, String description, String cmdb_ci) {
        this.source = source;
        this.node = node;
        this.type = type;
        this.resource = resource;
        this.metric_name = metric_name;
        this.event_class = event_class;
        this.severity = severity;
        this.description = description;
        this.cmdb_ci = cmdb_ci;
    }

    public String getSysId() { return sys_id; }
    public void setSysId(String sys_id) { this.sys_id = sys_id; }
    public String getSource() { return source; }
    public String getNode() { return node; }
    public String getType() { return type; }
    public String getResource() { return resource; }
    public String getMetric_name() { return metric_name; }
    public String getEvent_class() { return event_class; }
    public String getSeverity() { return severity; }
    public String getDescription() { return description; }
    public String getCmdb_ci() { return cmdb_ci; }
}
