// Stand-in for the host framework's default log user: writes through java.util.logging under its name
// (the server log when no name is given); levels 1 and 2 are informational, higher levels are detail.
package com.adventnet.management.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultLogUser implements LogUser
{
    private final Logger logger;
    private int logLevel;

    public DefaultLogUser(String name, int logLevel, Object logFile)
    {
        this.logger = Logger.getLogger(name == null ? "opmanager" : name);
        this.logLevel = logLevel;
    }

    public void log(String message, int level)
    {
        if (level <= logLevel) {
            logger.log(level <= 2 ? Level.INFO : Level.FINE, message);
        }
    }

    public void logException(Throwable t, int level)
    {
        if (level <= logLevel) {
            logger.log(Level.WARNING, String.valueOf(t), t);
        }
    }

    public void setLevel(int level)
    {
        this.logLevel = level;
    }

    public void fail(String message, Throwable t)
    {
        logger.log(Level.WARNING, message, t);
    }
}
