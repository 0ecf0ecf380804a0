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

    /**
     * Opens a session of its own (not shared with the other users of the host) to the host of
     * hostProp; the failure to reach the host is thrown.
     */
    public com.adventnet.cli.CLISession getDedicatedSession(java.util.Properties hostProp) throws Exception {
        com.adventnet.cli.CLISession session = new com.adventnet.cli.CLISession(hostProp);
        session.open();
        CLI_LOG.log("Dedicated CLI session opened to " + hostProp.getProperty("agentName"), 4);
        return session;
    }

    /** The text the command answered on the session, up to the prompt (the session's prompt when none is given). */
    public String executeCommand(com.adventnet.cli.CLISession session, String command, boolean isPromptEcho, boolean isCommandEcho, String prompt, int milliSeconds) throws Exception {
        return executeCmd(session, command, isPromptEcho, isCommandEcho, prompt, milliSeconds).getData().trim();
    }

    /** Sends the command on the session and waits up to milliSeconds for its answer. */
    public com.adventnet.cli.CLIMessage executeCmd(com.adventnet.cli.CLISession session, String command, boolean isPromptEcho, boolean isCommandEcho, String prompt, int milliSeconds) throws Exception {
        if (prompt != null) {
            session.setCLIPrompt(prompt);
        }
        CLI_LOG.log("CLI command sent, prompt echo " + isPromptEcho + ", command echo " + isCommandEcho, 4);
        return session.syncSend(new com.adventnet.cli.CLIMessage(command), milliSeconds);
    }
}
