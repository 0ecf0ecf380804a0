package com.adventnet.me.opmanager.service.tpiservice.exception;

/**
 * A failure of a ticketing or messaging integration, with its error code (the service's HTTP
 * status or one of the integration's codes, e.g. 7020 for a failed help desk request).
 */
public class TPIException extends Exception {

    private final int errorCode;

    /** What the service's answer named as the cause (e.g. its error id), when it named one. */
    private String errorIdentifier;

    public TPIException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public TPIException(String message, int errorCode, String errorIdentifier) {
        this(message, errorCode);
        this.errorIdentifier = errorIdentifier;
    }

    public String getErrorIdentifier() {
        return errorIdentifier;
    }
}
