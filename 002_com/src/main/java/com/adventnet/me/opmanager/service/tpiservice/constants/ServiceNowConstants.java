package com.adventnet.me.opmanager.service.tpiservice.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The settings of the service desk integration (the stored setting of each form field), the CI
 * class of each device category, the virtual categories, and the scripts this server installs in
 * the service desk instance: the REST helper (script include) that calls this server's API through
 * the MID server named in the u_opmhostdetails table, the business rules that hand incident
 * changes, notes and CI changes back to this server, and the scripted REST operations that check
 * the connection and clear the integration's data.
 */
public class ServiceNowConstants {

    /** Form field to setting key of the service desk settings. */
    public static final Map<String, String> PROPSMAP;
    /** Device category to the CI class (table) of the service desk instance. */
    public static final Map<String, String> SN_CMDB_CATEGORIES_API;
    /** Virtual device types, synced through their own asset models. */
    public static final Set<String> VIRTUAL_TYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "VMware-vCenter", "VMware-Host", "VMware-VM", "HyperV-Host", "HyperV-VM", "Nutanix-Cluster", "Nutanix-Host", "Nutanix-VM")));

    static {
        Map<String, String> props = new LinkedHashMap<String, String>();
        props.put("reopenTicket", "ServiceNowReopenTicket");
        props.put("autoSync", "AutoSync");
        props.put("eventEnabled", "ServiceNowEventEnabled");
        PROPSMAP = Collections.unmodifiableMap(props);

        Map<String, String> categories = new LinkedHashMap<String, String>();
        categories.put("Server", "cmdb_ci_server");
        categories.put("Desktop", "cmdb_ci_computer");
        categories.put("Router", "cmdb_ci_ip_router");
        categories.put("Switch", "cmdb_ci_ip_switch");
        categories.put("Firewall", "cmdb_ci_ip_firewall");
        categories.put("Printer", "cmdb_ci_printer");
        categories.put("UPS", "cmdb_ci_ups");
        categories.put("Wireless", "cmdb_ci_netgear");
        categories.put("Storage", "cmdb_ci_storage_device");
        categories.put("LoadBalancer", "cmdb_ci_lb");
        categories.put("FCSwitch", "cmdb_ci_storage_switch");
        categories.put("FCSwitchPort", "cmdb_ci_fc_port");
        categories.put("UCS", "cmdb_ci_ucs_instance");
        categories.put("UCSChassis", "cmdb_ci_ucs_chassis");
        categories.put("UCSRackUnit", "cmdb_ci_ucs_rack_unit");
        categories.put("UCSBladeServer", "cmdb_ci_ucs_blade");
        categories.put("VMware-vCenter", "cmdb_ci_vcenter");
        categories.put("VMware-Host", "cmdb_ci_esx_server");
        categories.put("VMware-VM", "cmdb_ci_vmware_instance");
        categories.put("HyperV-Host", "cmdb_ci_hyper_v_server");
        categories.put("HyperV-VM", "cmdb_ci_hyper_v_instance");
        categories.put("Nutanix-Cluster", "cmdb_ci_cluster");
        categories.put("Nutanix-Host", "cmdb_ci_server");
        categories.put("Nutanix-VM", "cmdb_ci_vm_instance");
        categories.put("Nutanix-StorageContainer", "cmdb_ci_storage_volume");
        categories.put("Nutanix-StoragePool", "cmdb_ci_storage_pool");
        SN_CMDB_CATEGORIES_API = Collections.unmodifiableMap(categories);
    }

    /**
     * Script include OpmRestAPI_v1: sends a request to this server's API through the MID server
     * recorded in u_opmhostdetails, with the API key recorded there.
     */
    public static final String script_include_script =
            "var OpmRestAPI_v1 = Class.create();\n"
            + "OpmRestAPI_v1.prototype = {\n"
            + "    initialize: function() {\n"
            + "        var gr = new GlideRecord('u_opmhostdetails');\n"
            + "        gr.query();\n"
            + "        if (gr.next()) {\n"
            + "            this.host = gr.getValue('u_host');\n"
            + "            this.apikey = gr.getValue('u_apikey');\n"
            + "            this.midserver = gr.getValue('u_midservername');\n"
            + "        }\n"
            + "    },\n"
            + "    send: function(path, params) {\n"
            + "        if (!this.host) {\n"
            + "            return null;\n"
            + "        }\n"
            + "        var rm = new sn_ws.RESTMessageV2();\n"
            + "        rm.setHttpMethod('post');\n"
            + "        rm.setEndpoint(this.host + path);\n"
            + "        if (this.midserver) {\n"
            + "            rm.setMIDServer(this.midserver);\n"
            + "        }\n"
            + "        rm.setQueryParameter('apiKey', this.apikey);\n"
            + "        for (var key in params) {\n"
            + "            rm.setQueryParameter(key, params[key]);\n"
            + "        }\n"
            + "        var response = rm.execute();\n"
            + "        return response.getStatusCode();\n"
            + "    },\n"
            + "    type: 'OpmRestAPI_v1'\n"
            + "};\n";

    /** Business rule OpManagerSync_v1 (incident resolved): clears the incident's alarm. */
    public static final String syncbusiness_rule_script =
            "(function executeRule(current, previous) {\n"
            + "    var entity = current.getValue('correlation_id');\n"
            + "    if (entity) {\n"
            + "        new OpmRestAPI_v1().send('api/json/alarm/clearAlarm', {entity: entity});\n"
            + "    }\n"
            + "})(current, previous);\n";

    /** Business rule OpManagerSyncActivity_v1 (incident fields changed): notes the change on the alarm. */
    public static final String activitybusiness_rule_script =
            "(function executeRule(current, previous) {\n"
            + "    var entity = current.getValue('correlation_id');\n"
            + "    if (!entity) {\n"
            + "        return;\n"
            + "    }\n"
            + "    var fields = ['assigned_to', 'cmdb_ci', 'impact', 'incident_state', 'opened_by', 'priority', 'close_code'];\n"
            + "    var changes = [];\n"
            + "    for (var i = 0; i < fields.length; i++) {\n"
            + "        if (current[fields[i]].changes()) {\n"
            + "            changes.push(current[fields[i]].getLabel() + ': ' + current[fields[i]].getDisplayValue());\n"
            + "        }\n"
            + "    }\n"
            + "    if (changes.length > 0) {\n"
            + "        new OpmRestAPI_v1().send('api/json/alarm/addNotes', {entity: entity, notes: 'Incident ' + current.getValue('number') + ' updated. ' + changes.join(', ')});\n"
            + "    }\n"
            + "})(current, previous);\n";

    /** Business rule OpManagerSyncNotes_v1 (work note or comment on an incident): adds it to the alarm's notes. */
    public static final String notebusiness_rule_script =
            "(function executeRule(current, previous) {\n"
            + "    var incident = new GlideRecord('incident');\n"
            + "    if (!incident.get(current.getValue('element_id'))) {\n"
            + "        return;\n"
            + "    }\n"
            + "    var entity = incident.getValue('correlation_id');\n"
            + "    if (entity) {\n"
            + "        new OpmRestAPI_v1().send('api/json/alarm/addNotes', {entity: entity, notes: current.getValue('value')});\n"
            + "    }\n"
            + "})(current, previous);\n";

    /** Business rule NCM_DEVICE_SYNC_v1 (CI added or changed): hands the CI to this server. */
    public static final String ncm_sync_sndevices_script =
            "(function executeRule(current, previous) {\n"
            + "    var ip = current.getValue('ip_address');\n"
            + "    if (ip) {\n"
            + "        new OpmRestAPI_v1().send('api/json/ncmsettings/syncServiceNowDevice', {deviceName: current.getValue('name'), ipAddress: ip, sysId: current.getValue('sys_id'), className: current.getValue('sys_class_name')});\n"
            + "    }\n"
            + "})(current, previous);\n";

    /**
     * Operation checkopm_script_v1: reaches the given host (request body: host, apikey, midserver)
     * through the MID server and answers whether it answered.
     */
    public static final String check_opm_script =
            "(function process(request, response) {\n"
            + "    var body = request.body.data;\n"
            + "    var status = 0;\n"
            + "    try {\n"
            + "        var rm = new sn_ws.RESTMessageV2();\n"
            + "        rm.setHttpMethod('get');\n"
            + "        rm.setEndpoint(body.host + 'api/json/alarm/getAlarmActions');\n"
            + "        rm.setQueryParameter('apiKey', body.apikey);\n"
            + "        if (body.midserver) {\n"
            + "            rm.setMIDServer(body.midserver);\n"
            + "        }\n"
            + "        status = rm.execute().getStatusCode();\n"
            + "    } catch (ex) {\n"
            + "        status = 0;\n"
            + "    }\n"
            + "    response.setBody({connected: status == 200, status: status});\n"
            + "})(request, response);\n";

    /**
     * Operation opm_clearintegresource_v1: removes what this server installed (its scripts and
     * its u_opmhostdetails records).
     */
    public static final String delete_instance_script =
            "(function process(request, response) {\n"
            + "    var tables = {sys_script_include: ['OpmRestAPI_v1'], sys_script: ['OpManagerSync_v1', 'OpManagerSyncActivity_v1', 'OpManagerSyncNotes_v1', 'NCM_DEVICE_SYNC_v1']};\n"
            + "    for (var table in tables) {\n"
            + "        for (var i = 0; i < tables[table].length; i++) {\n"
            + "            var gr = new GlideRecord(table);\n"
            + "            gr.addQuery('name', tables[table][i]);\n"
            + "            gr.deleteMultiple();\n"
            + "        }\n"
            + "    }\n"
            + "    var hosts = new GlideRecord('u_opmhostdetails');\n"
            + "    hosts.deleteMultiple();\n"
            + "    response.setBody({cleared: true});\n"
            + "})(request, response);\n";
}
