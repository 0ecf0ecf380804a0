/*
 * Talks to the cloud help desk through its v3 REST API: it raises, annotates and closes requests
 * for alarms and keeps managed objects in step with CIs of its CMDB. Every call reads the shared
 * static service, so setService must run first; it also supplies the OAuth HTTP client that all
 * calls reuse. Calls go through send (form field input_data, used for POST and PUT) or list
 * (input_data as a query parameter on GET), and both end in execute, which turns transport, parse
 * and refusal failures into TPIException. Request ids and CI ids are remembered through SDPODDao
 * so that later alarms and syncs find them.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODRequest;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPODDao;
import com.adventnet.me.opmanager.service.tpiservice.service.SDPODService;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud help desk (product SDPOD): requests raised for alarms through its v3 API
 * (SERVER_URL/app/PORTAL/api/v3), and the managed objects kept as CIs of its CMDB (SDPODCMDBMapping).
 */
public class SDPODTPIHandler implements TPIHandlerInterface {

    /**
     * Lazily created singleton; the double check under the class lock keeps concurrent first calls
     * from creating two handlers.
     */
    private static SDPODTPIHandler handle = null;
    /**
     * Static, so every handler shares the service set last.
     */
    private static SDPODService service;
    private static Logger tpilogout = Logger.getLogger("tpiservice.sdpod.out");
    private static Logger tpilogerr = Logger.getLogger("tpiservice.sdpod.err");

    public static SDPODTPIHandler getInstance() {
        if (handle == null) {
            synchronized (SDPODTPIHandler.class) {
                handle = handle == null ? new SDPODTPIHandler() : handle;
            }
        }
        return handle;
    }

    public SDPODService getService() {
        return service;
    }

    @Override
    public void setService(TPIService service) {
        // The client is built only when the service has none yet, so later calls keep the existing
        // client and its token header even if the API key has changed.
        SDPODTPIHandler.service = (SDPODService) service;
        TPISettings settings = service == null ? null : service.getTpiSettings();
        if (settings != null && SDPODTPIHandler.service.getSdpOauthClient() == null) {
            List<BasicHeader> headers = new ArrayList<BasicHeader>();
            headers.add(new BasicHeader("Authorization", "Zoho-oauthtoken " + settings.getApikey()));
            headers.add(new BasicHeader("Accept", "application/json"));
            SDPODTPIHandler.service.setSdpOauthClient(HttpClients.custom().setDefaultHeaders(headers).build());
        }
    }

    @Override
    public void setLogger(Logger tpilogout, Logger tpilogerr) {
        SDPODTPIHandler.tpilogout = tpilogout;
        SDPODTPIHandler.tpilogerr = tpilogerr;
    }

    private String getPortal() throws TPIException {
        // Gives an empty string when no OnDemandPortal property is stored.
        TPIProps portal = TPIDao.getInstance().getTPIPropValue("SDPOD", "OnDemandPortal");
        return portal == null ? "" : portal.getValue();
    }

    private String getApiURL(String portalName, String path) {
        // A trailing slash is trimmed so it is not doubled: server URL "S/", portal "p" and path
        // "requests" give "S/app/p/api/v3/requests".
        String url = service.getTpiSettings().getServerURL();
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url + "/app/" + portalName + "/api/v3/" + path;
    }

    /** Runs a v3 call with the OAuth client; answers the reply, which must carry a success status. */
    private JSONObject execute(CloseableHttpClient client, HttpRequestBase request) throws TPIException {
        String content;
        try {
            // The response is closed in the finally block even when reading the body fails; any
            // failure to reach the server or read the body becomes error 5404.
            CloseableHttpResponse response = client.execute(request);
            try {
                content = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            } finally {
                response.close();
            }
        } catch (Exception ex) {
            tpilogerr.log(Level.INFO, "Unable to reach the cloud help desk " + request.getURI() + " : " + ex);
            throw new TPIException(TPIConstants.SDP_ERROR_CODES.get("connection_err"), 5404);
        }
        JSONObject reply;
        try {
            reply = new JSONObject(content);
        } catch (Exception ex) {
            throw new TPIException(TPIConstants.SDP_ERROR_CODES.get("gen_err"), 7020);
        }
        // The help desk may send response_status as a single object or as an array; for an array
        // only the first entry is checked.
        JSONObject status = reply.optJSONObject("response_status");
        if (status == null && reply.optJSONArray("response_status") != null && reply.getJSONArray("response_status").length() > 0) {
            status = reply.getJSONArray("response_status").getJSONObject(0);
        }
        if (status == null || !"success".equalsIgnoreCase(status.optString("status"))) {
            tpilogerr.log(Level.INFO, "The cloud help desk refused " + request.getURI() + " : " + content);
            // A missing status, or any status other than "success", is a refusal; the help desk's
            // status_code, when present, goes with the exception.
            throw new TPIException(TPIConstants.SDP_ERROR_CODES.get("gen_err"), 7020, status == null ? null : String.valueOf(status.opt("status_code")));
        }
        return reply;
    }

    private JSONObject send(CloseableHttpClient client, HttpEntityEnclosingRequestBase request, JSONObject inputData) throws TPIException {
        // The JSON travels as one URL-encoded form field named input_data, not as a JSON body.
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("input_data", inputData.toString()));
        try {
            request.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
        } catch (Exception ex) {
            throw new TPIException(TPIConstants.SDP_ERROR_CODES.get("unexpected_error"), 7020);
        }
        return execute(client, request);
    }

    private JSONObject list(CloseableHttpClient client, String url, JSONObject inputData) throws TPIException {
        try {
            URIBuilder uri = new URIBuilder(url);
            // For GET the same input_data JSON becomes a query parameter; a TPIException from
            // execute is passed on unchanged so its code is kept.
            uri.addParameter("input_data", inputData.toString());
            return execute(client, new HttpGet(uri.build()));
        } catch (TPIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new TPIException(TPIConstants.SDP_ERROR_CODES.get("unexpected_error"), 7020);
        }
    }

    // ---- requests ----

    /** The request raised for the alarm (entity, create time); null when none. */
    public String getWOID(String entity, String time) throws TPIException {
        // createTime arrives as text and must parse as a long, or NumberFormatException is thrown.
        return SDPODDao.getInstance().getRequestId(entity, Long.parseLong(time));
    }

    /**
     * Raises a request for the alarm, adds the alarm's text as a note of the request already raised
     * for it, or closes that request when the alarm is cleared. A test request is not remembered.
     */
    public SDPODRequest sendRequest(String sev, Properties postProps, String woID, boolean isTestRequest) throws TPIException {
        CloseableHttpClient client = service.getSdpOauthClient();
        String portal = getPortal();
        SDPODRequest request = new SDPODRequest();
        request.setId(woID);
        // With a known request, a cleared alarm closes it and drops the stored mapping, and any
        // other severity adds the description as a note hidden from the requester.
        if (woID != null) {
            if ("Clear".equalsIgnoreCase(sev)) {
                JSONObject closure = new JSONObject().put("request", new JSONObject().put("closure_info", new JSONObject().put("closure_comments", postProps.getProperty("ticketDescription"))));
                send(client, new HttpPut(getApiURL(portal, "requests/" + woID + "/close")), closure);
                SDPODDao.getInstance().removeRequest(woID);
            } else {
                JSONObject note = new JSONObject().put("request_note", new JSONObject().put("description", postProps.getProperty("ticketDescription")).put("show_to_requester", false));
                send(client, new HttpPost(getApiURL(portal, "requests/" + woID + "/notes")), note);
            }
            return request;
        }
        // A clear with no request on record sends nothing and answers a request whose id is null.
        if ("Clear".equalsIgnoreCase(sev)) {
            return request;
        }
        JSONObject fields = new JSONObject();
        fields.put("subject", postProps.getProperty("title"));
        fields.put("description", postProps.getProperty("ticketDescription"));
        // putName leaves out blank or missing values, so only the fields the profile filled in are
        // sent.
        putName(fields, "category", postProps.getProperty("ticketCategory"));
        putName(fields, "subcategory", postProps.getProperty("ticketSubCategory"));
        putName(fields, "item", postProps.getProperty("ticketItem"));
        putName(fields, "group", postProps.getProperty("ticketGroup"));
        putName(fields, "technician", postProps.getProperty("ticketTechnician"));
        putName(fields, "priority", postProps.getProperty("ticketPriority"));
        putName(fields, "urgency", postProps.getProperty("ticketUrgency"));
        putName(fields, "impact", postProps.getProperty("ticketImpact"));
        putName(fields, "site", postProps.getProperty("siteName"));
        JSONObject reply = send(client, new HttpPost(getApiURL(portal, "requests")), new JSONObject().put("request", fields));
        // The new id is read from request.id in the reply; a reply without it throws a
        // JSONException.
        request.setId(reply.getJSONObject("request").get("id").toString());
        // The mapping is stored only for real alarms that carry both entity and createTime, so
        // that getWOID can find the request later.
        if (!isTestRequest && postProps.getProperty("entity") != null && postProps.getProperty("createTime") != null) {
            SDPODDao.getInstance().addRequest(request.getId(), postProps.getProperty("entity"), Long.parseLong(postProps.getProperty("createTime")));
        }
        return request;
    }

    private static void putName(JSONObject fields, String field, String name) {
        if (name != null && !name.isEmpty()) {
            fields.put(field, new JSONObject().put("name", name));
        }
    }

    // ---- CMDB ----

    private static String getCIType(String category) {
        // Builds the CI type segment of the URL: "Domain Controller" becomes
        // "ci_domain_controller" and "Load-Balancer" becomes "ci_load_balancer"; a null category
        // gives "ci_".
        return "ci_" + (category == null ? "" : category.toLowerCase().replace(' ', '_').replace('-', '_'));
    }

    private JSONArray findCIs(CloseableHttpClient client, String portal, String ciType, String name) throws TPIException {
        // Only the first 100 matches are asked for; without a name the search is unfiltered.
        JSONObject listInfo = new JSONObject().put("row_count", 100);
        if (name != null) {
            listInfo.put("search_fields", new JSONObject().put("name", name));
        }
        JSONObject reply = list(client, getApiURL(portal, "cmdb/" + ciType), new JSONObject().put("list_info", listInfo));
        // The CIs come back under a key equal to the CI type; a reply without that key gives an
        // empty array.
        JSONArray cis = reply.optJSONArray(ciType);
        return cis == null ? new JSONArray() : cis;
    }

    public boolean isCIPresent(String deviceName, String category) throws TPIException {
        return findCIs(service.getSdpOauthClient(), getPortal(), getCIType(category), deviceName).length() > 0;
    }

    /** Maps the managed objects that already stand in the CMDB (same name and category) to their CIs. */
    public void CMDBSyncProcess(CloseableHttpClient client, String portalName) throws TPIException {
        TopoAPI topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        try {
            for (Object node : topoApi.getNodes()) {
                ManagedObject mo = topoApi.getByName(node.toString());
                if (mo == null) {
                    continue;
                }
                Long moid = Long.valueOf(mo.getProperties().getProperty("moID"));
                // A stored CI id of 0 means the object is not mapped yet, so objects that are
                // already mapped are skipped.
                if (SDPODDao.getInstance().getCiidForMoid(moid) != 0) {
                    continue;
                }
                // CIs are matched by display name within the CI type of the object's category.
                JSONArray cis = findCIs(client, portalName, getCIType(mo.getProperties().getProperty("category")), mo.getDisplayName());
                if (cis.length() > 0) {
                    // When several CIs share the name, the first one returned is mapped.
                    SDPODDao.getInstance().addCIMapping(moid, Long.parseLong(cis.getJSONObject(0).get("id").toString()));
                }
            }
        } catch (TPIException ex) {
            // Errors from the help desk keep their own code; other failures, such as a moID that
            // is not a number, are logged and wrapped as unexpected.
            throw ex;
        } catch (Exception ex) {
            tpilogerr.log(Level.INFO, "CMDB sync with the cloud help desk failed : " + ex);
            throw new TPIException(TPIConstants.SDP_ERROR_CODES.get("unexpected_error"), 7020);
        }
    }

    /**
     * Only the name and, when known, the IP address are sent, for both adding and updating a CI.
     */
    private JSONObject getCIFields(ManagedObject mo) {
        Properties props = mo.getProperties();
        JSONObject fields = new JSONObject();
        fields.put("name", mo.getDisplayName());
        if (props.getProperty("ipAddress") != null) {
            fields.put("ip_address", props.getProperty("ipAddress"));
        }
        return fields;
    }

    public void updateCI(ManagedObject mo) throws TPIException {
        Long moid = Long.valueOf(mo.getProperties().getProperty("moID"));
        // The CI id comes from the stored mapping, so the object must have been mapped by
        // CMDBSyncProcess or bulkLoadCI.
        long ciid = SDPODDao.getInstance().getCiidForMoid(moid);
        String ciType = getCIType(mo.getProperties().getProperty("category"));
        send(service.getSdpOauthClient(), new HttpPut(getApiURL(getPortal(), "cmdb/" + ciType + "/" + ciid)), new JSONObject().put(ciType, getCIFields(mo)));
    }

    /** Adds each managed object as a CI of its category and remembers the CI. */
    public void bulkLoadCI(List<ManagedObject> mos) throws TPIException {
        CloseableHttpClient client = service.getSdpOauthClient();
        String portal = getPortal();
        for (ManagedObject mo : mos) {
            String ciType = getCIType(mo.getProperties().getProperty("category"));
            // Only TPIException is caught, so one refused CI is logged and the loop goes on with
            // the rest.
            try {
                JSONObject reply = send(client, new HttpPost(getApiURL(portal, "cmdb/" + ciType)), new JSONObject().put(ciType, getCIFields(mo)));
                // The new CI's id is read from the reply under the CI type key and stored against
                // the object's moID.
                SDPODDao.getInstance().addCIMapping(Long.valueOf(mo.getProperties().getProperty("moID")), Long.parseLong(reply.getJSONObject(ciType).get("id").toString()));
            } catch (TPIException ex) {
                tpilogout.log(Level.INFO, "Unable to add " + mo.getDisplayName() + " to the cloud help desk CMDB : " + ex.getMessage());
            }
        }
    }
}
