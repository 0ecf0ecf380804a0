/*
 * Describes one script record to be created on or read from the instance, using one class for
 * script includes, business rules and scripted REST definitions and operations. Each kind uses
 * only some of the fields, and any field not set stays null. A record is built by chaining
 * setters.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A script record of the service desk instance: a script include (sys_script_include), a
 * business rule (sys_script), or a scripted REST definition (sys_ws_definition) and its operation
 * (sys_ws_operation), with the fields of those tables. The setters return the script so that a
 * record is built in one expression. sys_id and base_uri are given by the instance.
 */
public class ServiceNowScript implements TPIModelInterface {
    /**
     * The instance's key for the record; null in a record built here until setSys_id is called.
     */
    private String sys_id;
    private String name;
    /**
     * Holds the table class name of the record, the one field that says which script kind it is.
     */
    private String sys_class_name;
    private String sys_created_by;
    private String script;
    private String description;
    private String access;
    /**
     * The flags are boxed, so an unset one stays null and can be told apart from false; their
     * setters take boolean, so once set a flag can't be reset to null.
     */
    private Boolean active;
    private Boolean client_callable;
    private Boolean action_insert;
    private Boolean action_update;
    private Boolean advanced;
    /**
     * The business rule fields (when, collection, condition, filter_condition) and the REST fields
     * (operation_script, web_service_definition, http_method) sit side by side; a record of one
     * kind keeps the other kind's fields null unless they are set.
     */
    private String when;
    private String collection;
    private String condition;
    private String filter_condition;
    /**
     * The REST operation's script text, kept apart from script, which the other kinds use.
     */
    private String operation_script;
    private String web_service_definition;
    private String http_method;
    /**
     * Has no setter in this class and is only read.
     */
    private String base_uri;

    public String getSys_id() { return sys_id; }
    public ServiceNowScript setSys_id(String sys_id) { this.sys_id = sys_id; return this; }
    public String getName() { return name; }
    public ServiceNowScript setName(String name) { this.name = name; return this; }
    public String getSys_class_name() { return sys_class_name; }
    public ServiceNowScript setSys_class_name(String sys_class_name) { this.sys_class_name = sys_class_name; return this; }
    public String getSys_created_by() { return sys_created_by; }
    public ServiceNowScript setSys_created_by(String sys_created_by) { this.sys_created_by = sys_created_by; return this; }
    public String getScript() { return script; }
    public ServiceNowScript setScript(String script) { this.script = script; return this; }
    public String getDescription() { return description; }
    public ServiceNowScript setDescription(String description) { this.description = description; return this; }
    public String getAccess() { return access; }
    public ServiceNowScript setAccess(String access) { this.access = access; return this; }
    public Boolean getActive() { return active; }
    public ServiceNowScript setActive(boolean active) { this.active = active; return this; }
    public Boolean getClient_callable() { return client_callable; }
    public ServiceNowScript setClient_callable(boolean client_callable) { this.client_callable = client_callable; return this; }
    public Boolean getAction_insert() { return action_insert; }
    public ServiceNowScript setAction_insert(boolean action_insert) { this.action_insert = action_insert; return this; }
    public Boolean getAction_update() { return action_update; }
    public ServiceNowScript setAction_update(boolean action_update) { this.action_update = action_update; return this; }
    public Boolean getAdvanced() { return advanced; }
    public ServiceNowScript setAdvanced(boolean advanced) { this.advanced = advanced; return this; }
    public String getWhen() { return when; }
    public ServiceNowScript setWhen(String when) { this.when = when; return this; }
    public String getCollection() { return collection; }
    public ServiceNowScript setCollection(String collection) { this.collection = collection; return this; }
    public String getCondition() { return condition; }
    public ServiceNowScript setCondition(String condition) { this.condition = condition; return this; }
    public String getFilter_condition() { return filter_condition; }
    public ServiceNowScript setFilter_condition(String filter_condition) { this.filter_condition = filter_condition; return this; }
    public String getOperation_script() { return operation_script; }
    public ServiceNowScript setOperation_script(String operation_script) { this.operation_script = operation_script; return this; }
    public String getWeb_service_definition() { return web_service_definition; }
    public ServiceNowScript setWeb_service_definition(String web_service_definition) { this.web_service_definition = web_service_definition; return this; }
    /** The HTTP method of a REST operation (its http_method field). */
    public String getHttp_method() { return http_method; }
    /**
     * Writes http_method although its name differs from the getter; there is no setHttp_method, so
     * code setting the HTTP method must call this.
     */
    public ServiceNowScript setMethodType(String methodType) { this.http_method = methodType; return this; }
    public String getBase_uri() { return base_uri; }
}
