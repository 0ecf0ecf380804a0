package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.handler.WebhookTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;

import java.util.logging.Logger;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * The client side of one integration: its loggers and the HTTP client its calls go through.
 * initServices hands each handler its service at start.
 */
public abstract class TPIService {
    private Logger tpilogout;
    private Logger tpilogerr;
    private CloseableHttpClient httpClient = HttpClients.createDefault();
    private TPISettings tpiSettings;

    protected TPIService(String name) {
        tpilogout = Logger.getLogger("tpiservice." + name + ".out");
        tpilogerr = Logger.getLogger("tpiservice." + name + ".err");
    }

    public Logger getTpilogout() {
        return tpilogout;
    }

    public Logger getTpilogerr() {
        return tpilogerr;
    }

    /** The integration's settings; null while it is not configured. */
    public TPISettings getTpiSettings() {
        return tpiSettings;
    }

    public void setTpiSettings(TPISettings tpiSettings) {
        this.tpiSettings = tpiSettings;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    /** Start: each integration handler gets its service and loggers. */
    public static void initServices() {
        WebhookService webhookService = new WebhookService();
        WebhookTPIHandler.getInstance().setService(webhookService);
        WebhookTPIHandler.getInstance().setLogger(webhookService.getTpilogout(), webhookService.getTpilogerr());
    }
}
