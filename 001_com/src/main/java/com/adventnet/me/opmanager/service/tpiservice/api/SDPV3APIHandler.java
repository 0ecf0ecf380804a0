/*
 * Calls the help desk's v3 request API. canConnect posts a form whose input_data field wraps the
 * request JSON as {"request": ...}, and deleteRequest sends an HTTP DELETE to the request's path.
 * Both pass through execute, which adds the key and JSON Accept headers before
 * SDPAPIHandler.execute sends the call. Server URLs go through SDPAPIHandler.base first, so one
 * trailing slash is dropped and the path never starts with a double slash.
 */
package com.adventnet.me.opmanager.service.tpiservice.api;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPV3Request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The help desk's v3 request API (SERVER_URL/api/v3/requests, the key in the authtoken header,
 * input_data as a form field).
 */
public class SDPV3APIHandler
{
    private static OpManagerResponse execute(CloseableHttpClient client, HttpRequestBase request, String technicianKey) throws TPIException {
        // setHeader replaces any header of the same name rather than adding a second one; send
        // failures become error 5404 in SDPAPIHandler.execute.
        request.setHeader("authtoken", technicianKey);
        request.setHeader("Accept", "application/json");
        return SDPAPIHandler.execute(client, request);
    }

    /** Raises the test request to prove the key can write requests. */
    public static OpManagerResponse canConnect(CloseableHttpClient client, SDPV3Request request, String serverUrl, String technicianKey) throws TPIException {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("input_data", new JSONObject().put("request", request.toJSONObject()).toString()));
        HttpPost post = new HttpPost(SDPAPIHandler.base(serverUrl) + "/api/v3/requests");
        try {
            post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
        } catch (Exception ex) {
            // A failure building the form body is error 7020 (unexpected_error), whereas the v1
            // API reports it as the 5404 connection error.
            throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("unexpected_error"), 7020);
        }
        return execute(client, post, technicianKey);
    }

    /** Moves the request to the trash. */
    public static OpManagerResponse deleteRequest(String woID, CloseableHttpClient client, String technicianKey, String serverUrl) throws TPIException {
        // The argument order here (woID, client, key, URL) differs from the v1 and MSP
        // deleteRequest methods.
        return execute(client, new HttpDelete(SDPAPIHandler.base(serverUrl) + "/api/v3/requests/" + woID), technicianKey);
    }
}
