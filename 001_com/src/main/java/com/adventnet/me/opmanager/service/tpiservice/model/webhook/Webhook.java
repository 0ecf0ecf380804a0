/*
 * Holds one webhook's settings as given to its constructors. The shorter constructor leaves the id
 * null, and setId can supply it later; url can also be changed, but the other fields are fixed
 * once built.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.webhook;

import java.util.ArrayList;
import java.util.List;

/**
 * A webhook of a notification profile: URL, HTTP method, user agent, time-out (seconds) and its
 * headers and body parts.
 */
public class Webhook {
    private Long id;
    private String url;
    private String methodType;
    private String userAgent;
    private int timeOut;
    private List<WebhookProps> webhookProps;

    public Webhook(String url, String methodType, String userAgent, int timeOut, List<WebhookProps> webhookProps) {
        // Delegates with a null id, so getId returns null until setId is called.
        this(null, url, methodType, userAgent, timeOut, webhookProps);
    }

    public Webhook(Long id, String url, String methodType, String userAgent, int timeOut, List<WebhookProps> webhookProps) {
        this.id = id;
        this.url = url;
        this.methodType = methodType;
        // A null user agent is stored as an empty string, and there is no setter, so getUserAgent
        // never returns null.
        this.userAgent = userAgent == null ? "" : userAgent;
        this.timeOut = timeOut;
        // A null list becomes a new empty list so callers can iterate without a null check; a
        // non-null list is kept by reference, so the caller's later changes show here.
        this.webhookProps = webhookProps == null ? new ArrayList<WebhookProps>() : webhookProps;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethodType() {
        return methodType;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public List<WebhookProps> getWebhookProps() {
        return webhookProps;
    }
}
