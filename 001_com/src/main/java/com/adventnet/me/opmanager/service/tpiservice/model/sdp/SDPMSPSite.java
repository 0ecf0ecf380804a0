/*
 * Holds one site of an MSP help desk account by id and name. The empty constructor leaves the id
 * at 0 and the name null until the setters run.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A site of an account of the MSP help desk (id and name).
 */
public class SDPMSPSite implements TPIModelInterface {
    private long siteId;
    private String siteName;

    public SDPMSPSite() {
    }

    public SDPMSPSite(long siteId, String siteName) {
        this.siteId = siteId;
        this.siteName = siteName;
    }

    public long getSiteId() { return siteId; }
    public void setSiteId(long siteId) { this.siteId = siteId; }
    public String getSiteName() { return siteName; }
    public void setSiteName(String siteName) { this.siteName = siteName; }
}
