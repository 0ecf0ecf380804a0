// Stand-in for the CLI library's protocol options (com.adventnet.cli.CLIProtocolOptions): the
// connection settings (host, port, credentials, prompts) a CLI session was opened with.
package com.adventnet.cli;

import java.util.Properties;

public class CLIProtocolOptions {

    private final Properties properties;

    CLIProtocolOptions(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
