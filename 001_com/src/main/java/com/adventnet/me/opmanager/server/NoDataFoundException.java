package com.adventnet.me.opmanager.server;

/**
 * Thrown when what an operation is asked to work on (a workflow, the device it runs on) is not found.
 */
public class NoDataFoundException extends Exception {

    public NoDataFoundException(String message) {
        super(message);
    }
}
