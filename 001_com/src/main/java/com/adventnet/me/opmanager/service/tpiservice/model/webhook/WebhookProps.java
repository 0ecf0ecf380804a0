package com.adventnet.me.opmanager.service.tpiservice.model.webhook;

/**
 * One part of a webhook request: a header, a form field (form-data, form-urlencoded) or a raw
 * body of another type (e.g. "json"), with its key and value.
 */
public class WebhookProps {
    private String type;
    private String key;
    private String value;

    public WebhookProps(String type, String key, String value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
