package com.adventnet.me.opmanager.wmi;

/**
 * A failed WMI query, with the WMI/DCOM error code it ended with (for instance "0x80070005",
 * access denied) when there is one.
 */
public class WMIDataException extends Exception {

    private String errorCode = null;
    private String message = null;

    public WMIDataException(String message) {
        this(message, null);
    }

    public WMIDataException(String message, String errorCode) {
        super(message);
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
