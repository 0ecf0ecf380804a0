package com.adventnet.me.opmanager.server.script;

/**
 * A script could not be run or did not finish as required (working folder, timeout, exit).
 */
public class ScriptExecutionException extends Exception {

    public ScriptExecutionException(String message) {
        super(message);
    }

    public ScriptExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
