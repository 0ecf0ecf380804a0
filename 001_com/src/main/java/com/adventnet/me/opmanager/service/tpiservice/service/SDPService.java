/*
 * Talks to the help desk for the "sdp" service, using the HTTP client, settings and logger
 * inherited from TPIService. Every call goes through execute. The v1, MSP and CMDB calls are form
 * posts built by operation; v1 adds the JSON details envelope and requires a result status of
 * Success. The v3 calls pass through v3Get or v3Send to v3, which sets the authtoken header and
 * extracts the server's error message. Methods that take url and technicianKey use them; the
 * others read the stored settings on each call. List answers are wrapped as SDPRecord or mapped
 * into the sdp models.
 */
package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPInputObject;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPMSPAccount;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPMSPSite;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPNotes;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPStatus;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPSubCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPV3Notes;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPV3Request;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPV3Technician;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.assetcategory.SDPAddCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetAttributes;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the help desk's REST APIs, with the server URL and technician key of the stored settings
 * (or those handed in):
 * v1 requests (SERVER_URL/sdpapi/..., OPERATION_NAME, TECHNICIAN_KEY, INPUT_DATA form fields, JSON answers
 * with operation.result.status), the MSP edition's (SERVER_URL/api/json/..., accountname/sitename in the
 * input), v3 (SERVER_URL/api/v3/..., the key in the authtoken header, input_data form field) and the CMDB
 * (SERVER_URL/api/cmdb/..., XML input, answers under API.response.operation.result).
 * A server that cannot be reached is TPIException 5404; a refused call is 7020 with the server's message.
 */
public class SDPService extends TPIService {

    public SDPService() {
        super("sdp");
    }

    /** One record of a list the help desk answered with (category, priority, group, technician, ...). */
    public static class SDPRecord implements TPIModelInterface {
        /**
         * The record is kept as it was given, and toJSONObject returns that same object, so a
         * change made by a caller changes the record.
         */
        private JSONObject record;

        public SDPRecord(JSONObject record) {
            this.record = record;
        }

        @Override
        public JSONObject toJSONObject() {
            return record;
        }
    }

    // ------------------------------------------------------------------ transport

    private static String base(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private String url() {
        // Read from the settings on every call, so a settings change applies to the next request.
        return getTpiSettings().getServerURL();
    }

    private String key() {
        // The API key of the settings serves as the technician key of every call made without an
        // explicit one.
        return getTpiSettings().getApikey();
    }

    /**
     * Sending and reading are the only points that fail as 5404, logged at INFO. An HTTP error
     * status is not an exception here; callers check it with isSuccess.
     */
    private OpManagerResponse execute(HttpRequestBase request) throws TPIException {
        try {
            return OpManagerResponse.read(getHttpClient().execute(request));
        } catch (Exception ex) {
            getTpilogerr().log(Level.INFO, "Unable to reach the help desk " + request.getURI() + " : " + ex);
            throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("connection_err"), 5404);
        }
    }

    /** Posts an operation of the v1/MSP/CMDB APIs; answers the body. */
    private String operation(String url, String operationName, String technicianKey, String inputData) throws TPIException {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("OPERATION_NAME", operationName));
        fields.add(new BasicNameValuePair("TECHNICIAN_KEY", technicianKey));
        // JSON is always requested, so even CMDB answers are parsed as JSON by cmdbResult.
        fields.add(new BasicNameValuePair("format", "json"));
        // INPUT_DATA is left out entirely when there is no input.
        if (inputData != null) {
            fields.add(new BasicNameValuePair("INPUT_DATA", inputData));
        }
        HttpPost post = new HttpPost(url);
        try {
            post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
        } catch (Exception ex) {
            throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("unexpected_error"), 7020);
        }
        OpManagerResponse response = execute(post);
        // A non-success HTTP status becomes gen_err 7020, and the body is logged for diagnosis.
        if (!response.isSuccess()) {
            getTpilogerr().log(Level.INFO, "Help desk answered " + response.getStatusLine() + " to " + operationName + " : " + response.getContent());
            throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("gen_err"), 7020);
        }
        return response.getContent();
    }

    /** A v1/MSP operation whose answer must say Success; answers its operation object. */
    private JSONObject v1(String url, String operationName, String technicianKey, JSONObject details) throws TPIException {
        // The details are wrapped as {"operation":{"details":...}}; for example, {"status":"Open"}
        // is sent as {"operation":{"details":{"status":"Open"}}}.
        String input = details == null ? null : new JSONObject().put("operation", new JSONObject().put("details", details)).toString();
        String content = operation(url, operationName, technicianKey, input);
        JSONObject operation;
        try {
            // A body that is not JSON, or has no operation object, becomes unexpected_error 7020.
            operation = new JSONObject(content).getJSONObject("operation");
        } catch (Exception ex) {
            getTpilogerr().log(Level.INFO, "Unexpected answer to " + operationName + " : " + content);
            throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("unexpected_error"), 7020);
        }
        JSONObject result = operation.optJSONObject("result");
        // The status is compared ignoring case. A missing result gives gen_err; otherwise the
        // server's own message is used, which may be empty.
        if (result == null || !"Success".equalsIgnoreCase(result.optString("status"))) {
            String message = result == null ? (String) TPIConstants.SDP_ERROR_CODES.get("gen_err") : result.optString("message");
            getTpilogerr().log(Level.INFO, operationName + " failed : " + content);
            throw new TPIException(message, 7020);
        }
        return operation;
    }

    /** The Details of a v1 answer as records. */
    private static TPIModelList<SDPRecord> records(JSONObject operation) {
        TPIModelList<SDPRecord> list = new TPIModelList<SDPRecord>();
        // The capitalized Details key is checked first and the lower-case one second. An array
        // gives one record per element, a single object gives one record, and anything else gives
        // an empty list.
        Object details = operation.has("Details") ? operation.get("Details") : operation.opt("details");
        if (details instanceof JSONArray) {
            JSONArray array = (JSONArray) details;
            for (int i = 0; i < array.length(); i++) {
                list.add(new SDPRecord(array.getJSONObject(i)));
            }
        } else if (details instanceof JSONObject) {
            list.add(new SDPRecord((JSONObject) details));
        }
        return list;
    }

    /**
     * Like records, but only the first element of an array is used. When no details are present,
     * an empty object is returned so callers can read optional fields directly.
     */
    private static JSONObject details(JSONObject operation) {
        Object details = operation.has("Details") ? operation.get("Details") : operation.opt("details");
        if (details instanceof JSONArray) {
            return ((JSONArray) details).optJSONObject(0);
        }
        return details instanceof JSONObject ? (JSONObject) details : new JSONObject();
    }

    /** A v3 call; answers the body as JSON. A refused call is 7020 with the server's message. */
    private JSONObject v3(HttpRequestBase request, String technicianKey) throws TPIException {
        // The v3 API takes the technician key in the authtoken header, not as a form field.
        request.setHeader("authtoken", technicianKey);
        request.setHeader("Accept", "application/json");
        OpManagerResponse response = execute(request);
        JSONObject object;
        try {
            // A body that cannot be parsed becomes an empty object, so the error path below still
            // works; on success that empty object is what gets returned.
            object = new JSONObject(response.getContent());
        } catch (Exception ex) {
            object = new JSONObject();
        }
        if (!response.isSuccess()) {
            String message = (String) TPIConstants.SDP_ERROR_CODES.get("gen_err");
            JSONObject status = object.optJSONObject("response_status");
            // The first message of response_status.messages is used when there is one; otherwise
            // the default gen_err text.
            if (status != null && status.optJSONArray("messages") != null && status.getJSONArray("messages").length() > 0) {
                message = status.getJSONArray("messages").getJSONObject(0).optString("message", message);
            }
            getTpilogerr().log(Level.INFO, "Help desk answered " + response.getStatusLine() + " to " + request.getURI() + " : " + response.getContent());
            throw new TPIException(message, 7020);
        }
        return object;
    }

    /**
     * On a GET the input travels as the input_data query parameter. A URI that cannot be built
     * becomes 7020, while a TPIException from v3 passes through unchanged.
     */
    private JSONObject v3Get(String url, String path, String technicianKey, JSONObject input) throws TPIException {
        try {
            URIBuilder builder = new URIBuilder(base(url) + "/api/v3/" + path);
            if (input != null) {
                builder.addParameter("input_data", input.toString());
            }
            return v3(new HttpGet(builder.build()), technicianKey);
        } catch (TPIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("unexpected_error"), 7020);
        }
    }

    private JSONObject v3Send(boolean put, String url, String path, String technicianKey, JSONObject input) throws TPIException {
        // The flag picks PUT or POST. The input must not be null: its toString runs inside the try
        // below, so a null input surfaces as 7020.
        HttpRequestBase request = put ? new HttpPut(base(url) + "/api/v3/" + path) : new HttpPost(base(url) + "/api/v3/" + path);
        try {
            List<NameValuePair> fields = new ArrayList<NameValuePair>();
            fields.add(new BasicNameValuePair("input_data", input.toString()));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(fields, "UTF-8");
            if (put) {
                ((HttpPut) request).setEntity(entity);
            } else {
                ((HttpPost) request).setEntity(entity);
            }
        } catch (Exception ex) {
            throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("unexpected_error"), 7020);
        }
        return v3(request, technicianKey);
    }

    /** The records of a v3 list answer (e.g. "categories"). */
    private static TPIModelList<SDPRecord> v3Records(JSONObject object, String name) {
        // A missing or non-array field gives an empty list.
        TPIModelList<SDPRecord> list = new TPIModelList<SDPRecord>();
        JSONArray array = object.optJSONArray(name);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(new SDPRecord(array.getJSONObject(i)));
            }
        }
        return list;
    }

    private static JSONObject listInfo(String field, String value) {
        // Each list asks for at most 1000 rows in one call. listInfo("category", "5") adds
        // {"field":"category","condition":"is","value":{"id":"5"}} as the search criteria.
        JSONObject listInfo = new JSONObject().put("row_count", 1000);
        if (field != null) {
            listInfo.put("search_criteria", new JSONObject().put("field", field).put("condition", "is").put("value", new JSONObject().put("id", value)));
        }
        return new JSONObject().put("list_info", listInfo);
    }

    private static void put(JSONObject object, String name, Object value) {
        // Only null and "" are skipped, so values such as 0 or false are still sent.
        if (value != null && !"".equals(value)) {
            object.put(name, value);
        }
    }

    // ------------------------------------------------------------------ server

    /** The help desk's build number (v1 server details). */
    public String getSDPVersion(String url, String technicianKey) throws TPIException {
        // A missing buildnumber gives "".
        JSONObject details = details(v1(base(url) + "/sdpapi/server", "GET_SERVER_DETAILS", technicianKey, null));
        return String.valueOf(details.opt("buildnumber") == null ? "" : details.get("buildnumber"));
    }

    /** The MSP edition's build number. */
    public String getSDPMSPVersion(String url, String technicianKey) throws TPIException {
        JSONObject details = details(v1(base(url) + "/api/json/server", "GET_SERVER_DETAILS", technicianKey, null));
        return String.valueOf(details.opt("buildnumber") == null ? "" : details.get("buildnumber"));
    }

    /**
     * Same as getSDPMSPVersion.
     */
    public String getSdpMspVersion(String url, String technicianKey) throws TPIException {
        return getSDPMSPVersion(url, technicianKey);
    }

    /** The login name of the technician the key belongs to. */
    public String getUserNameForAPIKey(String url, String technicianKey) throws TPIException {
        // Calls technicians/me and answers login_name if present, else name, else "".
        JSONObject object = v3Get(url, "technicians/me", technicianKey, null);
        JSONObject technician = object.optJSONObject("technician");
        return technician == null ? "" : technician.optString("login_name", technician.optString("name", ""));
    }

    /** The applications the help desk has associated with it (associated_applications). */
    public JSONObject getAssociatedApplications(String url, String technicianKey) throws TPIException {
        return v3Get(url, "associated_applications", technicianKey, null);
    }

    // ------------------------------------------------------------------ v1 requests

    private static JSONObject requestDetails(SDPRequest request) {
        // Shared by the v1 and MSP add calls. accountname and sitename are sent only when set,
        // which only MSP callers do.
        JSONObject details = new JSONObject();
        put(details, "requester", request.getRequester());
        put(details, "subject", request.getSubject());
        put(details, "description", request.getDescription());
        put(details, "category", request.getCategory());
        put(details, "subcategory", request.getSubcategory());
        put(details, "item", request.getItem());
        put(details, "technician", request.getTechnician());
        put(details, "group", request.getGroup());
        put(details, "priority", request.getPriority());
        put(details, "accountname", request.getAccountName());
        put(details, "sitename", request.getSiteName());
        return details;
    }

    private static Long workOrderId(JSONObject operation) {
        JSONObject details = details(operation);
        // The upper-case key is tried first. A number or a string both pass through
        // String.valueOf, so 1234 and "1234" both give 1234L, while an answer without the key
        // gives null.
        Object id = details.has("WORKORDERID") ? details.get("WORKORDERID") : details.opt("workorderid");
        return id == null ? null : Long.valueOf(String.valueOf(id));
    }

    /** Raises a request; answers it with the help desk's id. */
    public SDPRequest addRequest(SDPRequest request) throws TPIException {
        // The help desk's ID is written back into the request that was passed in, or null if the
        // answer had none.
        request.setwoId(workOrderId(v1(base(url()) + "/sdpapi/request", "ADD_REQUEST", key(), requestDetails(request))));
        return request;
    }

    /**
     * Any refusal, including a request that no longer exists, answers false. 5404 is rethrown so
     * that an unreachable server is not mistaken for a deleted request.
     */
    public boolean isrequestPresent(Long woID) throws TPIException {
        try {
            v1(base(url()) + "/sdpapi/request/" + woID, "GET_REQUEST", key(), null);
            return true;
        } catch (TPIException ex) {
            if (ex.getErrorCode().intValue() == 5404) {
                throw ex;
            }
            return false;
        }
    }

    /** The request with isClosed set from its status on the help desk. */
    public SDPRequest checkrequestClosed(SDPRequest request) throws TPIException {
        JSONObject details = details(v1(base(url()) + "/sdpapi/request/" + request.getwoId(), "GET_REQUEST", key(), null));
        // The upper-case STATUS key is read first, then status. Both "Closed" and "Resolved" count
        // as closed.
        String status = details.optString("STATUS", details.optString("status", ""));
        request.setStatus(status);
        request.setisClosed("Closed".equalsIgnoreCase(status) || "Resolved".equalsIgnoreCase(status));
        return request;
    }

    public void reopenTicket(SDPRequest request, Long woID) throws TPIException {
        // Only the status is sent, set to Open.
        v1(base(url()) + "/sdpapi/request/" + woID, "EDIT_REQUEST", key(), new JSONObject().put("status", "Open"));
    }

    /** Adds the notes text as a note of the request. */
    public void updateRequest(SDPNotes notes) throws TPIException {
        // isPublic is sent as the string "false".
        JSONObject note = new JSONObject().put("isPublic", "false").put("notesText", notes.getNotesText());
        v1(base(url()) + "/sdpapi/request/" + notes.getWoID() + "/notes", "ADD_NOTE", key(), new JSONObject().put("notes", new JSONObject().put("note", note)));
    }

    /** Closes the request; answers the help desk's answer. */
    public String closeRequest(SDPRequest request) throws TPIException {
        // A null description is sent as "", so closeComment is always present.
        JSONObject details = new JSONObject().put("closeAccepted", "Accepted").put("closeComment", request.getDescription() == null ? "" : request.getDescription());
        return v1(base(url()) + "/sdpapi/request/" + request.getwoId(), "CLOSE_REQUEST", key(), details).toString();
    }

    public SDPRequest updateRequestStatus(Long woID, String status) throws TPIException {
        // The status comes from the answer's details, falling back to the status that was
        // requested.
        JSONObject details = details(v1(base(url()) + "/sdpapi/request/" + woID, "EDIT_REQUEST", key(), new JSONObject().put("status", status)));
        SDPRequest request = new SDPRequest();
        request.setwoId(woID);
        request.setStatus(details.optString("STATUS", status));
        return request;
    }

    public TPIModelList<SDPRecord> getCategoryList() throws TPIException {
        return records(v1(base(url()) + "/sdpapi/admin/category", "GET_ALL", key(), null));
    }

    public TPIModelList<SDPRecord> getPriorityList() throws TPIException {
        return records(v1(base(url()) + "/sdpapi/admin/priority", "GET_ALL", key(), null));
    }

    public TPIModelList<SDPRecord> getgrpTechList(SDPInputObject input) throws TPIException {
        return records(v1(base(url()) + "/sdpapi/admin/supportgroup", "GET_ALL", key(), null));
    }

    public TPIModelList<SDPRecord> getSubCategory(SDPCategory category) throws TPIException {
        return records(v1(base(url()) + "/sdpapi/admin/subcategory/category/" + category.getId(), "GET_ALL", key(), null));
    }

    public TPIModelList<SDPRecord> getItem(SDPSubCategory subCategory) throws TPIException {
        return records(v1(base(url()) + "/sdpapi/admin/item/subcategory/" + subCategory.getId(), "GET_ALL", key(), null));
    }

    public TPIModelList<SDPRecord> getTechnician(SDPInputObject input) throws TPIException {
        // The groupid comes from input_data. An empty or missing value lists every technician
        // instead of one group's.
        String groupId = input.getInput_data().optString("groupid", "");
        String path = groupId.equals("") ? "/sdpapi/admin/technician" : "/sdpapi/admin/technician/supportgroup/" + groupId;
        return records(v1(base(url()) + path, "GET_ALL", key(), null));
    }

    /** The statuses of the help desk (input as given by the caller). */
    public JSONArray getAllStatus(JSONObject input, String url, String technicianKey) throws TPIException {
        // The records are collected into a JSONArray. The third argument, which merges partial
        // arrays, only matters for a parallel stream.
        return records(v1(base(url) + "/sdpapi/admin/status", "GET_ALL", technicianKey, input)).stream()
            .map(SDPRecord::toJSONObject).collect(JSONArray::new, JSONArray::put, (a, b) -> b.forEach(a::put));
    }

    // ------------------------------------------------------------------ v3 requests

    private static JSONObject named(String name) {
        return new JSONObject().put("name", name);
    }

    /**
     * Each lookup field is sent as {"name":...}, so category "Network" becomes
     * "category":{"name":"Network"}, while status is sent by ID. The requester is added whenever
     * it is non-null, even if empty, whereas the other fields skip "".
     */
    private static JSONObject v3Request(SDPV3Request request) {
        JSONObject object = new JSONObject();
        put(object, "subject", request.getSubject());
        put(object, "description", request.getDescription());
        if (request.getRequester() != null) {
            object.put("requester", named(request.getRequester()));
        }
        for (String[] field : new String[][] {{"category", request.getCategory()}, {"subcategory", request.getSubcategory()}, {"item", request.getItem()},
                {"technician", request.getTechnician()}, {"group", request.getGroup()}, {"priority", request.getPriority()}}) {
            if (field[1] != null && !field[1].equals("")) {
                object.put(field[0], named(field[1]));
            }
        }
        if (request.getStatus() != null && !request.getStatus().equals("")) {
            object.put("status", new JSONObject().put("id", request.getStatus()));
        }
        return new JSONObject().put("request", object);
    }

    /** Raises a request; answers it with the help desk's id. */
    public SDPV3Request addV3Request(SDPV3Request request) throws TPIException {
        // Posted to requests; the new ID is read from request.id of the answer when present.
        JSONObject object = v3Send(false, url(), "requests", key(), v3Request(request));
        JSONObject added = object.optJSONObject("request");
        if (added != null && added.has("id")) {
            request.setWoId(Long.valueOf(String.valueOf(added.get("id"))));
        }
        return request;
    }

    /**
     * Same rule as isrequestPresent: 5404 propagates and any other refusal answers false.
     */
    public boolean isV3requestPresent(Long woID) throws TPIException {
        try {
            return v3Get(url(), "requests/" + woID, key(), null).has("request");
        } catch (TPIException ex) {
            if (ex.getErrorCode().intValue() == 5404) {
                throw ex;
            }
            return false;
        }
    }

    /** The request with isClosed set when its status is the given closed status. */
    public SDPV3Request checkV3requestClosed(SDPV3Request request, String closedStatusId) throws TPIException {
        JSONObject object = v3Get(url(), "requests/" + request.getWoId(), key(), null).optJSONObject("request");
        JSONObject status = object == null ? null : object.optJSONObject("status");
        boolean closed = false;
        if (status != null) {
            // IDs are compared as strings. Without a status the request is marked open and its
            // status is left unchanged.
            closed = String.valueOf(status.opt("id")).equals(closedStatusId) || "Closed".equalsIgnoreCase(status.optString("name"));
            request.setStatus(status.optString("name"));
        }
        request.setisClosed(closed);
        return request;
    }

    public void reopenV3Ticket(SDPV3Request request, Long woID) throws TPIException {
        // The whole request is sent with PUT, so the new status is whatever ID request.getStatus()
        // holds, which v3Request sends as status.id.
        v3Send(true, url(), "requests/" + woID, key(), v3Request(request));
    }

    /** Adds a note to the request. */
    public void updateV3Request(SDPV3Notes notes, Long woID, long sdpVersion) throws TPIException {
        // The note is hidden from the requester.
        JSONObject note = new JSONObject().put("description", notes.getDescription()).put("show_to_requester", false);
        v3Send(false, url(), "requests/" + woID + "/notes", key(), new JSONObject().put("note", note));
    }

    /** Closes the request; answers the help desk's answer. */
    public String closeV3Request(Long woID) throws TPIException {
        // The close is a PUT to requests/{id}/close with requester_ack_resolution set to true.
        return v3Send(true, url(), "requests/" + woID + "/close", key(),
            new JSONObject().put("request", new JSONObject().put("closure_info", new JSONObject().put("requester_ack_resolution", true)))).toString();
    }

    public TPIModelList<SDPStatus> getAllStatusV3(String url, String technicianKey) throws TPIException {
        TPIModelList<SDPStatus> list = new TPIModelList<SDPStatus>();
        // Asks for up to 1000 statuses and keeps their id, name and internal_name.
        for (SDPRecord record : v3Records(v3Get(url, "statuses", technicianKey, listInfo(null, null)), "statuses")) {
            JSONObject object = record.toJSONObject();
            SDPStatus status = new SDPStatus();
            status.setId(String.valueOf(object.opt("id")));
            status.setName(object.optString("name"));
            status.setInternalName(object.optString("internal_name"));
            list.add(status);
        }
        return list;
    }

    public TPIModelList<SDPRecord> getAllCategoriesV3() throws TPIException {
        return v3Records(v3Get(url(), "categories", key(), listInfo(null, null)), "categories");
    }

    public TPIModelList<SDPRecord> getAllSubcategoriesV3(String categoryId) throws TPIException {
        return v3Records(v3Get(url(), "subcategories", key(), listInfo("category", categoryId)), "subcategories");
    }

    public TPIModelList<SDPRecord> getAllItemsV3(String subCategoryId) throws TPIException {
        return v3Records(v3Get(url(), "items", key(), listInfo("subcategory", subCategoryId)), "items");
    }

    public TPIModelList<SDPRecord> getAllPriorityV3() throws TPIException {
        return v3Records(v3Get(url(), "priorities", key(), listInfo(null, null)), "priorities");
    }

    public TPIModelList<SDPRecord> getAllTechniciansV3(String groupId) throws TPIException {
        // A null or empty group lists every technician; otherwise the list is filtered on
        // support_groups.
        JSONObject input = groupId == null || groupId.equals("") ? listInfo(null, null) : listInfo("support_groups", groupId);
        return v3Records(v3Get(url(), "technicians", key(), input), "technicians");
    }

    public TPIModelList<SDPRecord> getV3Technician(SDPV3Technician technician) throws TPIException {
        return getAllTechniciansV3(technician.getGroupId());
    }

    // ------------------------------------------------------------------ MSP requests

    public SDPRequest addMSPRequest(SDPRequest request) throws TPIException {
        // Uses the stored server URL and key.
        return addMSPRequest(request, url(), key());
    }

    public SDPRequest addMSPRequest(SDPRequest request, String url, String technicianKey) throws TPIException {
        request.setwoId(workOrderId(v1(base(url) + "/api/json/request", "ADD_REQUEST", technicianKey, requestDetails(request))));
        return request;
    }

    /**
     * Same rule as isrequestPresent, against the MSP path.
     */
    public boolean isMSPRequestPresent(SDPRequest request) throws TPIException {
        try {
            v1(base(url()) + "/api/json/request/" + request.getwoId(), "GET_REQUEST", key(), null);
            return true;
        } catch (TPIException ex) {
            if (ex.getErrorCode().intValue() == 5404) {
                throw ex;
            }
            return false;
        }
    }

    /** The request as the help desk holds it (status, created by). */
    public SDPRequest getMSPRequestDetails(long woID) throws TPIException {
        JSONObject details = details(v1(base(url()) + "/api/json/request/" + woID, "GET_REQUEST", key(), null));
        SDPRequest request = new SDPRequest();
        request.setwoId(woID);
        // The upper-case keys are read first and the lower-case ones second; a missing value
        // becomes "".
        request.setStatus(details.optString("STATUS", details.optString("status", "")));
        request.setCreatedBy(details.optString("CREATEDBY", details.optString("createdby", "")));
        return request;
    }

    public SDPRequest checkMSPrequestClosed(SDPRequest request) throws TPIException {
        String status = getMSPRequestDetails(request.getwoId()).getStatus();
        request.setStatus(status);
        // Besides Closed and Resolved, the caller's own close status also counts, compared
        // ignoring case.
        request.setisClosed("Closed".equalsIgnoreCase(status) || "Resolved".equalsIgnoreCase(status)
            || (request.getCloseStatus() != null && request.getCloseStatus().equalsIgnoreCase(status)));
        return request;
    }

    public void reopenMSPTicket(SDPRequest request, Long woID) throws TPIException {
        v1(base(url()) + "/api/json/request/" + woID, "EDIT_REQUEST", key(), new JSONObject().put("status", "Open"));
    }

    public void updateMSPRequest(SDPNotes notes) throws TPIException {
        JSONObject note = new JSONObject().put("isPublic", "false").put("notesText", notes.getNotesText());
        v1(base(url()) + "/api/json/request/" + notes.getWoID() + "/notes", "ADD_NOTE", key(), new JSONObject().put("notes", new JSONObject().put("note", note)));
    }

    public String closeMSPRequest(SDPRequest request) throws TPIException {
        JSONObject details = new JSONObject().put("closeAccepted", "Accepted").put("closeComment", request.getDescription() == null ? "" : request.getDescription());
        return v1(base(url()) + "/api/json/request/" + request.getwoId(), "CLOSE_REQUEST", key(), details).toString();
    }

    public TPIModelList<SDPMSPAccount> getMSPAccounts(String url, String technicianKey) throws TPIException {
        TPIModelList<SDPMSPAccount> accounts = new TPIModelList<SDPMSPAccount>();
        for (SDPRecord record : records(v1(base(url) + "/api/json/admin/account", "GET_ALL", technicianKey, null))) {
            JSONObject object = record.toJSONObject();
            SDPMSPAccount account = new SDPMSPAccount();
            // An account with neither ACCOUNTID nor accountid makes parseLong throw
            // NumberFormatException.
            account.setAccountId(Long.parseLong(String.valueOf(object.opt("ACCOUNTID") == null ? object.opt("accountid") : object.opt("ACCOUNTID"))));
            account.setAccountName(object.optString("ACCOUNTNAME", object.optString("accountname")));
            accounts.add(account);
        }
        return accounts;
    }

    public TPIModelList<SDPMSPSite> getMSPSites(String url, String technicianKey, String accountName) throws TPIException {
        TPIModelList<SDPMSPSite> sites = new TPIModelList<SDPMSPSite>();
        // The sites are limited to the named account through accountname in the input.
        for (SDPRecord record : records(v1(base(url) + "/api/json/admin/site", "GET_ALL", technicianKey, new JSONObject().put("accountname", accountName)))) {
            JSONObject object = record.toJSONObject();
            Object id = object.opt("SITEID") == null ? object.opt("siteid") : object.opt("SITEID");
            sites.add(new SDPMSPSite(Long.parseLong(String.valueOf(id)), object.optString("SITENAME", object.optString("sitename"))));
        }
        return sites;
    }

    private TPIModelList<SDPRecord> mspList(String path, JSONObject input) throws TPIException {
        return records(v1(base(url()) + "/api/json/admin/" + path, "GET_ALL", key(), input));
    }

    /**
     * When both names are null or empty this gives an empty object, which v1 still sends as
     * {"operation":{"details":{}}}.
     */
    private static JSONObject mspInput(String accountName, String siteName) {
        JSONObject input = new JSONObject();
        put(input, "accountname", accountName);
        put(input, "sitename", siteName);
        return input;
    }

    public TPIModelList<SDPRecord> getMSPCategories(String accountName, String siteName) throws TPIException {
        return mspList("category", mspInput(accountName, siteName));
    }

    public TPIModelList<SDPRecord> getMSPSubCategories(String accountName, String siteName, String categoryName) throws TPIException {
        JSONObject input = mspInput(accountName, siteName);
        put(input, "category", categoryName);
        return mspList("subcategory", input);
    }

    public TPIModelList<SDPRecord> getMSPItems(String accountName, String siteName, String subCategory) throws TPIException {
        JSONObject input = mspInput(accountName, siteName);
        put(input, "subcategory", subCategory);
        return mspList("item", input);
    }

    public TPIModelList<SDPRecord> getMSPGroups(String accountName, String siteName) throws TPIException {
        return mspList("supportgroup", mspInput(accountName, siteName));
    }

    public TPIModelList<SDPRecord> getMSPTechnicians(String accountName, String siteName, String group) throws TPIException {
        JSONObject input = mspInput(accountName, siteName);
        put(input, "supportgroup", group);
        return mspList("technician", input);
    }

    public TPIModelList<SDPRecord> getMSPPriorities() throws TPIException {
        // A null input sends no INPUT_DATA at all.
        return mspList("priority", null);
    }

    public TPIModelList<SDPRecord> getMSPStatus() throws TPIException {
        return mspList("status", null);
    }

    public TPIModelList<SDPRecord> getMSPCategory(SDPInputObject input) throws TPIException {
        // The caller's input_data is passed through unchanged.
        return mspList("category", input.getInput_data());
    }

    public TPIModelList<SDPRecord> getMSPPriority(SDPInputObject input) throws TPIException {
        return mspList("priority", input.getInput_data());
    }

    public TPIModelList<SDPRecord> getMSPGroups(SDPInputObject input) throws TPIException {
        return mspList("supportgroup", input.getInput_data());
    }

    public TPIModelList<SDPRecord> getMSPSubCategory(SDPInputObject input) throws TPIException {
        return mspList("subcategory", input.getInput_data());
    }

    public TPIModelList<SDPRecord> getMSPItem(SDPInputObject input) throws TPIException {
        return mspList("item", input.getInput_data());
    }

    public TPIModelList<SDPRecord> getMSPTechnician(SDPInputObject input) throws TPIException {
        return mspList("technician", input.getInput_data());
    }

    // ------------------------------------------------------------------ CMDB

    /** A CMDB operation with XML input; answers the body (API.response.operation.result). */
    private String cmdb(String url, String path, String operationName, String technicianKey, String xml) throws TPIException {
        // Goes through operation, so the XML travels in INPUT_DATA with format=json, and an HTTP
        // failure becomes gen_err 7020.
        return operation(base(url) + "/api/cmdb/" + path, operationName, technicianKey, xml);
    }

    /**
     * Any missing level or a non-JSON body gives an empty object, which cmdbSuccess then treats as
     * a failure.
     */
    private static JSONObject cmdbResult(String content) {
        try {
            return new JSONObject(content).getJSONObject("API").getJSONObject("response").getJSONObject("operation");
        } catch (Exception ex) {
            return new JSONObject();
        }
    }

    private static boolean cmdbSuccess(JSONObject operation) {
        JSONObject result = operation.optJSONObject("result");
        // Either statuscode 200 or a status of Success counts as success.
        return result != null && (result.optInt("statuscode") == 200 || "Success".equalsIgnoreCase(result.optString("status")));
    }

    /** Adds the CI type (or sub type); answers it with added set. */
    public SDPAddCategory addSDPCategory(SDPAddCategory category, String url, String technicianKey) throws TPIException {
        StringBuilder xml = new StringBuilder("<API version='1.0'><citype><name>").append(category.getName()).append("</name>");
        if (category.isSubType() && category.getParentType() != null) {
            xml.append("<parent>").append(category.getParentType()).append("</parent>");
        }
        xml.append("</citype></API>");
        // A failed add does not throw; it is reported only through the added flag.
        category.setAdded(cmdbSuccess(cmdbResult(cmdb(url, "citype", "add", technicianKey, xml.toString()))));
        return category;
    }

    /** The CI types of the CMDB. */
    public JSONObject getAllCategories(String url, String technicianKey) throws TPIException {
        // A body that is not JSON throws org.json's JSONException out of this method, since it is
        // not caught here.
        return new JSONObject(cmdb(url, "citype", "read", technicianKey, "<API version='1.0'><citype><name>All</name></citype></API>"));
    }

    /** Adds attributes to a CI type. */
    public JSONObject addAttributesCI(SDPAssetAttributes attributes, String url, String technicianKey) throws TPIException {
        return new JSONObject(cmdb(url, "ciattributes", "add", technicianKey, attributes.toXMLString()));
    }

    /** The attributes of a CI type. */
    public JSONObject getCITypeFields(String ciType, String url, String technicianKey) throws TPIException {
        return new JSONObject(cmdb(url, "ciattributes", "read", technicianKey, "<API version='1.0'><citype><name>" + ciType + "</name></citype></API>"));
    }

    /**
     * Shared by addCI, updateCI and deleteCI; the asset's XML is the input for all three.
     */
    private SDPAssetRecord ciOperation(SDPAssetRecord asset, String operationName, String url, String technicianKey) throws TPIException {
        String content = cmdb(url, "ci", operationName, technicianKey, asset.toXMLString());
        JSONObject operation = cmdbResult(content);
        if (!cmdbSuccess(operation)) {
            // The CMDB's own status code and message (e.g. 3016, invalid columns) reach the caller.
            getTpilogerr().log(Level.INFO, "CMDB " + operationName + " of " + asset.getCiName() + " failed : " + content);
            JSONObject result = operation.optJSONObject("result");
            // A result of {"statuscode":3016,"message":"m"} throws TPIException("m", 3016).
            // Without a result, the code is 7020 and the message is update_failure.
            int code = result == null ? 7020 : result.optInt("statuscode", 7020);
            String message = result == null ? (String) TPIConstants.SDP_ERROR_CODES.get("update_failure") : result.optString("message", (String) TPIConstants.SDP_ERROR_CODES.get("update_failure"));
            throw new TPIException(message, code);
        }
        JSONObject details = operation.optJSONObject("Details");
        // A CIId in the answer is copied onto the asset as a string.
        if (details != null && details.has("CIId")) {
            asset.setCiId(String.valueOf(details.get("CIId")));
        }
        return asset;
    }

    public SDPAssetRecord addCI(SDPAssetRecord asset, String url, String technicianKey) throws TPIException {
        return ciOperation(asset, "add", url, technicianKey);
    }

    public SDPAssetRecord updateCI(SDPAssetRecord asset, String url, String technicianKey) throws TPIException {
        return ciOperation(asset, "update", url, technicianKey);
    }

    public SDPAssetRecord deleteCI(SDPAssetRecord asset, String url, String technicianKey) throws TPIException {
        ciOperation(asset, "delete", url, technicianKey);
        // Reached only when ciOperation succeeded, because it throws on failure.
        asset.setDeleted(true);
        return asset;
    }

    /** The CMDB's answer to reading the CI of that name. */
    public String isCIPresent(String ciName, String url, String technicianKey) throws TPIException {
        // Searches every CI type for a CI Name equal to ciName and returns the raw answer for the
        // caller to inspect.
        return cmdb(url, "ci", "read", technicianKey, "<API version='1.0'><citype><name>All</name><criterias><criteria><parameter><name compOperator='IS'>CI Name</name><value>"
            + ciName + "</value></parameter></criteria></criterias></citype></API>");
    }

    public String isCIPresentInMSP(SDPAssetRecord asset, String url, String technicianKey) throws TPIException {
        // The asset's own XML serves as the read criteria.
        return cmdb(url, "ci", "read", technicianKey, asset.toXMLString());
    }
}
