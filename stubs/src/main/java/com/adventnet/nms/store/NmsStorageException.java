// Stand-in for the host framework's storage exception (a topology or poll store operation failed).
// Not an SQLException: callers catch it beside SQLException in one multi-catch.
package com.adventnet.nms.store;

public class NmsStorageException extends Exception
{
    public NmsStorageException(String message)
    {
        super(message);
    }
}
