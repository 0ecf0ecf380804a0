/*
 * Push notification payload whose size limit is set to 2048, built either empty or from a raw JSON
 * string.
 */
package com.calvodex.server.pns;

import javapns.notification.PushNotificationPayload;

import org.json.JSONException;

public class PNSPayload extends PushNotificationPayload{
	
	private static final int MAXIMUM_PAYLOAD_LENGTH=2048;
	
	/**
	 * The base class checks payload length against this value, so payloads up to 2048 pass.
	 */
	@Override
	public int getMaximumPayloadSize() {

		return MAXIMUM_PAYLOAD_LENGTH;
	}
    public static PNSPayload complex() {
    	
    	return new PNSPayload();
    }

    public static PNSPayload fromJSON(String rawJSON) throws JSONException {
        return new PNSPayload(rawJSON);
    }

    public PNSPayload() {
        super();
    }

    public PNSPayload(String rawJSON) throws JSONException {
        super(rawJSON);
    }
	

}
