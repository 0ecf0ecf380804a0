/*
 * Sends form POSTs to the help desk servlets. Each public method builds its operation fields, and
 * post adds the operation name and the stored SDPSERVLETAPI credentials, sends the form and
 * returns the reply text. addRequest and addAsset also pull an ID out of the XML reply with
 * valueOf and record it through SDPDao. Both a missing configuration and a failed call become
 * TPIException 5404.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.service;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The help desk's servlet API (product SDPSERVLETAPI): requests through SERVER_URL/servlets/RequestServlet
 * and assets through SERVER_URL/servlets/AssetServlet, the operation and the user name and password
 * of the settings as form fields; answers the servlet's reply text.
 */
public class SDPServletService
{
    /**
     * One client is shared by every call, and each response is closed after it is read so the
     * client can reuse its connection.
     */
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();

    private static String post(String servlet, String operation, List<NameValuePair> fields) throws TPIException {
        // The settings are looked up on every call, so a change to them applies to the next
        // request.
        TPISettings settings = TPIDao.getInstance().getTPIService("SDPSERVLETAPI");
        if (settings == null) {
            throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("connection_err"), 5404);
        }
        String url = settings.getServerURL().endsWith("/") ? settings.getServerURL() : settings.getServerURL() + "/";
        List<NameValuePair> all = new ArrayList<NameValuePair>();
        // The operation and credentials go first, then the caller's fields. A field name given
        // twice is sent twice.
        all.add(new BasicNameValuePair("operation", operation));
        all.add(new BasicNameValuePair("username", settings.getUserName()));
        all.add(new BasicNameValuePair("password", settings.getPassword()));
        all.addAll(fields);
        try {
            HttpPost request = new HttpPost(url + "servlets/" + servlet);
            request.setEntity(new UrlEncodedFormEntity(all, "UTF-8"));
            CloseableHttpResponse response = HTTP_CLIENT.execute(request);
            try {
                // A reply with no body becomes "", so valueOf always receives a string. The HTTP
                // status is not checked, so an error page's text is returned like any other reply.
                return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            } finally {
                response.close();
            }
        } catch (Exception ex) {
            throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("connection_err"), 5404);
        }
    }

    /**
     * Null and empty values are skipped, so model fields that were never set are not sent at all.
     */
    private static void add(List<NameValuePair> fields, String name, String value) {
        if (value != null && !value.isEmpty()) {
            fields.add(new BasicNameValuePair(name, value));
        }
    }

    /**
     * Raises a request for the alarm; with a request already raised for it (woID) and ReopenTicket
     * true, that request is reopened and gets the description as a note instead. The new request's
     * id is remembered for the alarm.
     */
    public static String addRequest(SDPRequest reqModel, String reopenFlag, Long woID) throws TPIException {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        // parseBoolean is true only for "true" in any case; null or any other text raises a new
        // request.
        if (woID != null && Boolean.parseBoolean(reopenFlag)) {
            add(fields, "workOrderID", String.valueOf(woID));
            add(fields, "notesText", reqModel.getDescription());
            // The reopen path returns straight away and records no ID.
            return post("RequestServlet", "ReopenRequest", fields);
        }
        add(fields, "reqtemplate", "Default Request");
        add(fields, "requester", reqModel.getRequester());
        add(fields, "subject", reqModel.getSubject());
        add(fields, "description", reqModel.getDescription());
        add(fields, "category", reqModel.getCategory());
        add(fields, "subcategory", reqModel.getSubcategory());
        add(fields, "item", reqModel.getItem());
        add(fields, "priority", reqModel.getPriority());
        add(fields, "group", reqModel.getGroup());
        add(fields, "technician", reqModel.getTechnician());
        add(fields, "asset", reqModel.getSource());
        String response = post("RequestServlet", "AddRequest", fields);
        // The new request's ID is taken from the first workorderid element of the reply.
        String newId = valueOf(response, "workorderid");
        // The ID is recorded only when the reply has one and the model carries both the entity and
        // the time.
        if (newId != null && reqModel.getEntity() != null && reqModel.getTime() != null) {
            SDPDao.addReqDetailstoDB(Long.valueOf(newId), reqModel.getEntity(), reqModel.getTime());
        }
        return response;
    }

    /** Closes the alarm's request; it stays mapped to the alarm, so with ReopenTicket a later alarm reopens it. */
    public static String closeRequest(SDPRequest reqModel, String reopenFlag) throws TPIException {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        add(fields, "workOrderID", String.valueOf(reqModel.getwoId()));
        add(fields, "closeAccepted", "Accepted");
        add(fields, "closeComment", reqModel.getDescription());
        return post("RequestServlet", "CloseRequest", fields);
    }

    /** Adds (AddAsset, SaveAsset) or updates (UpdateAsset) the CI with its details. */
    public static String addAsset(SDPAssetRecord asset, String operationName, Map<String, String> additionalProps) throws TPIException {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        // The asset's own details are added first, then additionalProps, which must not be null. A
        // key present in both is sent twice.
        Properties details = asset.getAllDetailsasProperties();
        for (String key : details.stringPropertyNames()) {
            add(fields, key, details.getProperty(key));
        }
        for (Map.Entry<String, String> entry : additionalProps.entrySet()) {
            add(fields, entry.getKey(), entry.getValue());
        }
        String response = post("AssetServlet", operationName, fields);
        // Only a reply that contains an assetid updates the record. It is stored in the database
        // only when the asset carries a managed object ID.
        String ciId = valueOf(response, "assetid");
        if (ciId != null) {
            asset.setCiId(ciId);
            if (asset.getMoID() != null) {
                SDPDao.addAssetDetailinDB(asset);
            }
        }
        return response;
    }

    public static String deleteAsset(String ciName, String moID) throws TPIException {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        // Only the CI name identifies the asset to delete.
        add(fields, "name", ciName);
        return post("AssetServlet", "DeleteAsset", fields);
    }

    /** The text of the first <tag>...</tag> of the servlet's XML reply (any case), or null. */
    private static String valueOf(String response, String tag) {
        // The tags are searched in a lower-cased copy, and the positions found there are used to
        // cut the original reply.
        String lower = response.toLowerCase();
        int start = lower.indexOf("<" + tag + ">");
        int end = lower.indexOf("</" + tag + ">");
        // Covers a missing opening tag, a missing closing tag, and a closing tag that comes before
        // the opening one.
        if (start < 0 || end < start) {
            return null;
        }
        // For "<WorkOrderID>42</WorkOrderID>" and the tag "workorderid", start is 0 and end is 15,
        // so the substring runs from 0+11+2=13 to 15 and gives "42".
        String value = response.substring(start + tag.length() + 2, end).trim();
        // A value that is only whitespace counts as absent.
        return value.isEmpty() ? null : value;
    }
}
