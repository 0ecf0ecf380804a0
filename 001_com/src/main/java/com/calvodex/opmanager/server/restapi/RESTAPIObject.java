package com.calvodex.opmanager.server.restapi;

/**
 * One call of a device's REST API: the name callers look it up by, its path (appended to the
 * builder's base URL) and its HTTP method.
 */
public class RESTAPIObject {

    private String url;
    private String method;

    public RESTAPIObject(String name, String url, String method) {
        this.url = url;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }
}
