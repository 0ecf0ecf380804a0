package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util;

import com.calvodex.server.pns.PNSProvider;

import org.json.JSONObject;

/**
 * A message of an integration for the users of the web client (e.g. the help desk cannot be
 * reached), pushed to every connected client under its event name.
 */
public class TPIAlertUtil {
    private final String message;
    private final String eventName;
    private final boolean status;

    public TPIAlertUtil(String message, String eventName, boolean status) {
        this.message = message;
        this.eventName = eventName;
        this.status = status;
    }

    public void sendAlertToUI() {
        JSONObject messageMap = new JSONObject();
        messageMap.put("message", message);
        messageMap.put("status", status);
        JSONObject notify = new JSONObject();
        notify.put(eventName, messageMap);
        PNSProvider.sendToAllConnectedSessions(notify.toString());
    }
}
