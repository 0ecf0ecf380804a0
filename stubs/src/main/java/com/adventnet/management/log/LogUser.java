// Stand-in for the host framework's log user: a named log that the code writes messages and exceptions to.
package com.adventnet.management.log;

public interface LogUser
{
    void log(String message, int level);

    void logException(Throwable t, int level);

    void fail(String message, Throwable t);
}
