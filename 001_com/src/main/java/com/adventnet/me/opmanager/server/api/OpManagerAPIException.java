package com.adventnet.me.opmanager.server.api;

/**
 * An API request that cannot be carried out; the message is shown to the caller.
 */
public class OpManagerAPIException extends Exception {

	public OpManagerAPIException(String message) {
		super(message);
	}
}
