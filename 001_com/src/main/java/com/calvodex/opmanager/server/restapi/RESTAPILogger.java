package com.calvodex.opmanager.server.restapi;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the REST API based discovery and monitoring (SDN controllers).
 */
public class RESTAPILogger {

    private static final Logger LOGGER = Logger.getLogger("RESTAPI");

    public static void critical(String message) {
        LOGGER.log(Level.SEVERE, message);
    }

    public static void error(String message, Throwable exception) {
        LOGGER.log(Level.WARNING, message, exception);
    }

    public static void debug(String message) {
        LOGGER.log(Level.FINE, message);
    }
}
