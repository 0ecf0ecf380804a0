package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A probe (site) of an MSP customer, by id and name. Two probes with the same id are the same
 * probe.
 */
public class OPMMSPProbe implements TPIModelInterface {
    private long siteId;
    private String siteName;

    public OPMMSPProbe() {
    }

    public OPMMSPProbe(long siteId) {
        this.siteId = siteId;
    }

    public long getSiteId() { return siteId; }
    public void setSiteId(long siteId) { this.siteId = siteId; }
    public String getSiteName() { return siteName; }
    public void setSiteName(String siteName) { this.siteName = siteName; }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof OPMMSPProbe) && ((OPMMSPProbe) obj).siteId == siteId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(siteId);
    }
}
