/*
 * Wraps the service desk instance's Table API and its scripted endpoints behind typed methods.
 * Every request goes through execute, which adds the JSON Accept header and Basic authentication
 * and runs the request on the inherited HTTP client. call adds the status check and JSON parsing
 * on top of execute, and query, post, patch and delete build on call or execute. Public methods
 * either take the instance URL and credentials as arguments or read them from the saved settings
 * through configuredUrl, configuredUser and configuredPass. Replies are mapped into the program's
 * models. Failures surface as TPIException carrying either 5404 or the HTTP status.
 */
package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAsset;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowChoice;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowEvents;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowGroup;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowItem;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowMIDServer;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowPriority;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowScript;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowSubCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowTechnician;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowUserRoles;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the service desk instance's REST API (Table API under SERVER_URL/api/now/table, basic
 * authentication with the configured user): incidents, events, CIs, choices, users and groups, MID
 * servers, the scripts this server installs there and the scripted operations they offer.
 */
public class ServiceNowService extends TPIService {

    public ServiceNowService() {
        super("servicenow");
    }

    private static String base(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Runs a call; answers the status line and body. A failure to reach the instance is error 5404. */
    private OpManagerResponse execute(HttpRequestBase request, String user, String pass) throws TPIException {
        // Headers are set again on each request. The credentials are joined as "user:pass", turned
        // into UTF-8 bytes and Base64-encoded, as Basic authentication requires.
        request.setHeader("Accept", "application/json");
        request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)));
        try {
            // HTTP error statuses do not throw here; the response comes back for call or the
            // caller to check. Only transport failures, such as an unknown host, a refused
            // connection, a timeout or a read error, become 5404.
            return OpManagerResponse.read(getHttpClient().execute(request));
        } catch (Exception ex) {
            getTpilogerr().log(Level.INFO, "Unable to reach the service desk instance " + request.getURI() + " : " + ex);
            throw new TPIException(TPIConstants.SN_ERROR_CODES.get("connection_fail"), 5404);
        }
    }

    /** The body of a successful call as JSON; an unsuccessful one is a TPIException with its HTTP status. */
    private JSONObject call(HttpRequestBase request, String user, String pass) throws TPIException {
        // A failed status gives the instance's own error.message when the body is JSON with an
        // error object, and the general connection_fail text otherwise. The exception code is the
        // HTTP status. For example, a 401 reply with {"error":{"message":"User Not
        // Authenticated"}} becomes TPIException("User Not Authenticated", 401).
        OpManagerResponse response = execute(request, user, pass);
        if (!response.isSuccess()) {
            int status = response.getStatusLine().getStatusCode();
            String message = TPIConstants.SN_ERROR_CODES.get("connection_fail");
            try {
                JSONObject error = new JSONObject(response.getContent()).optJSONObject("error");
                if (error != null) {
                    message = error.optString("message", message);
                }
            } catch (Exception ex) {
                // not JSON: keep the general text
            }
            getTpilogerr().log(Level.INFO, "The service desk instance answered " + status + " for " + request.getURI() + " : " + response.getContent());
            throw new TPIException(message, status);
        }
        String content = response.getContent();
        // A successful reply with no body becomes an empty object. Callers'
        // optJSONObject("result") then yields null instead of failing to parse.
        return (content == null || content.isEmpty()) ? new JSONObject() : new JSONObject(content);
    }

    /**
     * Builds a Table API GET and adds each parameter only when it is given. An offset of -1 or a
     * limit of 0 leaves that parameter out, so the server's default applies. URIBuilder encodes
     * the values, so the "^" and "=" inside encoded queries pass through intact.
     */
    private HttpGet tableGet(String url, String table, String query, String fields, int offset, int limit) throws TPIException {
        try {
            URIBuilder uri = new URIBuilder(base(url) + "/api/now/table/" + table);
            if (query != null) {
                uri.addParameter("sysparm_query", query);
            }
            if (fields != null) {
                uri.addParameter("sysparm_fields", fields);
            }
            if (offset >= 0) {
                uri.addParameter("sysparm_offset", String.valueOf(offset));
            }
            if (limit > 0) {
                uri.addParameter("sysparm_limit", String.valueOf(limit));
            }
            // Excluding reference links makes reference fields come back as plain sys_id strings.
            // That is why readers such as toRequest can use optString on assigned_to or caller_id.
            uri.addParameter("sysparm_exclude_reference_link", "true");
            return new HttpGet(uri.build());
        } catch (Exception ex) {
            throw new TPIException(TPIConstants.SN_ERROR_CODES.get("connection_fail"), 5404);
        }
    }

    private JSONArray query(String url, String user, String pass, String table, String query, String fields) throws TPIException {
        // Sends no offset or limit. A reply without a result array answers an empty array, so
        // callers can loop over it without a null check.
        JSONArray result = call(tableGet(url, table, query, fields, -1, 0), user, pass).optJSONArray("result");
        return result == null ? new JSONArray() : result;
    }

    private JSONObject post(String url, String user, String pass, String path, JSONObject body) throws TPIException {
        // The path is appended after base(url), so it must start with "/".
        // canConnectFromServiceNow and clearData add the slash when it is missing.
        HttpPost post = new HttpPost(base(url) + path);
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        return call(post, user, pass);
    }

    private JSONObject patch(String url, String user, String pass, String table, String sysId, JSONObject body) throws TPIException {
        // PATCH changes only the fields present in body; other fields of the record stay as they
        // are.
        HttpPatch patch = new HttpPatch(base(url) + "/api/now/table/" + table + "/" + sysId + "?sysparm_exclude_reference_link=true");
        patch.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        return call(patch, user, pass);
    }

    private boolean delete(String url, String user, String pass, String table, String sysId) throws TPIException {
        // Uses execute rather than call, so an HTTP error status answers false instead of
        // throwing. An instance that cannot be reached still throws 5404.
        return execute(new HttpDelete(base(url) + "/api/now/table/" + table + "/" + sysId), user, pass).isSuccess();
    }

    /**
     * The saved settings are read again on each call, so a change to the settings takes effect on
     * the next request.
     */
    private String configuredUrl() {
        return getTpiSettings().getServerURL();
    }

    private String configuredUser() {
        return getTpiSettings().getUserName();
    }

    private String configuredPass() {
        return getTpiSettings().getPassword();
    }

    // ---- connection, roles, MID servers ----

    public boolean canConnectToServiceNow(String url, String user, String pass) throws TPIException {
        // Looks up the connecting user's own record, at most one row. Any failure throws, either
        // 5404 or the HTTP status such as 401, so the method never returns false.
        call(tableGet(url, "sys_user", "user_name=" + user, "sys_id", -1, 1), user, pass);
        return true;
    }

    public ServiceNowUserRoles getUserRoleList(String url, String user, String pass, String userName) throws TPIException {
        ServiceNowUserRoles roles = new ServiceNowUserRoles();
        roles.setUserName(userName);
        // role.name is read through the reference from each membership row, giving one role per
        // row. A user with no roles gets an empty role list.
        JSONArray array = query(url, user, pass, "sys_user_has_role", "user.user_name=" + userName, "role.name");
        for (int i = 0; i < array.length(); i++) {
            roles.getRoles().add(new ServiceNowUserRoles.Roles(array.getJSONObject(i).optString("role.name")));
        }
        return roles;
    }

    public TPIModelList<ServiceNowMIDServer> getMidServerDetails(String url, String user, String pass) throws TPIException {
        TPIModelList<ServiceNowMIDServer> list = new TPIModelList<ServiceNowMIDServer>();
        // Reads every MID server record, with no filter.
        JSONArray array = query(url, user, pass, "ecc_agent", null, "sys_id,name,status");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ServiceNowMIDServer server = new ServiceNowMIDServer();
            server.setSys_id(object.optString("sys_id"));
            server.setName(object.optString("name"));
            server.setStatus(object.optString("status"));
            list.add(server);
        }
        return list;
    }

    /** Asks the installed check operation to reach this server at hostUrl through the MID server. */
    public boolean canConnectFromServiceNow(String connectScriptURI, String midServerName, String apikey, String hostUrl, String url, String user, String pass) throws TPIException {
        JSONObject body = new JSONObject();
        body.put("host", hostUrl);
        body.put("apikey", apikey);
        body.put("midserver", midServerName);
        // Answers true only when the reply has a result object whose connected flag is true. A
        // missing result answers false.
        JSONObject result = post(url, user, pass, connectScriptURI.startsWith("/") ? connectScriptURI : "/" + connectScriptURI, body).optJSONObject("result");
        return result != null && result.optBoolean("connected");
    }

    public boolean canConnectFromServiceNow(String connectScriptURI, String host, String port, String protocol, String midServerName, String apikey, String url, String user, String pass) throws TPIException {
        return canConnectFromServiceNow(connectScriptURI, midServerName, apikey, protocol + "://" + host + ":" + port + "/", url, user, pass);
    }

    /** Runs the installed clean-up operation (api) for this server's instance record. */
    public JSONObject clearData(String instanceSysId, String api, String apikey, String url, String user, String pass) throws TPIException {
        JSONObject body = new JSONObject();
        body.put("instance", instanceSysId);
        body.put("apikey", apikey);
        // Answers the whole reply, not only its result object.
        return post(url, user, pass, api.startsWith("/") ? api : "/" + api, body);
    }

    public void updateRegeneratedApiKey(String opmInstanceID, String key, String url, String user, String pass) throws TPIException {
        JSONObject body = new JSONObject();
        body.put("u_apikey", key);
        // Writes the new key into u_apikey of this server's record in u_opmhostdetails. The reply
        // is ignored, but a failed status still throws.
        patch(url, user, pass, "u_opmhostdetails", opmInstanceID, body);
    }

    // ---- tables ----

    public JSONArray queryTable(String query, String fields, String table, String url, String user, String pass) throws TPIException {
        return query(url, user, pass, table, query, fields);
    }

    public JSONArray queryTable(String query, String fields, String table) throws TPIException {
        // Same query as the overload above, using the saved URL and credentials.
        return query(configuredUrl(), configuredUser(), configuredPass(), table, query, fields);
    }

    /** Adds the record; answers the service's reply (result: the stored record). */
    public JSONObject addRecordInTable(JSONObject object, String table, String url, String user, String pass) throws TPIException {
        // Reference fields in the stored record come back as plain sys_ids because of the query
        // parameter.
        return post(url, user, pass, "/api/now/table/" + table + "?sysparm_exclude_reference_link=true", object);
    }

    public JSONObject addRecordInTable(JSONObject object, String table) throws TPIException {
        return addRecordInTable(object, table, configuredUrl(), configuredUser(), configuredPass());
    }

    public JSONObject updateRecordInTable(JSONObject object, String table, String sysId, String url, String user, String pass) throws TPIException {
        return patch(url, user, pass, table, sysId, object);
    }

    // ---- scripts ----

    /** The installed script of that name (its sys_id), or null when the instance has none. */
    public ServiceNowScript checkForScript(ServiceNowScript script, String url, String user, String pass) throws TPIException {
        // The script's class name is the table searched. When several scripts share the name, the
        // first row wins.
        JSONArray array = query(url, user, pass, script.getSys_class_name(), "name=" + script.getName(), "sys_id,name");
        if (array.length() == 0) {
            return null;
        }
        // Builds a new object instead of changing the given script.
        return new ServiceNowScript().setSys_id(array.getJSONObject(0).optString("sys_id")).setName(script.getName()).setSys_class_name(script.getSys_class_name());
    }

    public ServiceNowScript addScript(ServiceNowScript script, String url, String user, String pass) throws TPIException {
        JSONObject body = script.toJSONObject();
        // sys_id is dropped so that the instance assigns one. The given script then gets the new
        // sys_id, or null when the reply has no result.
        body.remove("sys_id");
        JSONObject result = addRecordInTable(body, script.getSys_class_name(), url, user, pass).optJSONObject("result");
        return script.setSys_id(result == null ? null : result.optString("sys_id"));
    }

    public ServiceNowScript updateScript(ServiceNowScript script, String url, String user, String pass) throws TPIException {
        JSONObject result = patch(url, user, pass, script.getSys_class_name(), script.getSys_id(), script.toJSONObject()).optJSONObject("result");
        // Keeps the existing sys_id when the reply lacks a result or a sys_id.
        return script.setSys_id(result == null ? script.getSys_id() : result.optString("sys_id", script.getSys_id()));
    }

    // ---- incidents and events ----

    private static JSONObject toIncident(ServiceNowRequest request) {
        // sys_id and sys_created_on are not sent, so the instance keeps its own values. alarmId is
        // sent as correlation_id, and toRequest reads it back. For example, alarmId "a-12" is sent
        // as correlation_id "a-12".
        JSONObject body = request.toJSONObject();
        body.remove("sys_id");
        body.remove("sys_created_on");
        Object alarmId = body.remove("alarmId");
        if (alarmId != null) {
            body.put("correlation_id", alarmId);
        }
        return body;
    }

    /**
     * A null reply gives an empty request. Missing text fields stay null. priority, impact and
     * state are parsed as numbers, while urgency stays text. active is true only for "true"; a
     * missing value gives false.
     */
    private static ServiceNowRequest toRequest(JSONObject result) {
        ServiceNowRequest request = new ServiceNowRequest();
        if (result == null) {
            return request;
        }
        request.setSys_id(result.optString("sys_id", null));
        request.setShort_description(result.optString("short_description", null));
        request.setDescription(result.optString("description", null));
        request.setCategory(result.optString("category", null));
        request.setSubcategory(result.optString("subcategory", null));
        request.setAssigned_to(result.optString("assigned_to", null));
        request.setAssignment_group(result.optString("assignment_group", null));
        request.setPriority(toInteger(result.optString("priority", null)));
        request.setImpact(toInteger(result.optString("impact", null)));
        request.setUrgency(result.optString("urgency", null));
        request.setState(toInteger(result.optString("state", null)));
        request.setActive(Boolean.parseBoolean(result.optString("active", "false")));
        request.setCaller_id(result.optString("caller_id", null));
        request.setOpened_by(result.optString("opened_by", null));
        request.setReopened_by(result.optString("reopened_by", null));
        request.setClose_code(result.optString("close_code", null));
        request.setClose_notes(result.optString("close_notes", null));
        request.setComments(result.optString("comments", null));
        request.setCmdb_ci(result.optString("cmdb_ci", null));
        request.setSys_created_on(result.optString("sys_created_on", null));
        request.setAlarmId(result.optString("correlation_id", null));
        return request;
    }

    /**
     * Null, empty or non-numeric text gives null instead of throwing. For example, "3" gives 3 and
     * "high" gives null.
     */
    private static Integer toInteger(String value) {
        try {
            return (value == null || value.isEmpty()) ? null : Integer.valueOf(value);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** The added incident; it keeps the request's sys_created_on (the alarm's time), which links the alarm to it. */
    public ServiceNowRequest addRequest(ServiceNowRequest request, String url, String user, String pass) throws TPIException {
        ServiceNowRequest added = toRequest(addRecordInTable(toIncident(request), "incident", url, user, pass).optJSONObject("result"));
        // The instance's creation time in the reply is replaced by the request's own time.
        added.setSys_created_on(request.getSys_created_on());
        return added;
    }

    public ServiceNowRequest createTestRequest(ServiceNowRequest request, String url, String user, String pass) throws TPIException {
        return addRequest(request, url, user, pass);
    }

    public boolean deleteTestRequest(String sysId, String url, String user, String pass) throws TPIException {
        // Answers false when the instance refuses the delete with an error status.
        return delete(url, user, pass, "incident", sysId);
    }

    public ServiceNowRequest updateRequest(ServiceNowRequest request, String url, String user, String pass) throws TPIException {
        // Sends the full incident body. closeRequest does the same, so closing depends on the
        // state and close fields the caller set on the request.
        return toRequest(patch(url, user, pass, "incident", request.getSys_id(), toIncident(request)).optJSONObject("result"));
    }

    public ServiceNowRequest closeRequest(ServiceNowRequest request, String url, String user, String pass) throws TPIException {
        return updateRequest(request, url, user, pass);
    }

    /** Adds the request's comments as a note (work note) of the incident. */
    public ServiceNowRequest addNotesToRequest(ServiceNowRequest request, String url, String user, String pass) throws TPIException {
        JSONObject body = new JSONObject();
        // Only work_notes is sent, so no other incident field changes.
        body.put("work_notes", request.getComments());
        return toRequest(patch(url, user, pass, "incident", request.getSys_id(), body).optJSONObject("result"));
    }

    public ServiceNowRequest getRequestDetails(String sysId, String url, String user, String pass) throws TPIException {
        // No field list is sent, so every field comes back. No match gives an empty request with a
        // null sys_id.
        JSONArray array = query(url, user, pass, "incident", "sys_id=" + sysId, null);
        return array.length() == 0 ? new ServiceNowRequest() : toRequest(array.getJSONObject(0));
    }

    public ServiceNowEvents addEvent(ServiceNowEvents event, String url, String user, String pass) throws TPIException {
        JSONObject body = event.toJSONObject();
        // The empty sysId is dropped before sending. The instance's new sys_id is stored on the
        // given event, or null when the reply has none.
        body.remove("sysId");
        JSONObject result = addRecordInTable(body, "em_event", url, user, pass).optJSONObject("result");
        event.setSysId(result == null ? null : result.optString("sys_id", null));
        return event;
    }

    // ---- ticket fields ----

    private <T extends ServiceNowChoice> TPIModelList<T> choices(String url, String user, String pass, String query, Supplier<T> create) throws TPIException {
        TPIModelList<T> list = new TPIModelList<T>();
        // Adds active incident choices in front of the caller's condition, joined with "^" (AND).
        // For example, priorities query "name=incident^inactive=false^element=priority". The
        // supplier creates the right subclass for each row.
        JSONArray array = query(url, user, pass, "sys_choice", "name=incident^inactive=false^" + query, "label,value");
        for (int i = 0; i < array.length(); i++) {
            T choice = create.get();
            choice.setLabel(array.getJSONObject(i).optString("label"));
            choice.setValue(array.getJSONObject(i).optString("value"));
            list.add(choice);
        }
        return list;
    }

    public TPIModelList<ServiceNowCategory> getAllCategories(String url, String user, String pass) throws TPIException {
        return choices(url, user, pass, "element=category", ServiceNowCategory::new);
    }

    public TPIModelList<ServiceNowSubCategory> getSubCategory(ServiceNowCategory category) throws TPIException {
        // Lists the subcategories tied to the category's value, using the saved settings. For
        // example, value "network" adds "^element=subcategory^dependent_value=network".
        return choices(configuredUrl(), configuredUser(), configuredPass(), "element=subcategory^dependent_value=" + category.getValue(), ServiceNowSubCategory::new);
    }

    public TPIModelList<ServiceNowPriority> getAllPriorities(String url, String user, String pass) throws TPIException {
        return choices(url, user, pass, "element=priority", ServiceNowPriority::new);
    }

    public TPIModelList<ServiceNowGroup> getAllGroups(String url, String user, String pass) throws TPIException {
        TPIModelList<ServiceNowGroup> list = new TPIModelList<ServiceNowGroup>();
        // Only active groups are listed.
        JSONArray array = query(url, user, pass, "sys_user_group", "active=true", "sys_id,name");
        for (int i = 0; i < array.length(); i++) {
            ServiceNowGroup group = new ServiceNowGroup();
            group.setId(array.getJSONObject(i).optString("sys_id"));
            group.setName(array.getJSONObject(i).optString("name"));
            list.add(group);
        }
        return list;
    }

    public TPIModelList<ServiceNowTechnician> getAllTechnicians() throws TPIException {
        // sys_user rows carry the fields directly, so the prefix is empty.
        return technicians(query(configuredUrl(), configuredUser(), configuredPass(), "sys_user", "active=true", "sys_id,name"), "");
    }

    public TPIModelList<ServiceNowTechnician> getTechniciansByGroup(ServiceNowGroup group) throws TPIException {
        // Group membership rows carry the user's fields through the reference as "user.sys_id" and
        // "user.name", so technicians reads them with the "user." prefix.
        return technicians(query(configuredUrl(), configuredUser(), configuredPass(), "sys_user_grmember", "group=" + group.getSys_id(), "user.sys_id,user.name"), "user.");
    }

    private static TPIModelList<ServiceNowTechnician> technicians(JSONArray array, String prefix) {
        TPIModelList<ServiceNowTechnician> list = new TPIModelList<ServiceNowTechnician>();
        for (int i = 0; i < array.length(); i++) {
            ServiceNowTechnician technician = new ServiceNowTechnician();
            technician.setSys_id(array.getJSONObject(i).optString(prefix + "sys_id"));
            technician.setName(array.getJSONObject(i).optString(prefix + "name"));
            list.add(technician);
        }
        return list;
    }

    /** A page of CIs whose name contains the search term (the service's reply as text). */
    public String getItems(String searchTerm, String offset, int limit, String url, String user, String pass) throws TPIException {
        // Builds a search sorted by name. For example, "web" gives "nameLIKEweb^ORDERBYname", and
        // an empty term lists all CIs by name. An offset of "20" starts at the 21st CI. The whole
        // reply is answered as text, result array included.
        String query = (searchTerm == null || searchTerm.isEmpty()) ? "ORDERBYname" : "nameLIKE" + searchTerm + "^ORDERBYname";
        int start = (offset == null || offset.isEmpty()) ? 0 : Integer.parseInt(offset);
        return call(tableGet(url, "cmdb_ci", query, "sys_id,name", start, limit), user, pass).toString();
    }

    public TPIModelList<ServiceNowItem> getItemDetails(String itemSysID, String url, String user, String pass) throws TPIException {
        TPIModelList<ServiceNowItem> list = new TPIModelList<ServiceNowItem>();
        // The lookup is by sys_id, so the list has at most the matching row, or none.
        JSONArray array = query(url, user, pass, "cmdb_ci", "sys_id=" + itemSysID, "sys_id,name");
        for (int i = 0; i < array.length(); i++) {
            ServiceNowItem item = new ServiceNowItem();
            item.setSys_id(array.getJSONObject(i).optString("sys_id"));
            item.setName(array.getJSONObject(i).optString("name"));
            list.add(item);
        }
        return list;
    }

    // ---- CIs ----

    /** The CIs of a category (network: cmdb_ci_netgear, else cmdb_ci_<category>). */
    public OpManagerResponse getCMDBDevices(String category, String url, String user, String pass) throws TPIException {
        // "network" in any letter case maps to cmdb_ci_netgear; any other category is appended to
        // "cmdb_ci_", so "linux_server" gives cmdb_ci_linux_server. Uses execute, so an error
        // status comes back in the response instead of throwing.
        String table = "network".equalsIgnoreCase(category) ? "cmdb_ci_netgear" : "cmdb_ci_" + category;
        return execute(tableGet(url, table, null, "sys_id,name,ip_address,sys_class_name", -1, 0), user, pass);
    }

    public ServiceNowAsset getAssetDetails(String sysId, String className, String url, String user, String pass) throws TPIException {
        ServiceNowAsset asset = new ServiceNowAsset();
        JSONArray array = query(url, user, pass, className, "sys_id=" + sysId, "sys_id,name,sys_class_name");
        if (array.length() > 0) {
            JSONObject object = array.getJSONObject(0);
            asset.setSys_id(object.optString("sys_id"));
            asset.setName(object.optString("name"));
            // Falls back to the asked class name when the reply lacks one. No match leaves the
            // asset's fields unset.
            asset.setSys_class_name(object.optString("sys_class_name", className));
        }
        return asset;
    }

    public ServiceNowAsset deleteAsset(ServiceNowAsset asset, String url, String user, String pass) throws TPIException {
        // deleted is false when the instance answers with an error status.
        asset.setDeleted(delete(url, user, pass, asset.getSys_class_name(), asset.getSys_id()));
        return asset;
    }

    /** The CI of that name in the class, or null when the instance has none. */
    public ServiceNowAssetModel checkForAssetInServiceNow(String name, String className) throws TPIException {
        // Uses the saved settings and exact name equality. The first row wins when names repeat.
        JSONArray array = query(configuredUrl(), configuredUser(), configuredPass(), className, "name=" + name, "sys_id,name");
        if (array.length() == 0) {
            return null;
        }
        ServiceNowAssetModel model = new ServiceNowAssetModel();
        model.setClassName(className);
        model.setName(name);
        model.setSysId(array.getJSONObject(0).optString("sys_id"));
        return model;
    }

    private static JSONObject ciBody(ServiceNowAssetModel asset) {
        Properties props = asset.getAllProps();
        // category only chooses the model and is not sent as a CI field. Every other property
        // becomes a field of the body.
        props.remove("category");
        JSONObject body = new JSONObject();
        for (String key : props.stringPropertyNames()) {
            body.put(key, props.getProperty(key));
        }
        return body;
    }

    public ServiceNowAssetModel addCIinServiceNow(ServiceNowAssetModel asset) throws TPIException {
        // The sys_id is set and added becomes true only when the reply carries a sys_id; otherwise
        // the asset comes back unchanged.
        JSONObject result = addRecordInTable(ciBody(asset), asset.getClassName()).optJSONObject("result");
        if (result != null && result.has("sys_id")) {
            asset.setSysId(result.getString("sys_id"));
            asset.setAdded(true);
        }
        return asset;
    }

    public ServiceNowAssetModel updateCIinServiceNow(ServiceNowAssetModel asset) throws TPIException {
        JSONObject result = patch(configuredUrl(), configuredUser(), configuredPass(), asset.getClassName(), asset.getSysId(), ciBody(asset)).optJSONObject("result");
        // updated becomes true whenever the reply has a result object. An error status throws
        // before this line.
        asset.setUpdated(result != null);
        return asset;
    }
}
