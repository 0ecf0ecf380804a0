// Stand-in for the host framework's ServerFailureException: a failure that stops the server start, with its error code.
package com.adventnet.mfw;

public class ServerFailureException extends Exception
{
    private final int errorCode;

    public ServerFailureException(int errorCode, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
