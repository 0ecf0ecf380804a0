// Stand-in for the CLI library's message (com.adventnet.cli.CLIMessage): a command sent on a CLI
// session and the text it answered; a partial response is one cut off by the timeout before the prompt.
package com.adventnet.cli;

public class CLIMessage {

    private final String command;
    private String data = "";
    private boolean partialResponse;

    public CLIMessage(String command) {
        this.command = command;
    }

    public String getData() {
        return data;
    }

    public boolean getPartialResponse() {
        return partialResponse;
    }

    String getCommand() {
        return command;
    }

    void setData(String data, boolean partialResponse) {
        this.data = data;
        this.partialResponse = partialResponse;
    }
}
