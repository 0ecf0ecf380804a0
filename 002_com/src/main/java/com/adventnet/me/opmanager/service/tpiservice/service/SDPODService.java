package com.adventnet.me.opmanager.service.tpiservice.service;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * The cloud help desk's service: its settings (server URL, OAuth access token as API key, portal in
 * the OnDemandPortal setting) and the HTTP client that carries the OAuth token on every call.
 */
public class SDPODService extends TPIService {

    private CloseableHttpClient sdpOauthClient;

    public SDPODService() {
        super("sdpod");
    }

    public CloseableHttpClient getSdpOauthClient() {
        return sdpOauthClient;
    }

    public void setSdpOauthClient(CloseableHttpClient sdpOauthClient) {
        this.sdpOauthClient = sdpOauthClient;
    }
}
