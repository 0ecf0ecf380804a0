/*
 * Holds the integrations' failure messages, one key-to-text map per integration, plus the shared
 * configuration every integration reads: logger names through one CommonConfHandler and a fresh
 * XML parser per call. The maps are filled once, in the static block, when the class is first
 * loaded, so they can be read from then on. Callers look up a message by key; a key that is absent
 * gives null, and the text then joins whatever the caller concatenates it with.
 */
package com.adventnet.me.opmanager.service.tpiservice.constants;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Messages of the integrations' failures by key, one map per integration, and the shared
 * configuration of the integrations (logger names, XML parser).
 */
public class TPIConstants {

    /**
     * Messages common to all integrations; TPIDao puts "common_db_error" in front of every
     * database failure it reports.
     */
    public static final Map<String, String> TPI_ERROR_CODES = new HashMap<String, String>();
    /**
     * Keys such as "connection_err" and "unexpected_error" also occur in other maps with different
     * text, so the map a caller picks decides the wording.
     */
    public static final Map<String, String> SDP_ERROR_CODES = new HashMap<String, String>();
    public static final Map<String, String> SDP_MSP_ERROR_CODES = new HashMap<String, String>();
    public static final Map<String, String> SDP_MSP_INFO_CODE = new HashMap<String, String>();
    /**
     * Each map is a plain HashMap that is public and mutable, so an entry put here from elsewhere
     * is seen by every reader.
     */
    public static final Map<String, String> SN_ERROR_CODES = new HashMap<String, String>();
    public static final Map<String, String> SLACK_ERROR_CODES = new HashMap<String, String>();
    public static final Map<String, String> WEBHOOK_ERROR_CODES = new HashMap<String, String>();

    /**
     * One handler shared by every caller, created at class load.
     */
    private static final CommonConfHandler commonConfHandler = new CommonConfHandler();

    static {
        // Runs once, before any static member of the class is first used, so no reader sees empty
        // maps.
        TPI_ERROR_CODES.put("common_db_error", "Unable to read or write the integration settings in the database");
        TPI_ERROR_CODES.put("unexpected_error", "Unexpected error in the integration");

        SDP_ERROR_CODES.put("connection_err", "Unable to connect to the help desk server");
        SDP_ERROR_CODES.put("gen_err", "The help desk request failed");
        SDP_ERROR_CODES.put("unexpected_error", "Unexpected error while talking to the help desk");
        SDP_ERROR_CODES.put("update_failure", "Unable to update the help desk settings");

        SDP_MSP_ERROR_CODES.put("accountsite_fetch_failure", "Unable to fetch the accounts and sites of the help desk");
        SDP_MSP_ERROR_CODES.put("accountsite_fetchfail_checkconnection", "Unable to fetch the accounts and sites: check the connection to the help desk");
        SDP_MSP_ERROR_CODES.put("customerprobe_fetch_failure", "Unable to fetch the customers and probes");
        SDP_MSP_ERROR_CODES.put("cutomermap_fetch_failed", "Unable to fetch the customer mapping");
        SDP_MSP_ERROR_CODES.put("mapping_fetch_failure", "Unable to fetch the account mapping");
        SDP_MSP_ERROR_CODES.put("mapping_update_failure", "Unable to update the account mapping");
        SDP_MSP_ERROR_CODES.put("serverdetails_fetch_fail", "Unable to fetch the help desk server details");
        SDP_MSP_ERROR_CODES.put("ticket_fields_fetch_fail", "Unable to fetch the ticket fields of the help desk");
        // Ends with "by " and a space, so it reads as a prefix that text appended after it
        // completes.
        SDP_MSP_INFO_CODE.put("auto_message", "Request raised automatically by ");

        SN_ERROR_CODES.put("add_or_update_script_failed", "Unable to add or update the script in the service desk instance");
        SN_ERROR_CODES.put("asset_revupdate_failed", "Unable to update the assets from the service desk instance");
        SN_ERROR_CODES.put("connection_fail", "Unable to connect to the service desk instance");
        SN_ERROR_CODES.put("error_checking_role", "Unable to check the role of the service desk user");
        SN_ERROR_CODES.put("error_updating_opminstance", "Unable to update the server details in the service desk instance");
        SN_ERROR_CODES.put("error_updating_sncolumn", "Unable to update the column in the service desk instance");
        SN_ERROR_CODES.put("rev_conn_unable", "The service desk instance cannot connect back to this server");
        SN_ERROR_CODES.put("update_script", "The script in the service desk instance must be updated");

        SLACK_ERROR_CODES.put("connection_err", "Unable to connect to the chat service");
        SLACK_ERROR_CODES.put("fetch_channels_failed", "Unable to fetch the channels");
        SLACK_ERROR_CODES.put("fetch_users_failed", "Unable to fetch the users");
        SLACK_ERROR_CODES.put("revoke_failed", "Unable to revoke the token");
        SLACK_ERROR_CODES.put("update_channels_failed", "Unable to update the channels");

        WEBHOOK_ERROR_CODES.put("invoke_failed", "Webhook invocation failed");
    }

    /**
     * Always the same instance, created once with the class.
     */
    public static CommonConfHandler getCommonConfHandler() {
        return commonConfHandler;
    }

    /**
     * A new factory and a new builder on each call, so no caller shares parser state. The checked
     * ParserConfigurationException is rethrown as IllegalStateException, so callers need no catch.
     */
    public static DocumentBuilder getXmlDocumentBuilder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Names of the integrations' shared loggers. */
    public static class CommonConfHandler {
        /**
         * The logger names are fixed strings; the error logger differs only in its ".err" ending.
         */
        public String getInfoLogger() {
            return "tpiservice.out";
        }

        public String getErrorLogger() {
            return "tpiservice.err";
        }
    }
}
