// Stand-in for the host framework's log user: a named log that the code writes messages and exceptions to.
package com.adventnet.management.log;

public interface LogUser
{
    /** The level the host's log users write up to (3): level 4, the debug level, is not written. */
    int m_level = 3;

    void log(String message, int level);

    void logException(Throwable t, int level);

    void fail(String message, Throwable t);

    void setLevel(int level);
}
