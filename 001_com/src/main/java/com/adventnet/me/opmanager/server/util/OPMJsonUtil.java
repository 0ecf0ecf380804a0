/*
 * Builds the JSON answers that servlets write back. Properties or an error status and message are
 * put into an object, wrapped as the single member named after the operation, serialized and
 * written to the HTTP response. sendJSONResponseProp and sendJSONErrorResponse both go through
 * wrapOperationObject and then writeOutputResponse, and callers share one lazily created instance.
 */
package com.adventnet.me.opmanager.server.util;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Writes the JSON answers of the servlets: the result of an operation is one object under the operation's
 * name, {"operationName": {...}}; an error carries its status and message there.
 */
public class OPMJsonUtil {

    private static OPMJsonUtil opmJsonUtil = null;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized OPMJsonUtil getInstance() {
        if (opmJsonUtil == null) {
            opmJsonUtil = new OPMJsonUtil();
        }
        return opmJsonUtil;
    }

    public JSONObject wrapOperationObject(String operationName, JSONObject result) {
        JSONObject json = new JSONObject();
        json.put(operationName, result);
        return json;
    }

    /** The properties put into the given object, one member each. */
    public JSONObject convertToElements(Properties props, JSONObject element) {
        // Fills the caller's object in place and returns that same object, so members it already
        // has stay unless a property key matches them.
        Iterator it = props.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            element.put(String.valueOf(key), props.get(key));
        }
        return element;
    }

    public void sendJSONResponseProp(Properties props, String operationName, HttpServletResponse response) throws Exception {
        writeOutputResponse(wrapOperationObject(operationName, convertToElements(props, new JSONObject())).toString(), response, "json");
    }

    public void sendJSONErrorResponse(String status, String message, String operationName, HttpServletResponse response) throws Exception {
        JSONObject error = new JSONObject();
        error.put("status", status);
        // org.json drops a key put with a Java null, so JSONObject.NULL keeps "message" present as
        // null.
        error.put("message", message == null ? JSONObject.NULL : message);
        writeOutputResponse(wrapOperationObject(operationName, error).toString(), response, "json");
    }

    public void writeOutputResponse(String output, HttpServletResponse response, String format) throws Exception {
        // Any format other than "xml", null included, gets the JSON content type. It is set before
        // getWriter so the writer uses UTF-8.
        response.setContentType("xml".equals(format) ? "text/xml;charset=UTF-8" : "application/json;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.print(output);
        out.flush();
    }
}
