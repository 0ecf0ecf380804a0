package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

/**
 * Telnet/SSH (CLI) sessions to the monitored hosts. The CLI debug setting (system setting CLILOG)
 * turns the detailed logging of the CLI sessions on or off.
 */
public class CLITelnetHandler {

    private static CLITelnetHandler handler = null;
    private static final LogUser CLI_LOG = LogMgr.getLogUser("CLIOut");

    private CLITelnetHandler() {
    }

    public static synchronized CLITelnetHandler getInstance() {
        if (handler == null) {
            handler = new CLITelnetHandler();
        }
        return handler;
    }

    /**
     * Opens a CLI session to the host of hostProp (agentName, port, userName, passWord, prompts);
     * null when the host cannot be reached.
     */
    public com.adventnet.cli.CLISession getSession(java.util.Properties hostProp) {
        com.adventnet.cli.CLISession session = new com.adventnet.cli.CLISession(hostProp);
        try {
            session.open();
            return session;
        } catch (Exception e) {
            CLI_LOG.log("CLI session to " + hostProp.getProperty("agentName") + " failed: " + e.getMessage(), 3);
            return null;
        }
    }

    /** Level 4 (debug) when on, the default level 3 when off. */
    public void setCLIDebug(Boolean debug) {
        CLI_LOG.setLevel(Boolean.TRUE.equals(debug) ? 4 : 3);
    }
}
