package com.me.opmanager.server.statuspoll;

/**
 * The output of the ping command did not match the pattern it is read with.
 */
public class PingPatternException extends Exception {

    public PingPatternException(String message) {
        super(message);
    }

    public PingPatternException(String message, Throwable cause) {
        super(message, cause);
    }
}
