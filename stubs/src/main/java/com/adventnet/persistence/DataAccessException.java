// Stand-in for the host framework's persistence exception.
package com.adventnet.persistence;

/**
 * Error code is -1 unless a SQLException cause supplies its code.
 */
public class DataAccessException extends Exception {
    private int errorCode = -1;

    public DataAccessException() {
        super();
    }

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
        if (cause instanceof java.sql.SQLException) errorCode = ((java.sql.SQLException) cause).getErrorCode();
    }

    public DataAccessException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause);
    }

    public int getErrorCode() { return errorCode; }

    public String getErrorString() { return getMessage(); }
}
