package com.adventnet.me.opmanager.service.tpiservice.api;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The help desk's v1 request API (SERVER_URL/sdpapi/request, OPERATION_NAME, TECHNICIAN_KEY and
 * INPUT_DATA as form fields, JSON answers).
 */
public class SDPAPIHandler
{
    /** Posts an operation of the v1 API; answers the status line and body. Not reaching the server is error 5404. */
    static OpManagerResponse callOperation(CloseableHttpClient client, String url, String operationName, String technicianKey, String inputData) throws TPIException {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("OPERATION_NAME", operationName));
        fields.add(new BasicNameValuePair("TECHNICIAN_KEY", technicianKey));
        fields.add(new BasicNameValuePair("format", "json"));
        if (inputData != null) {
            fields.add(new BasicNameValuePair("INPUT_DATA", inputData));
        }
        HttpPost post;
        try {
            post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
        } catch (Exception ex) {
            throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("connection_err"), 5404);
        }
        return execute(client, post);
    }

    /** Sends the request; answers the status line and body. Not reaching the server is error 5404. */
    static OpManagerResponse execute(CloseableHttpClient client, HttpRequestBase request) throws TPIException {
        try {
            return OpManagerResponse.read(client.execute(request));
        } catch (Exception ex) {
            throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("connection_err"), 5404);
        }
    }

    static String base(String serverUrl) {
        return serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
    }

    /** Raises the test request (object: operation/details) to prove the key can write requests. */
    public static OpManagerResponse canConnect(CloseableHttpClient client, JSONObject object, String serverUrl, String technicianKey, String productName) throws TPIException {
        return callOperation(client, base(serverUrl) + "/sdpapi/request", "ADD_REQUEST", technicianKey, object.toString());
    }

    public static OpManagerResponse deleteRequest(CloseableHttpClient client, Long woID, String serverUrl, String technicianKey) throws TPIException {
        return callOperation(client, base(serverUrl) + "/sdpapi/request/" + woID, "DELETE_REQUEST", technicianKey, null);
    }
}
