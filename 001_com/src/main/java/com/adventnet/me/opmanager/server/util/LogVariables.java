package com.adventnet.me.opmanager.server.util;

/**
 * Ids of the log types (LogType table) and trigger types (LogTriggerType table) that system log
 * entries carry.
 */
public class LogVariables
{
    private static LogVariables logVariables = null;

    public int info = 1;
    public int error = 2;
    public int audit = 3;
    public int notificationTrigger = 1;

    public static synchronized LogVariables getInstance()
    {
        if (logVariables == null) {
            logVariables = new LogVariables();
        }
        return logVariables;
    }
}
