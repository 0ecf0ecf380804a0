package com.calvodex.opmanager.server.restapi;

/**
 * A connector discovers one kind of REST API device (see RESTAPIConstants.getConnector): it logs in
 * with the builder's settings, does the work the builder's discoveryType asks for, putting its
 * results in builder.responseDataHolder, and logs out.
 */
public abstract class RESTAPIDiscoveryConnector {

    public RESTAPIInstanceBuilder builder = null;

    public void setInstanceBuilder(RESTAPIInstanceBuilder builder) {
        this.builder = builder;
    }

    /**
     * "success" when the device accepted the login, otherwise the reason.
     */
    public abstract String login() throws Exception;

    public abstract void processRequest() throws Exception;

    public abstract void logout();
}
