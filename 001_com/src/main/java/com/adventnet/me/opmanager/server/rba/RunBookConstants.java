package com.adventnet.me.opmanager.server.rba;

/**
 * The status of a workflow (run book) task's log line.
 */
public interface RunBookConstants {

    int ERROR_STATUS = 1;
    int WARNING_STATUS = 4;
    int CLEAR_STATUS = 5;
}
