/*
 * Callback that receives the response event built when a request finishes running.
 */
package com.calvodex.opmanager.vservers.poll.vmware;

public interface VIServiceResponseListener {
    public void setResult(VIServiceResponseEvent responseEvent);
}
