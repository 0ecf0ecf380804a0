package com.adventnet.me.opmanager.wireless.meraki.restapi;

/**
 * A Meraki API call that failed: the HTTP status (-1 when the API could not be reached) and the
 * API's error text.
 */
public class MerakiAPIErrorResponse {

	private int statusCode;
	private String errorMessage;

	public MerakiAPIErrorResponse(int statusCode, String errorMessage) {
		this.statusCode = statusCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String toString() {
		return statusCode + " " + errorMessage;
	}
}
