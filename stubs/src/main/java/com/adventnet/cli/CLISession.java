// Stand-in for the CLI library's session (com.adventnet.cli.CLISession): a telnet/SSH session to a
// host. Only the transport is here: open() connects to the host's port and fails as the library does
// when the host does not answer; no terminal protocol is spoken, so login and commands are not run.
package com.adventnet.cli;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

public class CLISession {

    private final String host;
    private final int port;
    private final int timeoutMillis;
    private Socket socket;

    public CLISession(Properties props) {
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
}
