// Stand-in for the SNMP library's asynchronous result (com.adventnet.snmp.beans.ResultEvent): the response PDU, or
// none when the request failed.
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpPDU;

import java.util.EventObject;

public class ResultEvent extends EventObject {

    private final SnmpPDU response;
    private final int requestID;

    public ResultEvent(Object source, int requestID, SnmpPDU response) {
        super(source);
        this.requestID = requestID;
        this.response = response;
    }

    public boolean isSuccess() {
        return response != null;
    }

    public Object getResponse() {
        return response;
    }

    /** The library's text for a failed request ("Request timed out" when nothing answered). */
    public String getErrorString() {
        return response == null ? "Request timed out" : "";
    }

    public int getRequestID() {
        return requestID;
    }
}
