// Stand-in for the host framework's transaction exception.
package com.adventnet.management.transaction;

public class UserTransactionException extends Exception {
    public UserTransactionException(String message) {
        super(message);
    }

    public UserTransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
