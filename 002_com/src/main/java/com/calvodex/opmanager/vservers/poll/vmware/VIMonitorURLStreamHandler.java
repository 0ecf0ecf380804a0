package com.calvodex.opmanager.vservers.poll.vmware;

/**
 * State shared by the VI web service connections: shutdown is raised when the server stops so
 * that pending poll loops end.
 */
public class VIMonitorURLStreamHandler {

    public static volatile boolean shutdown = false;
}
