package com.adventnet.me.opmanager.service.tpiservice.model;

import java.io.IOException;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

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

    /** The answer in the response: its body as UTF-8 text, a success when its status is 2xx. Closes the response. */
    public static OpManagerResponse read(CloseableHttpResponse response) throws IOException {
        try {
            String content = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            int status = response.getStatusLine().getStatusCode();
            return new OpManagerResponse(response.getStatusLine(), content, status >= 200 && status < 300);
        } finally {
            response.close();
        }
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
