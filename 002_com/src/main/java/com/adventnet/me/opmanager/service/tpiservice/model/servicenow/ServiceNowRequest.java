/*
 * Holds one incident as read from or sent to the instance, using the incident table's field names,
 * plus alarmId, which ties the incident back to the alarm it was raised for. It is a plain bean:
 * each field has a getter and a setter, and nothing is checked or derived.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * An incident of the service desk instance (its fields as the incident table names them), with
 * the alarm (entity) it was raised for.
 */
public class ServiceNowRequest implements TPIModelInterface {
    /**
     * The instance's key for the incident; nothing in this class fills it.
     */
    private String sys_id;
    private String short_description;
    private String description;
    private String category;
    private String subcategory;
    private String assigned_to;
    private String assignment_group;
    /**
     * priority, impact and state are boxed, so they read null until set, but their setters take
     * int, so once set they can't be put back to null through this class.
     */
    private Integer priority;
    private Integer impact;
    /**
     * urgency is kept as text, unlike priority and impact.
     */
    private String urgency;
    private Integer state;
    /**
     * Primitive, so an incident whose active flag was never set reads false.
     */
    private boolean active;
    private String caller_id;
    private String opened_by;
    private String reopened_by;
    private String close_code;
    private String close_notes;
    private String comments;
    private String cmdb_ci;
    /**
     * Creation time kept as text; nothing here parses it.
     */
    private String sys_created_on;
    /**
     * Not an incident field: the alarm (entity) identifier that links an incident to its alarm.
     */
    private String alarmId;

    public String getSys_id() { return sys_id; }
    public void setSys_id(String sys_id) { this.sys_id = sys_id; }
    public String getShort_description() { return short_description; }
    public void setShort_description(String short_description) { this.short_description = short_description; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getSubcategory() { return subcategory; }
    public void setSubcategory(String subcategory) { this.subcategory = subcategory; }
    public String getAssigned_to() { return assigned_to; }
    public void setAssigned_to(String assigned_to) { this.assigned_to = assigned_to; }
    public String getAssignment_group() { return assignment_group; }
    public void setAssignment_group(String assignment_group) { this.assignment_group = assignment_group; }
    public Integer getPriority() { return priority; }
    /**
     * Autoboxes the int; calling this is the only way priority becomes non-null.
     */
    public void setPriority(int priority) { this.priority = priority; }
    public Integer getImpact() { return impact; }
    public void setImpact(int impact) { this.impact = impact; }
    public String getUrgency() { return urgency; }
    public void setUrgency(String urgency) { this.urgency = urgency; }
    public Integer getState() { return state; }
    public void setState(int state) { this.state = state; }
    /**
     * Named getActive rather than isActive, in the style of the other accessors.
     */
    public boolean getActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public String getCaller_id() { return caller_id; }
    public void setCaller_id(String caller_id) { this.caller_id = caller_id; }
    public String getOpened_by() { return opened_by; }
    public void setOpened_by(String opened_by) { this.opened_by = opened_by; }
    public String getReopened_by() { return reopened_by; }
    public void setReopened_by(String reopened_by) { this.reopened_by = reopened_by; }
    public String getClose_code() { return close_code; }
    public void setClose_code(String close_code) { this.close_code = close_code; }
    public String getClose_notes() { return close_notes; }
    public void setClose_notes(String close_notes) { this.close_notes = close_notes; }
    public String getComments() { return comments; }
    public void setComments(String comments) { this.comments = comments; }
    public String getCmdb_ci() { return cmdb_ci; }
    public void setCmdb_ci(String cmdb_ci) { this.cmdb_ci = cmdb_ci; }
    public String getSys_created_on() { return sys_created_on; }
    public void setSys_created_on(String sys_created_on) { this.sys_created_on = sys_created_on; }
    public String getAlarmId() { return alarmId; }
    public void setAlarmId(String alarmId) { this.alarmId = alarmId; }
}
