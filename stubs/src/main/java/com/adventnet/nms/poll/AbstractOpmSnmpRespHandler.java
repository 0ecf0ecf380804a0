// Stand-in for the host framework's handler of an asynchronous status-poll SNMP response
// (com.adventnet.nms.poll.AbstractOpmSnmpRespHandler): OpmSnmpRequestServer hands it the result of
// the request it was registered for.
package com.adventnet.nms.poll;

import com.adventnet.snmp.beans.ResultEvent;

public abstract class AbstractOpmSnmpRespHandler {

    public abstract void processResponse(ResultEvent evt);

    /** Called when the handler is dropped without a response. */
    public void pdVectorCleanUp() {
    }
}
