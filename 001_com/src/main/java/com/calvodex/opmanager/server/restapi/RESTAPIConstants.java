package com.calvodex.opmanager.server.restapi;

import java.util.HashMap;
import java.util.Map;

public class RESTAPIConstants {

    private static final Map<String, String> CONNECTORS = new HashMap<String, String>();

    /**
     * The connector class of a REST API device type; null for a type no connector handles.
     */
    public static String getConnector(String apiDeviceType) {
        return apiDeviceType == null ? null : CONNECTORS.get(apiDeviceType);
    }
}
