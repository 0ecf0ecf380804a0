package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPODTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.ServiceNowTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SlackTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.TPIHandlerInterface;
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
        SDPService sdpService = new SDPService();
        try {
            // The help desk product that is configured, if any (its settings are kept under the product's name).
            for (String product : new String[] {"SDPRESTAPI", "SDPMSPRESTAPI", "SDPSERVLETAPI"}) {
                if (sdpService.getTpiSettings() == null) {
                    sdpService.setTpiSettings(TPIDao.getInstance().getTPIService(product));
                }
            }
        } catch (Exception e) {
            sdpService.getTpilogerr().warning("Help desk settings not read: " + e);
        }
        SDPTPIHandler.getInstance().setService(sdpService);
        SDPTPIHandler.getInstance().setLogger(sdpService.getTpilogout(), sdpService.getTpilogerr());
        // The service desk, chat and cloud help desk: each with its stored settings, if configured.
        String[] products = {"SERVICENOW", "SLACK", "SDPOD"};
        TPIService[] services = {new ServiceNowService(), new SlackService(), new SDPODService()};
        TPIHandlerInterface[] handlers = {ServiceNowTPIHandler.getInstance(), SlackTPIHandler.getInstance(), SDPODTPIHandler.getInstance()};
        for (int i = 0; i < products.length; i++) {
            try {
                services[i].setTpiSettings(TPIDao.getInstance().getTPIService(products[i]));
            } catch (Exception e) {
                services[i].getTpilogerr().warning(products[i] + " settings not read: " + e);
            }
            handlers[i].setService(services[i]);
            handlers[i].setLogger(services[i].getTpilogout(), services[i].getTpilogerr());
        }
    }
}
