package com.adventnet.me.opmanager.server.reports;

/**
 * Thrown by a report data source when its rows cannot be copied or saved.
 */
public class ReportException extends Exception {

    public ReportException() {
        super();
    }

    public ReportException(String message) {
        super(message);
    }

    public ReportException(Throwable cause) {
        super(cause);
    }
}
