package com.adventnet.me.opmanager.service.tpiservice.model;

/**
 * A record of an integration's server (an account, a channel, a category, ...).
 */
public interface TPIModelInterface {

    /** The record as JSON, one member per property. */
    default org.json.JSONObject toJSONObject() {
        return new org.json.JSONObject(this);
    }
}
