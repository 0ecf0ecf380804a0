// Stand-in for the host framework's storage exception (a topology or poll store operation failed;
// a failed statement of the relational store, so it stands among the SQL errors).
package com.adventnet.nms.store;

public class NmsStorageException extends java.sql.SQLException
{
    public NmsStorageException(String message)
    {
        super(message);
    }
}
