// Stand-in for the CLI library's session (com.adventnet.cli.CLISession): a telnet/SSH session to a
// host. Only the transport is here: open() connects to the host's port and fails as the library does
// when the host does not answer; no terminal protocol is spoken: syncSend() writes the command as a
// line and reads the answer up to the session's prompt.
package com.adventnet.cli;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

public class CLISession {

    private final String host;
    private final int port;
    private final int timeoutMillis;
    private Socket socket;
    private final Properties props;
    private String cliPrompt;

    public CLISession(Properties props) {
        this.props = props;
        this.host = props.getProperty("agentName", "localhost");
        int p = 23;
        try {
            p = Integer.parseInt(props.getProperty("port", "23").trim());
        } catch (NumberFormatException e) {
        }
        this.port = p;
        this.timeoutMillis = Integer.parseInt(props.getProperty("timeout", "5")) * 1000;
    }

    public void open() throws Exception {
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
        } catch (Exception e) {
            socket = null;
            throw new Exception("Unable to connect to " + host + ":" + port + " - " + e.getMessage());
        }
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
        socket = null;
    }

    public CLIProtocolOptions getCLIProtocolOptions() {
        return new CLIProtocolOptions(props);
    }

    public void setIgnoreSpecialCharacters(boolean ignore) {
    }

    public void setCLIPrompt(String prompt) {
        this.cliPrompt = prompt;
    }

    /** Sends the message's command as a line and reads the answer until the prompt; a timeout with no answer fails. */
    public CLIMessage syncSend(CLIMessage message, int timeoutMillis) throws Exception {
        if (socket == null) {
            throw new Exception("Session not open to " + host + ":" + port);
        }
        socket.getOutputStream().write((message.getCommand() + "\n").getBytes("UTF-8"));
        socket.getOutputStream().flush();
        java.io.InputStream in = socket.getInputStream();
        StringBuilder sb = new StringBuilder();
        long end = System.currentTimeMillis() + timeoutMillis;
        String prompt = cliPrompt == null ? "" : cliPrompt.trim();
        if (prompt.isEmpty()) {
            return message;
        }
        while (System.currentTimeMillis() < end) {
            if (sb.indexOf(prompt) != -1) {
                message.setData(sb.substring(0, sb.lastIndexOf(prompt)), false);
                return message;
            }
            socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            int c;
            try {
                c = in.read();
            } catch (java.net.SocketTimeoutException e) {
                break;
            }
            if (c == -1) {
                break;
            }
            sb.append((char) c);
        }
        if (sb.length() == 0) {
            throw new Exception("Timed out waiting for the response from " + host);
        }
        message.setData(sb.toString(), true);
        return message;
    }
}
