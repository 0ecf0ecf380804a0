package com.adventnet.me.opmanager.service.tpiservice.api;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * The MSP help desk's request API (SERVER_URL/api/json/request, same form fields as the v1 API).
 */
public class SDPMSPAPIHandler
{
    public static OpManagerResponse deleteMSPRequest(CloseableHttpClient client, Long woID, String serverUrl, String technicianKey) throws TPIException {
        return SDPAPIHandler.callOperation(client, SDPAPIHandler.base(serverUrl) + "/api/json/request/" + woID, "DELETE_REQUEST", technicianKey, null);
    }
}
