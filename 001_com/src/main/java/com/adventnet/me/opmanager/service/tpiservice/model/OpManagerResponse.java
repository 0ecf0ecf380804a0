package com.adventnet.me.opmanager.service.tpiservice.model;

import org.apache.http.StatusLine;

/**
 * The answer of an integration's server to a call: status line, body text and whether the
 * service counted it a success.
 */
public class OpManagerResponse {
    private StatusLine statusLine;
    private String content;
    private boolean success;

    public OpManagerResponse(StatusLine statusLine, String content, boolean success) {
        this.statusLine = statusLine;
        this.content = content;
        this.success = success;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public String getContent() {
        return content;
    }

    public boolean isSuccess() {
        return success;
    }
}
