// Stand-in for the host framework's server shutdown (com.adventnet.nms.admin.ShutDownServer): ends the server
// process with the given exit code (the start script restarts the server on code 121).
package com.adventnet.nms.admin;

import java.util.logging.Logger;

public class ShutDownServer
{
    public void shutDownNMSServer(boolean restart, int exitCode)
    {
        Logger.getLogger(ShutDownServer.class.getName()).info("Shutting down the server" + (restart ? " for a restart" : "") + ", exit code " + exitCode);
        System.exit(exitCode);
    }
}
