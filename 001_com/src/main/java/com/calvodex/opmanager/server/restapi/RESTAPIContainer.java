package com.calvodex.opmanager.server.restapi;

import java.util.HashMap;
import java.util.Map;

/**
 * The REST API calls of one kind of device, by name: init() registers those that the builder's
 * device (vendor, model) answers.
 */
public abstract class RESTAPIContainer {

    public RESTAPIInstanceBuilder builder = null;
    public Map<String, RESTAPIObject> apiContainerMap = new HashMap<String, RESTAPIObject>();

    public RESTAPIContainer(RESTAPIInstanceBuilder builder) {
        this.builder = builder;
    }

    public abstract void init();

    /** The call of that name, or null when the device has none. */
    public RESTAPIObject getAPIObject(String name) {
        return apiContainerMap.get(name);
    }
}
